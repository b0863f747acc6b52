/*
 * Finds an EGL config for OpenGL ES 2.0 rendering. It first asks the display for the configs
 * matching an attribute list, then walks them in the display's order and keeps the first whose
 * sizes fit. Subclasses reuse findConfigs and the list-taking chooseConfig with their own
 * attribute lists.
 */
package com.valnezo.troika.render;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses an OpenGL ES 2.0 config whose colour sizes match exactly and whose depth and stencil
 * sizes are at least the requested ones. Returns null when no config fits.
 */
public class ConfigChooser implements GLSurfaceView.EGLConfigChooser {

    /**
     * This is EGL's renderable-type bit for OpenGL ES 2.0.
     */
    protected static final int EGL_OPENGL_ES2_BIT = 4;

    protected int mRedSize;
    protected int mGreenSize;
    protected int mBlueSize;
    protected int mAlphaSize;
    protected int mDepthSize;
    protected int mStencilSize;

    public ConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
        mRedSize = r;
        mGreenSize = g;
        mBlueSize = b;
        mAlphaSize = a;
        mDepthSize = depth;
        mStencilSize = stencil;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        // Only ES 2.0 renderability is asked of EGL. The size checks are done in Java.
        return chooseConfig(egl, display, findConfigs(egl, display, new int[] {
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE }));
    }

    /**
     * All configs the display offers for the attribute list; empty when there are none.
     */
    protected EGLConfig[] findConfigs(EGL10 egl, EGLDisplay display, int[] configSpec) {
        int[] numConfig = new int[1];
        // With a null array the first call only reports how many configs match, and the second
        // call fills an array of that size.
        egl.eglChooseConfig(display, configSpec, null, 0, numConfig);
        // Math.max turns a negative count into an empty array, which makes chooseConfig return
        // null.
        EGLConfig[] configs = new EGLConfig[Math.max(numConfig[0], 0)];
        if (configs.length > 0) {
            egl.eglChooseConfig(display, configSpec, configs, configs.length, numConfig);
        }
        return configs;
    }

    protected EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
        for (EGLConfig config : configs) {
            int d = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE);
            int s = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE);
            // Depth and stencil are checked first, so a config that fails them costs no colour
            // queries.
            if (d < mDepthSize || s < mStencilSize) {
                continue;
            }
            int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE);
            int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE);
            int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE);
            int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE);
            // Colour and alpha must match exactly, so an 8-bit red never satisfies a request for
            // 5.
            if (r == mRedSize && g == mGreenSize && b == mBlueSize && a == mAlphaSize) {
                return config;
            }
        }
        return null;
    }

    /**
     * A failed query gives 0. A config whose depth can't be read therefore fails any non-zero
     * minimum, and one whose colour can't be read matches only a requested 0.
     */
    private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
        int[] value = new int[1];
        if (egl.eglGetConfigAttrib(display, config, attribute, value)) {
            return value[0];
        }
        return 0;
    }
}
