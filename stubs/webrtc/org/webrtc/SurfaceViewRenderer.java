// Stand-in for the tests: org.webrtc's SurfaceViewRenderer, an Android SurfaceView whose real
// drawing needs EGL. It keeps its settings and tells its RendererEvents of the frames it gets;
// it draws nothing.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Shows the frames of a video track it is added to as a sink: init() before use, release() when
 * done.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private EglBase.Context sharedContext;
    private RendererCommon.RendererEvents rendererEvents;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean mirror;
    private boolean enableHardwareScaler;
    private boolean isFirstFrameRendered;
    private int rotatedFrameWidth;
    private int rotatedFrameHeight;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.sharedContext = sharedContext;
        this.rendererEvents = rendererEvents;
        isFirstFrameRendered = false;
        rotatedFrameWidth = 0;
        rotatedFrameHeight = 0;
    }

    public void release() {
        sharedContext = null;
        rendererEvents = null;
    }

    /**
     * Only stored here; the library also requests a new layout.
     */
    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setEnableHardwareScaler(boolean enabled) {
        enableHardwareScaler = enabled;
    }

    /**
     * Frames are taken only between init() and release().
     */
    @Override
    public void onFrame(VideoFrame frame) {
        // Both events fire at once on the thread that delivers the frame; the library fires them
        // from its render thread after drawing.
        RendererCommon.RendererEvents events = rendererEvents;
        if (sharedContext == null) {
            return;
        }
        if (!isFirstFrameRendered) {
            isFirstFrameRendered = true;
            if (events != null) {
                events.onFirstFrameRendered();
            }
        }
        if (frame.getRotatedWidth() != rotatedFrameWidth || frame.getRotatedHeight() != rotatedFrameHeight) {
            rotatedFrameWidth = frame.getRotatedWidth();
            rotatedFrameHeight = frame.getRotatedHeight();
            if (events != null) {
                events.onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(),
                        frame.getRotation());
            }
        }
    }
}
