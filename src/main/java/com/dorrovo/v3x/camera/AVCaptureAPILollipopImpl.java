/*
 * Runs one camera through the Android camera2 API and feeds its live preview into a
 * SurfaceTexture, implementing AVCaptureAPI's operations. startPreview or onResume start a
 * background handler thread and call openCamera. openCamera picks a camera by facing, reads its
 * features and sizes, and asks CameraManager to open it. mStateCallback then calls onCameraOpened,
 * which builds a preview capture session whose onConfigured starts the repeating request through
 * updatePreview. mDeviceState and a one-permit semaphore, held from the open request until a
 * device callback answers, keep openCamera and closeCamera from overlapping; setZoom and
 * setDevicePosition act on the open session or reopen the camera.
 */
package com.dorrovo.v3x.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.util.SizeF;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Surface;

import com.dorrovo.v3x.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AVCaptureAPILollipopImpl extends AVCaptureAPI {

    final static String TAG = "AVCaptureAPI2";
    private Context mContext;

    /**
     * Requested facing, which openCamera matches against LENS_FACING; a value other than front or
     * back matches no camera.
     */
    private int mDevicePosition = AVCaptureDevicePositionBack;
    private CameraDevice mCameraDevice = null;
    private SurfaceTexture mPreviewSurface;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private CameraCaptureSession mPreviewSession;
    /**
     * Chosen by chooseVideoSize from the SurfaceTexture output sizes with width as the longer
     * side; while null, onCameraOpened builds no session.
     */
    private Size mPreviewSize = null;
    private float mPreviewSurfaceAspectRatio;
    private int mFocusMode;
    /**
     * Used until openCamera reaches getViewAngle for a selected camera.
     */
    private SizeF mViewAngle = new SizeF(59.63F, 59.63F);
    private Size mVideoSize = null;
    /**
     * Pixel area the zoom crop is computed in; null until openCamera selects a camera.
     */
    private Rect mSensorInfoActiveArraySize;
    private boolean mHasFrontCamera;
    private boolean mHasBackCamera;
    /**
     * Static, so shared by all instances; null until the first session is configured.
     */
    private static AVCaptureAPI.Dimension mPreviewDim;
    /**
     * Static lock objects shared across instances; the setters below hold one of them plus the
     * instance monitor while writing.
     */
    private static final Object mLockCameraDevice = new Object();
    private static final Object mLockPreviewSession = new Object();

    /**
     * Holds CLOSED, OPENING, OPENED or CLOSING (declared further down as 100). closeCamera ends in
     * CLOSING, which openCamera treats like CLOSED.
     */
    private int mDeviceState = DEVICE_STATE_CLOSED;
    private static final int DEVICE_STATE_CLOSED = 0;
    private static final int DEVICE_STATE_OPENING = 1;
    private static final int DEVICE_STATE_OPENED = 2;

    /**
     * One permit, held by an open attempt from tryAcquire until a device callback or a failure
     * path releases it, and by closeCamera while it tears down.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);

    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    private void setDeviceState(int newState) {
        Logger.v(TAG, "setDeviceState " + mDeviceState + " -> " + newState);
        mDeviceState = newState;
    }

    private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // The device is stored before the release, so a closeCamera() blocked on the semaphore
            // proceeds once the device exists and closes it.
            setCameraDevice(camera);
            mCameraOpenCloseLock.release();
            // A close requested while opening has set CLOSING; the preview is then not built, and
            // the state ends at CLOSED.
            if (mDeviceState == DEVICE_STATE_CLOSING) {
                setDeviceState(DEVICE_STATE_CLOSED);
            } else {
                onCameraOpened();
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // The permit is still held while the open is pending (onOpened stores the device and
            // releases it), so a later open or close is not left waiting.
            if (mCameraDevice != camera) mCameraOpenCloseLock.release();
            setCameraDevice(null);
            camera.close();
            setDeviceState(DEVICE_STATE_CLOSED);
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            // Same permit rule and teardown as onDisconnected; the error code is only logged.
            if (mCameraDevice != camera) mCameraOpenCloseLock.release();
            setCameraDevice(null);
            camera.close();
            setDeviceState(DEVICE_STATE_CLOSED);
            Logger.v(TAG, "CameraDevice.StateCallback onError() " + error);
        }
    };

    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            Logger.v(TAG, "onCaptureCompleted");
        }
    };

    /**
     * Precondition: startPreview has stored mPreviewSurface, since it is used unchecked. Returns
     * without a session if the device was cleared or no preview size was found.
     */
    private void onCameraOpened() {
        if (mCameraDevice == null || mPreviewSize == null) {
            return;
        }

        try {
            // Sizes the texture's buffers to mPreviewSize, which was picked from the camera's
            // SurfaceTexture output sizes, so the session's output surface has a size the camera
            // lists.
            mPreviewSurface.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

            List<Surface> surfaces = new ArrayList<>();

            Surface previewSurface = new Surface(mPreviewSurface);
            surfaces.add(previewSurface);
            mPreviewRequestBuilder.addTarget(previewSurface);

            mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {

                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // Stored before the state goes to OPENED so that updatePreview and
                            // setZoom find it.
                            setPreviewSession(session);

                            Logger.v(TAG, "onConfigured");
                            setDeviceState(DEVICE_STATE_OPENED);
                            // Published only once the session exists, so getPreviewSize gives the
                            // size of a configured preview.
                            mPreviewDim = new AVCaptureAPI.Dimension(mPreviewSize.getWidth(), mPreviewSize.getHeight());
                            updatePreview();

                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            Logger.v(TAG, "Config failed: " + session);
                            setDeviceState(DEVICE_STATE_CLOSED);
                        }

                    }, mBackgroundHandler
            );
        } catch (CameraAccessException e) {
            setDeviceState(DEVICE_STATE_CLOSED);
            e.printStackTrace();
        }
    }

    /**
     * The aspect test is exact integer arithmetic. With width 1920 and height 1080, a 1280x720
     * option passes (1280*1080/1920 = 720) but goes to notBigEnough, while 1920x1080 is big enough
     * and, being the smallest such, wins.
     */
    private static Size chooseOptimalSize(Size[] choices, int width, int height, int maxWidth, int maxHeight) {
        // Collect the supported resolutions that are at least as big as the preview Surface
        List<Size> bigEnough = new ArrayList<>();
        List<Size> notBigEnough = new ArrayList<>();
        for (Size option : choices) {
            Logger.i(TAG, "chooseOptimalSize " + option.getWidth() + " x " + option.getHeight());
            if (option.getWidth() <= maxWidth && option.getHeight() <= maxHeight &&
                    option.getHeight() == (option.getWidth() * height / width)) {
                if (option.getWidth() >= width && option.getHeight() >= height) {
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
            // No size of the exact aspect within the maximums: fall back to the nearest height
            // whose aspect is within 0.05.
            return getOptimalPreviewSize(choices, width, height);
        }
    }

    /**
     * Works from the display's pixel size turned landscape. For a 1080x2340 portrait display,
     * w=2340 and h=1080, giving a ratio of about 2.17, and an exact 2340x1080 output is taken if
     * it is listed.
     */
    private Size chooseVideoSize(Size[] choices) {
        Size videoSize = null;
        Point size = new Point();
        Activity activity = getActivity();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        int x = size.x;
        int y = size.y;
        Logger.v(TAG, "Surface: " + x + " x  " + y);
        int w, h;
        if (x >= y) {
            w = x;
            h = y;
        }
        else {
            w = y;
            h = x;
        }
        // Since w is the longer side, the ratio is at least 1, so the non-landscape branch below
        // is for a square display.
        mPreviewSurfaceAspectRatio = (float) w / h;
        Logger.v(TAG, "chooseVideoSize() for landscape:" + (mPreviewSurfaceAspectRatio > 1.0f) + " aspect: " + mPreviewSurfaceAspectRatio +  " : " + Arrays.toString(choices));

        // Choose exact size. Orientation won't matter, just pixels.
        for (Size option : choices) {
            if (option.getWidth() == w && option.getHeight() == h) {
                videoSize = option;
                break;
            }
        }

        // Example: with no 2340x1080 listed, sizes whose ratio lies within 0.05 of 2.17 are kept,
        // and the one with height nearest 1080 wins; if none qualifies, the nearest height of any
        // ratio wins, e.g. 1920x1080.
        if (videoSize == null) {
            if (mPreviewSurfaceAspectRatio > 1.0f) {
                // No exact size: the one nearest the display's height among those of its aspect
                // (within 0.05), else among all.
                videoSize = getOptimalPreviewSize(choices, w, h);
            } else {
                // Square display: only square outputs qualify. The code prefers one whose height
                // equals the display side, then one of height 1080 or 720, else the first square
                // size as listed.
                ArrayList<Size> potentialSizes = new ArrayList<>();
                for (Size option : choices) {
                    if (((float) option.getHeight() / option.getWidth()) == mPreviewSurfaceAspectRatio) {
                        potentialSizes.add(option);
                    }
                }
                Logger.v(TAG,"---potentials: " + potentialSizes.size());
                if (potentialSizes.size() > 0) {
                    for (Size s : potentialSizes) {
                        if (s.getHeight() == w) {
                            videoSize = s;
                            break;
                        }
                    }
                    if (videoSize == null) {
                        Logger.v(TAG,"---no perfect match, check for 'normal'");
                        for (Size s : potentialSizes) {
                            if (s.getHeight() == 1080 || s.getHeight() == 720) {
                                videoSize = s;
                                break;
                            }
                        }
                    }
                    if (videoSize == null) {
                        Logger.v(TAG,"---no 'normal' match, return largest ");
                    }
                    if (videoSize == null) {
                        videoSize = potentialSizes.get(0);
                    }
                }
            }
            // Reached when no step above accepted a size; choices[0] needs a non-empty array.
            if (videoSize == null) {
                videoSize = choices[0];
            }
        }

        return videoSize;
    }

    // Compares two {@code Size}s based on their areas.
    private static class CompareSizesByArea implements Comparator<Size> {

        /**
         * Long.signum reduces the long difference to -1, 0 or 1, so the int result keeps the right
         * sign.
         */
        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }

    }

    /**
     * context must be an Activity, because getActivity casts it to reach the window manager and
     * the camera service.
     */
    public AVCaptureAPILollipopImpl(Context context) {
        mContext = context;
    }

    private Activity getActivity() {
        return (Activity) mContext;
    }

     @Override
    public float getHorizontalViewAngle() {
         return mViewAngle.getWidth();
     }

    @Override
    public float getVerticalViewAngle() {
        return mViewAngle.getHeight();
    }

    /**
     * Returns false without reopening when the resolved position equals the current one. Otherwise
     * it closes and reopens, returning true only if the requested facing was granted. Example:
     * front is asked for, no front camera was found, so back is resolved; it reopens if the old
     * position was front, then returns false.
     */
    @Override
    boolean setDevicePosition(int devicePosition) {
        int oldValue = mDevicePosition;
        Logger.v(TAG, "setDevicePosition ->" + devicePosition);
        // A missing camera switches the request to the other facing. The presence flags are only
        // set by openCamera()'s scan, so before the first open both are false and the request
        // flips.
        if (devicePosition == AVCaptureDevicePositionBack) {
            if (mHasBackCamera) {
                mDevicePosition = AVCaptureDevicePositionBack;
            } else {
                mDevicePosition = AVCaptureDevicePositionFront;
            }
        } else if (devicePosition == AVCaptureDevicePositionFront) {
            if (mHasFrontCamera) {
                mDevicePosition = AVCaptureDevicePositionFront;
            } else {
                mDevicePosition = AVCaptureDevicePositionBack;
            }
        }
        else {
            mDevicePosition = devicePosition;
        }
        if (oldValue == mDevicePosition) {
            return false;
        }
        closeCamera();
        openCamera();

        return (mDevicePosition == devicePosition);
    }

    @Override
    public Dimension getPreviewSize() {
        // Not cleared on close, so it keeps the last configured size.
        return mPreviewDim;
    }

    @Override
    public boolean isPreviewing() {
        // True only between onConfigured and the next close or failure, since closeCamera moves
        // the state to CLOSING.
        return mDeviceState == DEVICE_STATE_OPENED;
    }

    private synchronized void setCameraDevice(CameraDevice cameraDevice) {
        synchronized (mLockCameraDevice) {
            mCameraDevice = cameraDevice;
        }
    }

    private synchronized void setPreviewSession(CameraCaptureSession previewSession) {
        synchronized (mLockPreviewSession) {
            mPreviewSession = previewSession;
        }
    }

    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;

    /**
     * Does nothing when a thread already exists, so onResume and startPreview may both call it.
     * The handler carries the device callbacks, session callbacks and repeating requests.
     */
    private void startBackgroundThread() {
        Logger.v(TAG, "startBackgroundThread");
        if (mBackgroundThread == null) {
            mBackgroundThread = new HandlerThread("CameraBackground");
            mBackgroundThread.start();
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        }
    }

    /**
     * quitSafely lets messages already due run before the looper exits, and join waits for that.
     * The fields are cleared only after a completed join, so after an interrupted join
     * startBackgroundThread sees the old thread and makes no new one.
     */
    private void stopBackgroundThread() {
        Logger.v(TAG, "stopBackgroundThread");
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private boolean mFeatureAFMode = false;
    private boolean mFeatureSceneMode = false;
    private boolean mFeatureHFR = false;
    private float mFeatureMaxDigitalZoom = 1.0f;

    /**
     * Needs mPreviewSession and mPreviewRequestBuilder from onCameraOpened, plus the feature flags
     * openCamera set for the selected camera. The builder is shared with setZoom, but each reopen
     * makes a new one, so a crop region lasts only within one session.
     */
    private void updatePreview() {
        if (null == mCameraDevice) {
            Logger.v(TAG, "No Camera Device");
            return;
        }
        try {
            if (mFeatureAFMode) {
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            }
            if (mFeatureSceneMode) {
                // A scene mode is applied only under the control mode that uses it.
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_USE_SCENE_MODE);
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CameraMetadata.CONTROL_SCENE_MODE_LANDSCAPE);
            }
            mPreviewSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public float getMinZoom() {
        // A ratio of 1 makes cropRegionForZoom return the whole active array.
        return 1;
    }

    @Override
    public float getMaxZoom() {
        // The selected camera's SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, or 1.0 before any camera is
        // selected or when that key is absent.
        return mFeatureMaxDigitalZoom;
    }

    /**
     * Centred crop of the active array divided by ratio, in array coordinates from 0. Example: a
     * 4000x3000 array at ratio 2 gives centre 2000,1500, dx 1000 and dy 750, so Rect(1000, 750,
     * 3000, 2250). Nothing here clamps ratio to the getMinZoom to getMaxZoom range.
     */
    private Rect cropRegionForZoom(float ratio) {
        int dCenterX = mSensorInfoActiveArraySize.width()/2;
        int dCenterY = mSensorInfoActiveArraySize.height()/2;
        int dx = (int)(0.5f * mSensorInfoActiveArraySize.width()/ratio);
        int dy = (int)(0.5f * mSensorInfoActiveArraySize.height()/ratio);
        return new Rect(dCenterX - dx, dCenterY - dy, dCenterX + dx, dCenterY + dy);
    }

    /**
     * Precondition: openCamera has read the active array and onCameraOpened has built the builder,
     * since both run before the try. Only failures from setRepeatingRequest, including a null
     * session, are caught and turned into false.
     */
    @Override
    public boolean setZoom(float value) {
        Rect cropRegion = cropRegionForZoom(value);
        mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
        try {
            mPreviewSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, mBackgroundHandler);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    boolean setFlashMode(int value) {
        // Always false; this implementation sets no flash mode.
        return false;
    }

    @Override
    public void stopPreview() {
        Logger.v(TAG, "stopPreview");
        // Leaves the background thread running; onPause stops it.
        closeCamera();
    }

    /**
     * Angle = 2·atan(side / (2·focal length)), using the first listed focal length. Example: a 6.4
     * mm sensor width with a 4.0 mm focal length gives 2·atan(0.8) ≈ 1.35 rad ≈ 77.3°.
     */
    private static SizeF getViewAngle(CameraCharacteristics cameraCharacteristics) {
        float[] maxFocus = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        SizeF size = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        Rect rect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if ((maxFocus != null) && (size != null) && (rect != null)) {
            if (size.getHeight() == size.getWidth()) {
                // Square physical size reported: derive it from the active pixel array instead.
                float w = size.getWidth() * rect.width() / 1000.0f;
                float h = size.getWidth() * rect.height() / 1000.0f;
                size = new SizeF(w, h);
            }
            float widthAngle = (float) (2 * Math.atan2(size.getWidth(), 2 * maxFocus[0]));
            float heightAngle = (float) (2 * Math.atan2(size.getHeight(), 2 * maxFocus[0]));
            // 57.29577951308232 is degrees per radian.
            return new SizeF(widthAngle * (float)(57.29577951308232D), heightAngle * (float)(57.29577951308232D));
        }
        // Used when the focal lengths, the physical size or the active array is missing.
        return new SizeF(63.0f, 63.0f);
    }

    /**
     * Keeps the size nearest in height to h among those whose width/height ratio is within 0.05 of
     * w/h. Ties keep the earlier size because the test is strict. Null or empty sizes give null.
     */
    private static Size getOptimalPreviewSize(Size[] sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.05;
        double targetRatio = (double) w / h;
        if (sizes == null) return null;

        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        // Try to find an size match aspect ratio and size
        for (Size size : sizes) {
            Logger.i(TAG, "getOptimalPreviewSize " + size.getWidth() + " x " + size.getHeight());
            double ratio = (double) size.getWidth() / size.getHeight();
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.getHeight() - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.getHeight() - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Size size : sizes) {
                if (Math.abs(size.getHeight() - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.getHeight() - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    private void openCamera() {
        // Already opening or opened: nothing is done, so a new position or surface takes effect
        // only after a close.
        if (mDeviceState == DEVICE_STATE_OPENING || mDeviceState == DEVICE_STATE_OPENED) {
            return;
        }
        Logger.v(TAG, "openCamera");

        setDeviceState(DEVICE_STATE_OPENING);
        CameraManager cameraManager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            // The permit taken here is held until a CameraDevice.StateCallback method releases it
            // (or until the no-camera return or an exception caught below), so a closeCamera()
            // running meanwhile blocks until the open attempt has finished. On a 25 s timeout the
            // state goes back to closed and a RuntimeException is thrown, which none of the catch
            // clauses below handle.
            if (!mCameraOpenCloseLock.tryAcquire(25000, TimeUnit.MILLISECONDS)) {
                setDeviceState(DEVICE_STATE_CLOSED);
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            String cameraId = null;
            // The presence flags only ever become true. If several cameras face the requested way,
            // the last one listed is chosen.
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing == null) {
                    continue;
                }
                if (facing == CameraMetadata.LENS_FACING_FRONT) {
                    mHasFrontCamera = true;
                    if (mDevicePosition == AVCaptureDevicePositionFront) {
                        cameraId = id;
                    }
                }
                if (facing == CameraMetadata.LENS_FACING_BACK) {
                    mHasBackCamera = true;
                    if (mDevicePosition == AVCaptureDevicePositionBack) {
                        cameraId = id;
                    }
                }
            }
            // No device callback will come for this attempt, so the permit is handed back here.
            if (cameraId == null) {
                setDeviceState(DEVICE_STATE_CLOSED);
                mCameraOpenCloseLock.release();
                return;
            }

            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

            mSensorInfoActiveArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

            // Each feature value is reset before reading, so a camera lacking a key does not
            // inherit the previous camera's value.
            mFeatureMaxDigitalZoom = 1.0f;
            Float value = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            if (value != null) {
                mFeatureMaxDigitalZoom = value;
            }
            mFeatureSceneMode = false;
            int[] sceneModes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
            if (sceneModes != null) {
                for (int sceneMode : sceneModes) {
                    if (sceneMode == CameraMetadata.CONTROL_SCENE_MODE_LANDSCAPE) {
                        mFeatureSceneMode = true;
                        break;
                    }
                }
            }

            mFeatureAFMode = false;
            int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            if (afModes != null) {
                for (int afMode : afModes) {
                    if (afMode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO) {
                        mFeatureAFMode = true;
                        break;
                    }
                }
            }

            mFeatureHFR = false;
            int[] caps = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
            if (caps != null) {
                for (int cap : caps) {
                    if (cap == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO) {
                        mFeatureHFR = true;
                        break;
                    }
                }
            }
            // A null map or a null size array throws NullPointerException, which the catch below
            // turns into the closed state with the permit released.
            StreamConfigurationMap configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Point size = new Point();
            Activity a = getActivity();
            Display d = a.getWindowManager().getDefaultDisplay();
            d.getSize(size);
            Size[] sizes = configurationMap.getOutputSizes(MediaRecorder.class);
            // The display sides are swapped: a 1080x1920 portrait display gives w=1920 and h=1080,
            // so landscape sizes such as 1920x1080 pass chooseOptimalSize's aspect test.
            int w = size.y;
            int h = size.x;
            mViewAngle = getViewAngle(characteristics);
            mVideoSize = chooseOptimalSize(sizes, w, h, MAX_PREVIEW_WIDTH, MAX_PREVIEW_HEIGHT);

            if (mVideoSize == null) {
                setDeviceState(DEVICE_STATE_CLOSED);
            }
            Size[] outputSizes = configurationMap.getOutputSizes(SurfaceTexture.class);
            mPreviewSize = chooseVideoSize(outputSizes);
            if (mPreviewSize == null) {
                setDeviceState(DEVICE_STATE_CLOSED);
            }

            Logger.v(TAG, "openCamera(" + cameraId +
                ") videoSize: " + mVideoSize +
                " previewSize: " + mPreviewSize
            );
            // From here on, mStateCallback releases the permit, on the background thread.
            cameraManager.openCamera(cameraId, mStateCallback, mBackgroundHandler);

        } catch (CameraAccessException e) {
            e.printStackTrace();
            setDeviceState(DEVICE_STATE_CLOSED);
            mCameraOpenCloseLock.release();
        } catch (NullPointerException e) {
            e.printStackTrace();
            setDeviceState(DEVICE_STATE_CLOSED);
            mCameraOpenCloseLock.release();
        } catch (InterruptedException e) {
            e.printStackTrace();
            setDeviceState(DEVICE_STATE_CLOSED);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            setDeviceState(DEVICE_STATE_CLOSED);
            mCameraOpenCloseLock.release();
        } catch (SecurityException e) {
            e.printStackTrace();
            setDeviceState(DEVICE_STATE_CLOSED);
            mCameraOpenCloseLock.release();
        }
    }

    private static final int DEVICE_STATE_CLOSING = 100;
    /**
     * Marks CLOSING, then blocks on the permit until any pending open has been answered. It then
     * closes the session before the device and returns the permit in finally. The state is left at
     * CLOSING unless onOpened, seeing it, sets CLOSED.
     */
    private void closeCamera() {
        if (mDeviceState == DEVICE_STATE_CLOSING || mDeviceState == DEVICE_STATE_CLOSED) {
            return;
        }
        if (mDeviceState == DEVICE_STATE_OPENING) {
            setDeviceState(DEVICE_STATE_CLOSING);
        }
        try {
            Logger.v(TAG, "closeCamera");
            setDeviceState(DEVICE_STATE_CLOSING);
            mCameraOpenCloseLock.acquire();
            if (mPreviewSession != null) {
                CameraCaptureSession session = mPreviewSession;
                setPreviewSession(null);
                session.close();
            }
            if (mCameraDevice != null) {
                CameraDevice cameraDevice = mCameraDevice;
                setCameraDevice(null);
                cameraDevice.close();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            mCameraOpenCloseLock.release();
        }
    }

    @Override
    public void takePicture() {
        // Only logs; no capture is made.
        Logger.v(TAG, "takePicture not yet supported");
    }

    @Override
    public void onResume() {
        Logger.v(TAG, "onResume");
        // Started first, so openCamera passes the camera a live handler.
        startBackgroundThread();
        openCamera();
    }

    @Override
    public void onPause() {
        Logger.v(TAG, "onPause");
        // Closed first: a pending open still answers on the background thread and frees the lock.
        closeCamera();
        stopBackgroundThread();
    }

    /**
     * Stores the position as given, without the presence check setDevicePosition applies, and the
     * surface onCameraOpened will size and target. If a camera is already opening or opened,
     * openCamera returns and these values wait for a reopen.
     */
    @Override
    public void startPreview(int devicePosition, int focusMode, SurfaceTexture surface) {
        mDevicePosition = devicePosition;
        mFocusMode = focusMode;
        mPreviewSurface = surface;
        startBackgroundThread();

        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            openCamera();
        }
    }
}
