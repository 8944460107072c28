/*
 * Connects WebRTC's EglRenderer to an Android TextureView. Frames that arrive through onFrame go
 * to the EglRenderer, which draws them on an EGL surface built from the view's SurfaceTexture.
 * That surface is created in init when the texture already exists, or otherwise in
 * onSurfaceTextureAvailable. It is released synchronously when the texture is destroyed. Frame
 * size and rotation are recorded on the view's thread through post, and they drive both
 * onMeasure's sizing and the optional buffer resize.
 */
package com.milatro.video;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import java.util.concurrent.CountDownLatch;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.GlRectDrawer;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Renders the frames of a video track on a TextureView, the way SurfaceViewRenderer does on a
 * SurfaceView: init() before use, release() when done.
 */
public class TextureViewRenderer extends TextureView implements TextureView.SurfaceTextureListener, VideoSink {

    private final EglRenderer eglRenderer = new EglRenderer("TextureViewRenderer");
    private final RendererCommon.VideoLayoutMeasure videoLayoutMeasure = new RendererCommon.VideoLayoutMeasure();
    private RendererCommon.RendererEvents rendererEvents;
    /**
     * init resets this, so the first-frame callback fires once per init.
     */
    private boolean isFirstFrameRendered;
    /**
     * The rotated frame size, written only by the posted runnable. It is zero until the first
     * frame arrives, and while it is zero updateBufferSize does nothing and measuring uses the
     * specs alone.
     */
    private int rotatedFrameWidth;
    private int rotatedFrameHeight;
    private int frameRotation;
    private boolean enableHardwareScaler;

    public TextureViewRenderer(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.rendererEvents = rendererEvents;
        isFirstFrameRendered = false;
        rotatedFrameWidth = 0;
        rotatedFrameHeight = 0;
        frameRotation = 0;
        eglRenderer.init(sharedContext, EglBase.CONFIG_PLAIN, new GlRectDrawer());
        // When the SurfaceTexture already exists, onSurfaceTextureAvailable will not be called for
        // it, so the EGL surface is made here.
        if (isAvailable()) {
            eglRenderer.createEglSurface(getSurfaceTexture());
        }
    }

    public void release() {
        eglRenderer.release();
    }

    public void setMirror(boolean mirror) {
        eglRenderer.setMirror(mirror);
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        videoLayoutMeasure.setScalingType(scalingType);
        // The scaling type changes the measured size, so a new layout pass is requested.
        requestLayout();
    }

    /**
     * With the hardware scaler the texture's buffer takes the frame's size, and the view scales it.
     */
    public void setEnableHardwareScaler(boolean enabled) {
        enableHardwareScaler = enabled;
        updateBufferSize();
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (!isFirstFrameRendered) {
            isFirstFrameRendered = true;
            if (rendererEvents != null) {
                rendererEvents.onFirstFrameRendered();
            }
        }
        final int width = frame.getRotatedWidth();
        final int height = frame.getRotatedHeight();
        final int rotation = frame.getRotation();
        // This compares against the values last recorded by the posted runnable. Until that
        // runnable runs, later frames can post the same change again, and each post writes the
        // same values.
        if (width != rotatedFrameWidth || height != rotatedFrameHeight || rotation != frameRotation) {
            if (rendererEvents != null) {
                // The listener gets the unrotated buffer size plus the rotation. For example, a
                // 640x480 buffer at rotation 90 reports 640, 480, 90, while the stored rotated
                // size becomes 480x640.
                rendererEvents.onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), rotation);
            }
            // The field updates and the layout request are posted to the view's thread, because
            // onFrame is called by the video pipeline and not by the view.
            post(new Runnable() {
                @Override
                public void run() {
                    rotatedFrameWidth = width;
                    rotatedFrameHeight = height;
                    frameRotation = rotation;
                    updateBufferSize();
                    requestLayout();
                }
            });
        }
        // Every frame is handed on for drawing, including the first one and frames whose size
        // changed.
        eglRenderer.onFrame(frame);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Before any frame both frame sizes are 0, and VideoLayoutMeasure then sizes the view from
        // the specs alone.
        Point size = videoLayoutMeasure.measure(widthSpec, heightSpec, rotatedFrameWidth, rotatedFrameHeight);
        setMeasuredDimension(size.x, size.y);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (bottom > top) {
            // Gives the EglRenderer the laid-out view's ratio so it can fit its drawing to it; for
            // example, 1080 wide by 1920 high gives 0.5625. The bottom > top check avoids dividing
            // by a zero height.
            eglRenderer.setLayoutAspectRatio((right - left) / (float) (bottom - top));
        }
    }

    private void updateBufferSize() {
        SurfaceTexture surfaceTexture = getSurfaceTexture();
        // This acts only with the hardware scaler on and a known frame size; for example, a
        // 480x640 rotated frame sets a 480x640 buffer, and the view scales that buffer.
        if (enableHardwareScaler && surfaceTexture != null && rotatedFrameWidth > 0 && rotatedFrameHeight > 0) {
            surfaceTexture.setDefaultBufferSize(rotatedFrameWidth, rotatedFrameHeight);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The buffer size is set before the EGL surface is built on the texture.
        updateBufferSize();
        eglRenderer.createEglSurface(surfaceTexture);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Blocks until the render thread has released the EGL surface, so drawing stops before the
        // view frees the texture.
        final CountDownLatch latch = new CountDownLatch(1);
        eglRenderer.releaseEglSurface(latch::countDown);
        try {
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the method then returns without confirmation that the
            // surface was released.
            Thread.currentThread().interrupt();
        }
        // Returning true lets the view release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
