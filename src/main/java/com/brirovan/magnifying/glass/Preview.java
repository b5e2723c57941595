package com.brirovan.magnifying.glass;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The camera preview of the magnifier: shows the camera on its surface, hands each preview frame
 * on as a Bitmap, and turns a pinch into zoom steps.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /** A pinch step: the span has grown or shrunk by this factor since the last step. */
    private static final float ZOOM_STEP = 1.1f;

    public interface ZoomGesturesCallback {
        void onZoomEvent(int dir);
    }

    public interface PreviewFrameCallback {
        void onPreviewFrame(Bitmap frame);
    }

    private Camera mCamera;
    private boolean mSurfaceReady = false;
    private int mRotation = 0;
    private ZoomGesturesCallback mZoomGesturesCallback;
    private PreviewFrameCallback mPreviewFrameCallback;
    private final ScaleGestureDetector mScaleDetector;
    private float mScale = 1f;

    public Preview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                mScale = 1f;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mScale *= detector.getScaleFactor();
                if (mZoomGesturesCallback != null && (mScale >= ZOOM_STEP || mScale <= 1f / ZOOM_STEP)) {
                    mZoomGesturesCallback.onZoomEvent(mScale > 1f ? 1 : -1);
                    mScale = 1f;
                }
                return true;
            }
        });
    }

    /** Keeps the camera (null detaches it) and starts its preview here once the surface exists. */
    public void setCamera(Camera camera) {
        mCamera = camera;
        if (mCamera != null && mSurfaceReady) {
            startPreview();
        }
    }

    /** The display rotation of the camera, in degrees; applied when the preview starts. */
    public void setRotation(int degrees) {
        mRotation = degrees;
    }

    /** Applies a new display rotation to the running camera, restarting its preview if asked. */
    public void setRotationDuringPreview(int degrees, boolean restartPreview) {
        mRotation = degrees;
        if (mCamera == null) {
            return;
        }
        if (restartPreview) {
            mCamera.stopPreview();
        }
        mCamera.setDisplayOrientation(degrees);
        if (restartPreview) {
            mCamera.startPreview();
        }
    }

    public void setZoomGesturesCallback(ZoomGesturesCallback callback) {
        mZoomGesturesCallback = callback;
    }

    public void setPreviewFramesCallback(PreviewFrameCallback callback) {
        mPreviewFrameCallback = callback;
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(getHolder());
        } catch (IOException ex) {
            Log.e("Preview", "Failed to set the preview display.", ex);
        }
        mCamera.setDisplayOrientation(mRotation);
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        return mScaleDetector.isInProgress() || super.onTouchEvent(event);
    }

    /** Converts the NV21 frame to an ARGB Bitmap of the camera's preview size and hands it on. */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mPreviewFrameCallback == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            int uv = width * height + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int lum = Math.max((data[y * width + x] & 0xff) - 16, 0) * 1192;
                int v = (data[uv + (x & ~1)] & 0xff) - 128;
                int u = (data[uv + (x & ~1) + 1] & 0xff) - 128;
                int r = clamp(lum + 1634 * v);
                int g = clamp(lum - 833 * v - 400 * u);
                int b = clamp(lum + 2066 * u);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        mPreviewFrameCallback.onPreviewFrame(Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888));
    }

    private static int clamp(int value) {
        return Math.min(Math.max(value, 0), 262143) >> 10;
    }
}
