package com.calralio.graava.channels.gles.context;

import android.opengl.EGLSurface;

/**
 * A pbuffer of the given size. It lets a thread hold a current context without a window, e.g. to
 * load textures for another context.
 */
public class OffscreenSurface {
    private final EglCore eglCore;
    private EGLSurface eglSurface;

    public OffscreenSurface(EglCore eglCore, int width, int height) {
        this.eglCore = eglCore;
        eglSurface = eglCore.createOffscreenSurface(width, height);
    }

    public void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    /**
     * The EglCore stays; it is released by its owner.
     */
    public void release() {
        if (eglSurface != null) {
            eglCore.releaseSurface(eglSurface);
            eglSurface = null;
        }
    }
}
