/*
 * Connects a native caller to a device camera whose preview frames go into an OpenGL external
 * texture. The constructor stores the newest instance in a static singleton and picks a backend:
 * the Camera2-based one when no camera reports legacy hardware, otherwise the older Camera one
 * from API 18 up, otherwise none. Every static native entry point except nativeGeTransform returns
 * 0 when the singleton or backend is missing. setupAndStartCaptureSession creates the texture and
 * its SurfaceTexture and starts the preview. Then onFrameAvailable raises a flag that
 * updateTexImage clears on the GL thread after latching the frame and copying its transform into
 * the shared matrix.
 */
package com.dorrovo.v3x.camera;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;

import com.dorrovo.v3x.Logger;

public class AVCapture implements SurfaceTexture.OnFrameAvailableListener, Application.ActivityLifecycleCallbacks
{
    final static String LOG_TAG = "AVCapture";

    /**
     * Each construction overwrites this with the newest instance, and the static entry points act
     * only on it.
     */
    private static AVCapture mSingleton;
    /**
     * Holds the latest decoded picture written by onPictureTaken, replacing any earlier one.
     */
    static Bitmap mLastCapture;
    /**
     * A 4x4 texture-coordinate transform that getTransformMatrix fills in place, so the array
     * handed out by nativeGeTransform always shows the latest latched frame.
     */
    static float[] mTransform = new float[16];

    /**
     * Null when the device is older than API 18, in which case every guarded entry point returns
     * 0.
     */
    private AVCaptureAPI mImpl;

    private SurfaceTexture mSurfaceTexture;
    private int mTextureName;
    /**
     * Set by the frame callback and cleared by updateTexImage, so a frame is latched only once
     * after it arrives.
     */
    private boolean mConsume;
    /**
     * Makes setup and teardown no-ops when repeated, and limits lifecycle forwarding to a running
     * session.
     */
    boolean mStarted;

    ///////////////////////////////////////////////////////////////////////////
    // native
    ///////////////////////////////////////////////////////////////////////////

    public static int nativeTakePicture(final int textureName){
        if (mSingleton == null) return 0;
        if (mSingleton.mImpl==null) return 0;

        mSingleton.mImpl.takePicture();
        return 0;
   }

    public static int nativeGetPreviewWidth(){
        if (mSingleton == null) return 0;
        if (mSingleton.mImpl==null) return 0;
        return mSingleton.mImpl.getPreviewSize().getWidth();
    }

    public static int nativeGetPreviewHeight(){
        if (mSingleton == null) return 0;
        if (mSingleton.mImpl==null) return 0;
        return mSingleton.mImpl.getPreviewSize().getHeight();
    }

    public static float nativeGetHorizontalViewAngle(){
        if (mSingleton == null) return 0;
        if (mSingleton.mImpl==null) return 0;
        float angle = mSingleton.mImpl.getHorizontalViewAngle();
        // The backend reports degrees, but the native side expects radians; for example, 59.63
        // degrees becomes about 1.0407.
        return (float)Math.toRadians(angle);
    }

    public static float nativeGetVerticalViewAngle(){
        if (mSingleton == null) return 0;
        if (mSingleton.mImpl==null) return 0;
        float angle = mSingleton.mImpl.getVerticalViewAngle();
        return (float)Math.toRadians(angle);
    }

    public static float nativeGetMinZoom(){
        if (mSingleton == null) return 0;
        if (mSingleton.mImpl==null) return 0;
        return mSingleton.mImpl.getMinZoom();
    }

    public static float nativeGetMaxZoom(){
        if (mSingleton == null) return 0;
        if (mSingleton.mImpl==null) return 0;
        return mSingleton.mImpl.getMaxZoom();
    }

    public static int nativeSetZoom(float zoom){
        if (mSingleton == null) return 0;
        if (mSingleton.mImpl==null) return 0;
        // The boolean result is mapped to 1 for true and 0 for false, as in the other boolean
        // entry points.
        return mSingleton.mImpl.setZoom(zoom) ? 1 : 0;
    }

    public static int nativeSetupAndStartCaptureSession(int devicePosition){
        if (mSingleton == null) return 0;
        if (mSingleton.mImpl==null) return 0;
        // Returns the GL texture name, or the existing one if a session is already running.
        return mSingleton.setupAndStartCaptureSession(devicePosition);
    }

    public static int nativeIsCapturing(){
        if (mSingleton == null) return 0;
        if (mSingleton.mImpl==null) return 0;
        return mSingleton.mImpl.isPreviewing() ? 1 : 0;
    }

