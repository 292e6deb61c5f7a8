/*
 * Runs AVCapture's static entry points on Robolectric's camera shadows. A FULL-level camera takes
 * the Camera2 path, whose session configures on a background thread, so the test waits for it. A
 * LEGACY-level camera takes the older Camera API, which is expected to report capturing at once.
 * Cameras are registered before the activity opens. The activity comes from AppStartTest.open, so
 * pausing and resuming its controller reaches AVCapture through the lifecycle callbacks
 * AppActivity registered.
 */
package com.dorrovo.v3x.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Size;
import android.util.SizeF;

import com.dorrovo.v3x.AppStartTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLRenderer.class)
public class AVCaptureTest
{
    /**
     * One 16:9 and one 4:3 size, offered by every camera that addCamera builds.
     */
    static final List<Size> OFFERED = Arrays.asList(new Size(1280, 720), new Size(640, 480));

    /**
     * Builds one camera's characteristics and adds it under the given id. The 4.8 x 3.6 mm sensor
     * with a 4 mm lens fixes the view angles: 2·atan(4.8/2/4) = 2·atan(0.6) across and
     * 2·atan(3.6/2/4) = 2·atan(0.45) down.
     */
    static CameraCharacteristics addCamera(String id, int facing, int level)
    {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(c);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : OFFERED)
            sizes.addOutputSize(size);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(4.8f, 3.6f));
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {4.0f});
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4.0f);
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera(id, c);
        return c;
    }

    /** Camera2 answers on its background thread: waits for the session to be configured. */
    static void waitForCapture() throws InterruptedException
    {
        // Idles the main looper and sleeps 10 ms per try, up to 500 tries, and returns as soon as
        // capture starts. It never fails on its own, so callers assert afterwards.
        for (int i = 0; i < 500 && AVCapture.nativeIsCapturing() == 0; i++)
        {
            AppStartTest.idle();
            Thread.sleep(10);
        }
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp")
    public void camera2() throws Exception
    {
        addCamera("0", CameraMetadata.LENS_FACING_FRONT, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        // A back camera that lists no output sizes: its open fails.
        shadowOf(addCamera("1", CameraMetadata.LENS_FACING_BACK, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL))
                .set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, null);
        ActivityController<?> activity = AppStartTest.open();
        // A non-zero return is the texture that is later handed to
        // nativeStopAndTearDownCaptureSession.
        int texture = AVCapture.nativeSetupAndStartCaptureSession(AVCaptureAPI.AVCaptureDevicePositionFront);
        assertNotEquals(0, texture);
        waitForCapture();
        assertEquals(1, AVCapture.nativeIsCapturing());
        // The 800x600 display has no size of its own: the offered one of its aspect is taken.
        assertEquals(new Size(640, 480), new Size(AVCapture.nativeGetPreviewWidth(), AVCapture.nativeGetPreviewHeight()));
        assertEquals(2 * Math.atan(0.6), AVCapture.nativeGetHorizontalViewAngle(), 1e-4);
        assertEquals(2 * Math.atan(0.45), AVCapture.nativeGetVerticalViewAngle(), 1e-4);
        // Zoom runs from 1 up to the SCALER_AVAILABLE_MAX_DIGITAL_ZOOM of 4 set in addCamera, so a
        // zoom of 2 is in range and is accepted.
        assertEquals(1f, AVCapture.nativeGetMinZoom(), 0);
        assertEquals(4f, AVCapture.nativeGetMaxZoom(), 0);
        assertEquals(1, AVCapture.nativeSetZoom(2f));

        // Pausing is expected to close the session synchronously, with no wait before the check.
        activity.pause();
        assertEquals(0, AVCapture.nativeIsCapturing());
        // With the session closed the request can't be set: no zoom is reported.
        assertEquals(0, AVCapture.nativeSetZoom(2f));
        activity.resume();
        // Resuming reopens the camera on the background thread again, hence the wait.
        waitForCapture();
        assertEquals(1, AVCapture.nativeIsCapturing());

        // The failed open of the back camera leaves the lock free for the front one.
        AVCapture.nativeSetDevicePosition(AVCaptureAPI.AVCaptureDevicePositionBack);
        // The back camera lists no stream sizes, so nothing is capturing after the switch.
        assertEquals(0, AVCapture.nativeIsCapturing());
        assertEquals(1, AVCapture.nativeSetDevicePosition(AVCaptureAPI.AVCaptureDevicePositionFront));
        waitForCapture();
        assertEquals(1, AVCapture.nativeIsCapturing());

        AVCapture.nativeStopAndTearDownCaptureSession(texture);
        assertEquals(0, AVCapture.nativeIsCapturing());
    }

    @Test
    public void camera1()
    {
        // With the LEGACY hardware level, the assertions below expect the older Camera API to be
        // used.
        addCamera("0", CameraMetadata.LENS_FACING_BACK, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Legacy id 0 faces back and id 1 faces front, so the front request should open id 1.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        AppStartTest.open();

        int texture = AVCapture.nativeSetupAndStartCaptureSession(AVCaptureAPI.AVCaptureDevicePositionFront);
        assertNotEquals(0, texture);
        // There is no waitForCapture here, because the legacy path is expected to be capturing
        // when setup returns.
        assertEquals(1, AVCapture.nativeIsCapturing());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The expected preview size is whatever the shadow camera's parameters hold, not one of
        // OFFERED.
        Camera.Size preview = Camera.open(1).getParameters().getPreviewSize();
        assertEquals(preview.width, AVCapture.nativeGetPreviewWidth());
        assertEquals(preview.height, AVCapture.nativeGetPreviewHeight());
        // The legacy path reports no zoom range: the maximum is 1, and setting 2 is refused with
        // 0.
        assertEquals(1f, AVCapture.nativeGetMaxZoom(), 0);
        assertEquals(0, AVCapture.nativeSetZoom(2f));

        // Switching position reopens the camera with id 0 and keeps capturing without a wait.
        assertEquals(1, AVCapture.nativeSetDevicePosition(AVCaptureAPI.AVCaptureDevicePositionBack));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1, AVCapture.nativeIsCapturing());

        AVCapture.nativeStopAndTearDownCaptureSession(texture);
        assertEquals(0, AVCapture.nativeIsCapturing());
    }
}
