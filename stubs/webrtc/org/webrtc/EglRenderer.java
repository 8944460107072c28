// Stand-in for the tests: org.webrtc's EglRenderer, whose real one draws with EGL on its own
// thread. It keeps its settings and its surface; it draws nothing.
package org.webrtc;

import android.graphics.SurfaceTexture;

/**
 * Renders the frames it gets on the surface it is given.
 */
public class EglRenderer implements VideoSink {
    protected final String name;
    private EglBase.Context sharedContext;
    private int[] configAttributes;
    private RendererCommon.GlDrawer drawer;
    private SurfaceTexture surface;
    private boolean mirror;
    private float layoutAspectRatio;

    public EglRenderer(String name) {
        this.name = name;
    }

    public void init(EglBase.Context sharedContext, int[] configAttributes, RendererCommon.GlDrawer drawer) {
        this.sharedContext = sharedContext;
        this.configAttributes = configAttributes;
        this.drawer = drawer;
    }

    public void createEglSurface(SurfaceTexture surfaceTexture) {
        surface = surfaceTexture;
    }

    public void releaseEglSurface(Runnable completionCallback) {
        surface = null;
        // The callback runs at once on the calling thread; the library runs it on its render
        // thread once the surface is gone.
        completionCallback.run();
    }

    public void release() {
        sharedContext = null;
        drawer = null;
        surface = null;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setLayoutAspectRatio(float layoutAspectRatio) {
        this.layoutAspectRatio = layoutAspectRatio;
    }

    /**
     * The stand-in draws nothing, so a frame is dropped.
     */
    @Override
    public void onFrame(VideoFrame frame) {
    }
}