    public static int nativeStopAndTearDownCaptureSession(int textureName){
        if (mSingleton == null) return 0;
        if (mSingleton.mImpl==null) return 0;
        mSingleton.stopAndTearDownCaptureSession(textureName);
        return 0;
    }

    public static int nativeTextureFromCaptureSession(){
        if (mSingleton == null) return 0;
        if (mSingleton.mImpl==null) return 0;
        // Must be called on the thread that owns the GL context, because latching the frame
        // updates the texture bound there.
        mSingleton.updateTexImage();
        return 0;
    }

    public static int nativeSetDevicePosition(int position){
        if (mSingleton == null) return 0;
        if (mSingleton.mImpl==null) return 0;
        return mSingleton.mImpl.setDevicePosition(position) ? 1 : 0;
    }

    public static float[] nativeGeTransform(){
        // Returns the live array rather than a copy, so its contents change with each latched
        // frame.
        return mTransform;
    }

    private boolean usingCamera2(Context context){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false; // we need android 5.0 for the Camera2 API

        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // A single legacy-level camera is enough to send the whole device to the older
                // Camera API.
                for (String cameraId : manager.getCameraIdList()) {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                    boolean isLegacyLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
                            == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
                    if (isLegacyLevel) {
                        Logger.v(LOG_TAG, "Force to legacy camera");
                        return false;
                    }
                }
                return true;
            }
        }catch (Throwable t){
        }
        return false;
    }

    private boolean usingCamera1(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public AVCapture(Context context){
        mSingleton = this;
        // Choice order: Camera2 backend, then the Camera backend on API 18 and up, then no backend
        // at all.
        mImpl = usingCamera2(context) ?
                new AVCaptureAPILollipopImpl(context) :
                usingCamera1() ? new AVCaptureAPIImpl(context) : null;

    }
    /**
     * Called from the backend's picture callback once the JPEG has been decoded.
     */
    public static void onPictureTaken(Bitmap bitmap) {
        AVCapture.mLastCapture = bitmap;
    }



    /**
     * Only generates a name and selects texture unit 0; binding to the external target happens in
     * setupAndStartCaptureSession.
     */
    private static int createTexture(){
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        return tex[0];
    }

    public int setupAndStartCaptureSession(int devicePosition){
        if (mStarted) return mTextureName;

        Logger.v(LOG_TAG, "setupAndStartCaptureSession");

        mStarted = true;

        mTextureName = createTexture();
        String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        Logger.i(LOG_TAG, "GL extensions: " + extensions);
        // A missing external-image extension is only logged, and setup continues.
        if (!extensions.contains("OES_EGL_image_external")){
            Logger.e(LOG_TAG, "Unsupported!");
        }
        // SurfaceTexture writes frames to the external OES target, so the texture is bound there
        // and not as GL_TEXTURE_2D.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureName);
        GLES20.glEnable(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);

        mSurfaceTexture = new SurfaceTexture(mTextureName);
        mSurfaceTexture.setOnFrameAvailableListener(this);

        // The preview opens on the requested camera with locked focus.
        mImpl.startPreview(devicePosition, AVCaptureAPI.AVCaptureFocusModeLocked,
                mSurfaceTexture);

        return mTextureName;
    }

    /**
     * The caller passes in the texture name it received from setupAndStartCaptureSession.
     */
    public void stopAndTearDownCaptureSession(int textureName){
        if (!mStarted) return;

        mStarted = false;

        mImpl.stopPreview();
        GLES20.glDeleteTextures(1, new int[]{textureName}, 0);
        mTextureName = 0;
        // Released after the preview has stopped, so the camera no longer writes into it.
        mSurfaceTexture.release();
        mSurfaceTexture = null;
    }

    public void updateTexImage(){
        // synchronize onFrameAvailable() and updateTexImage
        if (mSurfaceTexture!=null && mConsume) {
            try {
                mSurfaceTexture.updateTexImage();
                mSurfaceTexture.getTransformMatrix(mTransform);
            }catch (Throwable t){
                t.printStackTrace();
            }
            mConsume = false;
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        Logger.v(LOG_TAG, "onFrameAvailable");
        // The callback can come on another thread, so it only sets the flag and leaves the GL work
        // to updateTexImage.
        mConsume = true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resume and pause are forwarded only while a session is started, and any throw is printed
        // so the lifecycle callback itself still finishes.
        if (mStarted && mImpl!=null){
            try {
                mImpl.onResume();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (mStarted && mImpl!=null){
            try {
                mImpl.onPause();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
