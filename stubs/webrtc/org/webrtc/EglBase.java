// Stand-in for the tests: org.webrtc's EglBase, whose real EGL context needs a device's graphics
// driver. create() gives an object with a context that renderers and codec factories share.
package org.webrtc;

import android.opengl.EGL14;

/**
 * An EGL context and its surface.
 */
public interface EglBase {
    /**
     * The EGL attributes of an RGB config for OpenGL ES 2.
     */
    int[] CONFIG_PLAIN = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};

    /**
     * The shared EGL context.
     */
    interface Context {
    }

    static EglBase create() {
        final Context context = new Context() {
        };
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }

            /**
             * The stand-in holds no EGL context, so there is nothing to free.
             */
            @Override
            public void release() {
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
