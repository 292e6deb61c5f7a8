/*
 * Abstract camera backend driven by AVCapture: it defines integer codes for device position, flash
 * and focus modes, caps on the preview size, and the operations each implementation provides.
 */
package com.dorrovo.v3x.camera;

import android.graphics.SurfaceTexture;

public abstract class AVCaptureAPI
{
    @SuppressWarnings("unused")
    public final class Dimension
    {
        private int _width;
        private int _height;

        public Dimension(int width, int height) {
            this._width  = width;
            this._height = height;
        }

        public int getWidth() {
            return this._width;
        }

        public int getHeight() {
            return this._height;
        }
    }


    /**
     * Positions start at 1, and AVCaptureAPIImpl treats any value other than Front, including 0,
     * as the back camera.
     */
    public static final int AVCaptureDevicePositionBack	    = 1 ;
    public static final int AVCaptureDevicePositionFront	= 2 ;

    public static final int AVCaptureFlashModeOff           = 0;
    public static final int AVCaptureFlashModeOn            = 1;
    public static final int AVCaptureFlashModeAuto          = 2;

    public static final int AVCaptureFocusModeLocked                = 0;
    public static final int AVCaptureFocusModeAutoFocus             = 1;
    public static final int AVCaptureFocusModeContinuousAutoFocus   = 2;

    /**
     * Caps on the chosen preview size, applied after width and height are swapped to match the
     * sensor orientation.
     */
    public static final int MAX_PREVIEW_WIDTH  = 1920;
    public static final int MAX_PREVIEW_HEIGHT = 1080;

    abstract public void startPreview(int devicePosition, int focusMode, SurfaceTexture surfaceTexture);
    abstract public void stopPreview();
    abstract public boolean isPreviewing();
    abstract public void onPause();
    abstract public void onResume();
    abstract public void takePicture();
    abstract public Dimension getPreviewSize();
    /**
     * View angles are in degrees, and AVCapture converts them to radians.
     */
    abstract public float getHorizontalViewAngle();
    abstract public float getVerticalViewAngle();
    abstract public float getMinZoom();
    abstract public float getMaxZoom();
    abstract public boolean setZoom(float zoomFactor);
    /**
     * These two are package-private and are reached only through AVCapture's static entry points.
     */
    abstract boolean setFlashMode(int flashMode);
    abstract boolean setDevicePosition(int devicePosition);
}
