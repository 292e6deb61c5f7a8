/*
 * Camera backend built on android.hardware.Camera and driven by a small state machine in
 * mDeviceState. startPreview records the position, focus mode and target texture, and then
 * openCamera finds a camera facing that way and picks a preview size that fits the display
 * orientation. It then applies JPEG, focus, antibanding, zoom and stabilisation settings, attaches
 * the SurfaceTexture and starts the preview, reaching OPENED only at the very end. closeCamera
 * stops and releases the camera; onPause and onResume close and reopen it, and setDevicePosition
 * does both in turn. takePicture applies the flash mode and passes the decoded JPEG to
 * AVCapture.onPictureTaken.
 */
package com.dorrovo.v3x.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;

import com.dorrovo.v3x.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AVCaptureAPIImpl extends AVCaptureAPI
{
    static final String LOG_TAG = "AVCaptureImpl";

    /**
     * OPENING and CLOSING mark transitions, and openCamera and closeCamera each return early when
     * already in or moving toward their target state.
     */
    static final int DEVICE_STATE_CLOSED = 0;
    static final int DEVICE_STATE_OPENING = 1;
    static final int DEVICE_STATE_OPENED = 2;
    static final int DEVICE_STATE_CLOSING = 100;

    private int mDeviceState = DEVICE_STATE_CLOSED;

    private Camera mCamera;
    /**
     * Defaults to 0, which is AVCaptureFlashModeOff.
     */
    private int mFlashMode;
    /**
     * Defaults to 0, which is not Front, so the back camera is opened until a position is set.
     */
    private int mDevicePosition;
    /**
     * Defaults to 0, which is AVCaptureFocusModeLocked.
     */
    private int mFocusMode;

    private SurfaceTexture mSurfaceTexture;

    /**
     * Stays null until the first successful open, and after that holds the size the camera
     * actually accepted.
     */
    Dimension mPreviewSize;
    Context mContext;

    private void setDeviceState(int state){
        Logger.v(LOG_TAG, "setDeviceState " + mDeviceState + " -> " + state);
        this.mDeviceState = state;
    }

    public AVCaptureAPIImpl(Context context){
        mContext = context;
    }

    /**
     * Orders sizes by pixel area, working in long so that large sizes cannot overflow int.
     */
    static class CompareSizesByArea implements Comparator<Camera.Size> {
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.width * lhs.height -
                    (long) rhs.width * rhs.height);
        }
    }

    /**
     * Given {@code choices} of {@code Size}s supported by a camera, chooses the smallest one whose
     * width and height are at least as large as the respective requested values, within the
     * maximum size and with the given aspect ratio.
     *
     * @param choices     The list of sizes that the camera supports for the intended output class
     * @param texWidth    The minimum desired width
     * @param texHeight   The minimum desired height
     * @param maxWidth    The maximum allowed width
     * @param maxHeight   The maximum allowed height
     * @param aspectRatio The aspect ratio
     * @return The optimal {@code Size}, or the largest matching one if none were big enough,
     *         or the first choice if none matched
     */
    public static Camera.Size chooseOptimalSize(List<Camera.Size> choices, int texWidth, int texHeight, int maxWidth, int maxHeight, Camera.Size aspectRatio) {

        // Collect the supported resolutions that are at least as big as the preview Surface
        List<Camera.Size> bigEnough = new ArrayList<Camera.Size>();
        // Collect the supported resolutions that are smaller than the preview Surface
        List<Camera.Size> notBigEnough = new ArrayList<Camera.Size>();
        // The aspect check uses integer division and needs an exact match; for example, with a
        // 4000x3000 reference, a 1920-wide option must be exactly 1920*3000/4000 = 1440 high.
        int w = aspectRatio.width;
        int h = aspectRatio.height;
        for (Camera.Size option : choices) {
            if (option.width <= maxWidth && option.height <= maxHeight &&
                    option.height == option.width * h / w) {
                if (option.width >= texWidth && option.height >= texHeight) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }

        // Pick the smallest of those big enough. If there is no one big enough, pick the
        // largest of those not big enough.
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new CompareSizesByArea());
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new CompareSizesByArea());
        } else {
            // When nothing matches, this falls back to the first size the camera lists, which may
            // exceed the maximums.
            return choices.get(0);
        }
    }

    private int findFrontFacingCamera() {
        // A result of -1 means no camera faces this way; otherwise the lowest matching index wins.
        int cameraId = -1;
        // Search for the front facing camera
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    private int findBackFacingCamera() {
        // A result of -1 means no back camera exists; otherwise the lowest matching index wins.
        int cameraId = -1;
        //Search for the back facing camera
        //get the number of cameras
        int numberOfCameras = Camera.getNumberOfCameras();
        //for every camera check
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    /**
     * Throws ClassCastException for a non-Activity context. Inside openCamera this is caught, the
     * camera is released and the state returns to CLOSED.
     */
    Activity getActivity(){
        return (Activity)mContext;
    }

    @Override
    public float getHorizontalViewAngle() {
        // Reads the angle from live parameters only when the camera is open; otherwise it returns
        // a fixed default in degrees.
        if (mCamera!=null && mDeviceState==DEVICE_STATE_OPENED){
            Camera.Parameters parameters = mCamera.getParameters();
            return parameters.getHorizontalViewAngle();
        }
        return 59.63f;
    }

    @Override
    public float getVerticalViewAngle() {
        if (mCamera!=null && mDeviceState==DEVICE_STATE_OPENED){
            Camera.Parameters parameters = mCamera.getParameters();
            return parameters.getVerticalViewAngle();
        }
        return 59.63f;
    }

    @Override
    public void stopPreview(){
        Logger.v(LOG_TAG, "stopPreview");
        closeCamera();
    }

    @Override
    public boolean isPreviewing() {
        return mCamera!=null && mDeviceState==DEVICE_STATE_OPENED;
    }

    private void closeCamera() {
        // Returning early keeps a second close, such as a pause after stopPreview, from touching a
        // camera that is already released.
        if (mDeviceState==DEVICE_STATE_CLOSING || mDeviceState==DEVICE_STATE_CLOSED) return;

        {
            setDeviceState(DEVICE_STATE_CLOSING);
            Logger.v(LOG_TAG, "closeCamera");
            if (mCamera != null) {
                // The preview is stopped before release, and the state becomes CLOSED only when a
                // camera was actually held.
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
                setDeviceState(DEVICE_STATE_CLOSED);
            }
        }
    }

    private void openCamera() {
        // Returning early keeps onResume from opening a second camera while one is open or
        // opening.
        if (mDeviceState==DEVICE_STATE_OPENING || mDeviceState==DEVICE_STATE_OPENED) return;

        Logger.v(LOG_TAG, "openCamera");
        setDeviceState(DEVICE_STATE_OPENING);

        try {

            // Any position other than Front, including 0, selects the back camera.
            int cameraId = mDevicePosition==AVCaptureDevicePositionFront ?
                    findFrontFacingCamera() :
                    findBackFacingCamera();

            if (cameraId==-1) {
                // There is nothing to release here, because mCamera is still null at this point.
                setDeviceState(DEVICE_STATE_CLOSED);
                return;
            }

            mCamera = Camera.open(cameraId);

            // setup preferences
            Camera.Parameters parameters = mCamera.getParameters();
            // JPEG at full quality is the format that takePicture's callback decodes.
            parameters.setPictureFormat(ImageFormat.JPEG);
            parameters.setJpegQuality(100);

            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo);
            boolean swappedDimensions = false;

            // check if screen is reversed
            int displayRotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
            int sensorOrientation = cameraInfo.orientation;

            // Display rotation
            final int ROTATION_0	= 0;
            final int ROTATION_90	= 1;
            final int ROTATION_180	= 2;
            final int ROTATION_270	= 3;
            final int ROTATION_POR	= ROTATION_0;
            final int ROTATION_REV	= ROTATION_180;
            final int ROTATION_LSL	= ROTATION_90;
            final int ROTATION_REV_LSL	= ROTATION_270;

            // Dimensions are swapped when the sensor is turned 90 degrees from the display; for
            // example, a portrait display (rotation 0) with a sensor at 90 degrees gives true.
            switch (displayRotation) {
                case ROTATION_POR:
                case ROTATION_REV:
                    if (sensorOrientation == 90 || sensorOrientation == 270) {
                        swappedDimensions = true;
                    }
                    break;
                case ROTATION_LSL:
                case ROTATION_REV_LSL:
                    if (sensorOrientation == 0 || sensorOrientation == 180) {
                        swappedDimensions = true;
                    }
                    break;
                default:
                    Logger.v(LOG_TAG, "Display rotation is invalid: " + displayRotation);
            }

            Point displaySize = new Point();
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            displaySize.set(display.getWidth(), display.getHeight());

            // compute display size
            int rotatedPreviewWidth = displaySize.x;
            int rotatedPreviewHeight = displaySize.y;
            int maxPreviewWidth = displaySize.x;
            int maxPreviewHeight = displaySize.y;

            // Example: a 1080x2340 portrait display with swapping requests 2340x1080, and the
            // clamp below then cuts the maximum to 1920x1080.
            if (swappedDimensions) {
                rotatedPreviewWidth = displaySize.y;
                rotatedPreviewHeight = displaySize.x;
                maxPreviewWidth = displaySize.y;
                maxPreviewHeight = displaySize.x;
            }

            if (maxPreviewWidth > MAX_PREVIEW_WIDTH) {
                maxPreviewWidth = MAX_PREVIEW_WIDTH;
            }
            if (maxPreviewHeight > MAX_PREVIEW_HEIGHT) {
                maxPreviewHeight = MAX_PREVIEW_HEIGHT;
            }

            List<Camera.Size> sizes = mCamera.getParameters().getSupportedPreviewSizes();

            String sizeList = "{";
            for (int i = 0; i < sizes.size(); i++) {
                sizeList = sizeList + sizes.get(i).width + "x" + sizes.get(i).height + ", ";
            }
            sizeList += "}";

            // The largest supported size is used only as the aspect-ratio reference for
            // chooseOptimalSize.
            Camera.Size maxCameraSize = Collections.max(sizes, new CompareSizesByArea());

            Logger.v(LOG_TAG, "chooseOptimalSize() for landscape:" + swappedDimensions + ": " + sizeList);

            // Continuing the example with a 4000x3000 reference, no size reaches 2340 wide within
            // a 1920 cap, so the largest 4:3 size within the caps, such as 1440x1080, is chosen.
            Camera.Size optimalPreviewSize = chooseOptimalSize(sizes, rotatedPreviewWidth, rotatedPreviewHeight, maxPreviewWidth, maxPreviewHeight, maxCameraSize);

            Logger.v(LOG_TAG, "maxPreview size: " + rotatedPreviewWidth + "x" + rotatedPreviewHeight);
            Logger.v(LOG_TAG, "Preview size: " + optimalPreviewSize.width + "x" + optimalPreviewSize.height);
            parameters.setPreviewSize(optimalPreviewSize.width, optimalPreviewSize.height);

            List<String> focusModes = parameters.getSupportedFocusModes();

            String modes = "{";
            for (int i = 0; i < focusModes.size(); i++) {
                modes = modes + focusModes.get(i) + ", ";
            }
            modes += "}";

            Logger.v(LOG_TAG, "focusMode("+mFocusMode+") :" + modes);

            // Each mode is set only if the camera lists it, otherwise the camera's default stays;
            // the Locked mode maps to infinity focus.
            switch (mFocusMode) {
                case AVCaptureFocusModeAutoFocus:
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }
                    break;
                case AVCaptureFocusModeContinuousAutoFocus:
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    }
                    break;
                case AVCaptureFocusModeLocked:
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                    }
                    break;
            }

            parameters.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);

            if (parameters.isZoomSupported()){
                // Zoom index 0 means no zoom, which matches the fixed 1 to 1 range this backend
                // reports.
                parameters.setZoom(0);
            }

            // isVideoStabilizationSupported needs API 15, so the call is guarded.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                if (parameters.isVideoStabilizationSupported()) {
                    parameters.setVideoStabilization(true);
                }
            }

            try {
                // A rejected parameter set is only printed, and the preview still starts.
                mCamera.setParameters(parameters);
            }catch (Throwable t){
                t.printStackTrace();
            }

            // An IOException from attaching the texture is caught below and leaves the state
            // CLOSED.
            mCamera.setPreviewTexture(mSurfaceTexture);
            mCamera.startPreview();

            // The size is read back from the camera so that mPreviewSize reflects what the camera
            // accepted.
            Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
            mPreviewSize = new Dimension(previewSize.width, previewSize.height);

            // OPENED is set only once the preview runs. Any throw above returns the state to
            // CLOSED, and a camera already opened is released so that a later open can take it.
            setDeviceState(DEVICE_STATE_OPENED);
        } catch (IOException e) {
            setDeviceState(DEVICE_STATE_CLOSED);
            Logger.v(LOG_TAG, "setPreviewTexture failed");
        } catch (Throwable e) {
            setDeviceState(DEVICE_STATE_CLOSED);
            Logger.v(LOG_TAG, e.getMessage());
        } finally {
            if (mDeviceState != DEVICE_STATE_OPENED && mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
        }
    }

    @Override
    public void startPreview(int devicePosition, int focusMode, SurfaceTexture surfaceTexture) {
        Logger.v(LOG_TAG, "startPreview");
        // When the camera is already opening or opened, these values are stored but openCamera
        // returns at once, so they take effect only on the next open.
        mDevicePosition = devicePosition;
        mFocusMode = focusMode;
        mSurfaceTexture = surfaceTexture;
        openCamera();
    }

    @Override
    public void onPause() {
        // Pause and resume lock on this object, so a close and an open started from these two
        // calls cannot interleave.
        synchronized (this){
            closeCamera();
        }
    }

    @Override
    public void onResume() {
        synchronized (this){
            openCamera();
        }
    }

    @Override
    public void takePicture() {
        // Does nothing unless the camera is open, so mCamera is known to be non-null below.
        if (mDeviceState!=DEVICE_STATE_OPENED) return;

        String flash = null;

        switch (mFlashMode) {
            case AVCaptureFlashModeOn:
                flash = Camera.Parameters.FLASH_MODE_ON;
                break;
            case AVCaptureFlashModeOff:
                flash = Camera.Parameters.FLASH_MODE_OFF;
                break;
            case AVCaptureFlashModeAuto:
                flash = Camera.Parameters.FLASH_MODE_AUTO;
                break;
            // An unknown flash code returns without taking a picture.
            default:
                return;
        }

        Camera.Parameters parameters;
        List<String> supportedFlashModes;
        parameters = mCamera.getParameters();

        supportedFlashModes = parameters.getSupportedFlashModes();

        // The flash mode is applied only if the camera lists it; otherwise the current flash
        // setting stays.
        if (supportedFlashModes != null) {
            for (String flashMode : supportedFlashModes) {
                if (flash.equals(flashMode)) {
                    parameters.setFlashMode(flashMode);
                }
            }
        }

        mCamera.setParameters(parameters);
        // Only the JPEG callback is given, so shutter and raw data are not delivered.
        mCamera.takePicture(null, null, null, m_pictureCallback);
    }

    private Camera.PictureCallback m_pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                AVCapture.onPictureTaken(BitmapFactory.decodeByteArray(data, 0, data.length));
                // The camera stopped its preview to take the picture: it is started again.
                camera.startPreview();
            } catch(Exception ex) {
                Logger.v(LOG_TAG, "Error while saving camera capture.");
                Logger.logException(ex);
            }
        }
    };

    @Override
    public Dimension getPreviewSize() {
        return mPreviewSize;
    }

    @Override
    boolean setFlashMode(int flashMode) {
        // The mode is only stored here and is applied at the next takePicture.
        mFlashMode = flashMode;
        return mFlashMode==flashMode;
    }

    @Override
    boolean setDevicePosition(int devicePosition) {

        Logger.v(LOG_TAG, "setDevicePosition " + devicePosition);

        // The camera is closed and reopened facing the requested way. openCamera leaves it closed
        // when no camera faces that way, and the result is then false.
        closeCamera();
        // The new position has to be set between close and open, because openCamera reads it to
        // find the camera.
        mDevicePosition = devicePosition;
        openCamera();

        return mDeviceState==DEVICE_STATE_OPENED;
    }

    /**
     * Reports a fixed 1 to 1 range, and setZoom returns false, so the native side sees no usable
     * zoom on this backend.
     */
    @Override
    public float getMaxZoom() {
        return 1;
    }

    @Override
    public float getMinZoom() {
        return 1;
    }

    @Override
    public boolean setZoom(float zoomFactor) {
        return false;
    }
}
