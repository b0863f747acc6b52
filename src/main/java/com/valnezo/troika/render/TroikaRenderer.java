/*
 * Connects GLSurfaceView render callbacks to a native library. When the surface is created, it
 * initialises TexturesManager and sets the clear colour. On the first size change in the process,
 * it hands viewport, screen size and density to the native side and then calls init. Every frame
 * is delegated to native stepping.
 */
package com.valnezo.troika.render;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.valnezo.troika.NativeLibrary;
import com.valnezo.troika.TexturesManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class TroikaRenderer implements GLSurfaceView.Renderer {


    /**
     * Static, so native initialisation runs once per process, even across new renderer instances
     * or recreated surfaces; later size changes only update glViewport and the static width and
     * height.
     */
    public static boolean mApplicationAlreadyInitialized = false;
    /**
     * Static and replaced by each constructor call, so every renderer uses the Activity passed
     * most recently.
     */
    private static Activity mContext;
    public GLSurfaceView mView;
    public GL10 mGl;
    public static int mViewportWidth = 0;
    public static int mViewportHeight = 0;
    private boolean mTranslucentBackground;

    public native void renderFrame();

    public TroikaRenderer(Activity ctx) {
        super();
        mContext = ctx;

    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // stepInternal is called before step on every frame.
        NativeLibrary.stepInternal();
        NativeLibrary.step();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

        gl.glViewport(0, 0, width, height);

        mViewportWidth = width;
        mViewportHeight = height;
        Log.w("RRR", "Android screen density 1: " + mContext.getResources().getDisplayMetrics().densityDpi);
        if (mApplicationAlreadyInitialized == false) {
            Log.w("RRR", "setViewportProperties");
            // Viewport, screen size and density are all passed to the native library before init
            // runs.
            NativeLibrary.setViewportProperties(0, 0, width, height);
            Log.w("RRR", "setScreenSize");
            NativeLibrary.setScreenSize(width, height);
            Log.w("RRR", "setDensity");
            NativeLibrary.setScreenDensity(mContext.getResources().getDisplayMetrics().densityDpi);
            Log.w("RRR", "init");
            NativeLibrary.init();
            mApplicationAlreadyInitialized = true;
        }
        Log.w("RRR", "Android screen size: " + width + " " + height);
        Log.w("RRR", "Android screen density: " + mContext.getResources().getDisplayMetrics().densityDpi);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.w("RRR", "OnSurfaceCreated");
        // Runs again whenever the surface is recreated, so TexturesManager receives the current GL
        // handle.
        TexturesManager.init(mContext, gl);
        mGl = gl;

        if (mTranslucentBackground) {
            gl.glClearColor(0,0,0,0);
        } else {
            gl.glClearColor(0,0,0,1);
        }
        Log.w("RRR",gl.glGetString(gl.GL_EXTENSIONS));
    }

}
