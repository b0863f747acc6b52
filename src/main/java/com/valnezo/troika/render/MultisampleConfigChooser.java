package com.valnezo.troika.render;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses an RGB565, 16-bit depth OpenGL ES 2.0 config with 2x multisampling, and the same
 * config without multisampling where the display offers none.
 */
public class MultisampleConfigChooser extends ConfigChooser {

    public MultisampleConfigChooser() {
        // RGB 5, 6, 5 with no alpha, depth at least 16, any stencil.
        super(5, 6, 5, 0, 16, 0);
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        // One sample buffer with 2 samples per pixel.
        EGLConfig[] configs = findConfigs(egl, display, new int[] {
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_SAMPLE_BUFFERS, 1,
                EGL10.EGL_SAMPLES, 2,
                EGL10.EGL_NONE });
        EGLConfig config = chooseConfig(egl, display, configs);
        // No multisampled config has the sizes: retry with the plain ES 2.0 query, which may still
        // give null.
        if (config == null) {
            config = super.chooseConfig(egl, display);
        }
        return config;
    }
}
