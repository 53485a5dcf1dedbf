/*
 * Draws the child camera's preview on a SurfaceView. The preview starts only while a surface
 * exists, which the holder callbacks track, so a camera handed over before or after the surface
 * appears still ends up previewing.
 */
package com.garrelix.crossplatformintercomm;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the child camera's preview; the camera's preview callback only runs while a preview does.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "CameraPreview";
    private Camera mCamera;
    /**
     * Set and cleared by the surface callbacks, because startPreview needs a live surface.
     */
    private boolean mHasSurface = false;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        getHolder().addCallback(this);
    }

    /**
     * Takes over a newly opened camera, after ChildActivity removed this callback while releasing
     * the old one.
     */
    public void setmCamera(Camera camera) {
        mCamera = camera;
        getHolder().addCallback(this);
        // Without a surface yet, surfaceCreated starts the preview later.
        if (mHasSurface)
            StartPreview();
    }

    private void StartPreview() {
        try {
            mCamera.setPreviewDisplay(getHolder());
            mCamera.startPreview();
        } catch (IOException e) {
            // A failed start is only logged, and the preview stays off.
            Log.e(TAG, "Exception during preview start " + e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        StartPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
    }
}
