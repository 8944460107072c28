/*
 * Shared by the successive connection threads of a client. handleData reads frames of 2 magic
 * bytes, a 4-byte length, a 2-byte type and length body bytes. It records activity on the
 * connection and calls each frame's handler on the calling thread.
 */
package unnamed;

import com.milatro.MilatroClient;

import java.nio.ByteBuffer;

/**
 * The state that the connection threads of one client hand on to each other: the backoff, whether
 * to reconnect, and the reading of frames.
 */
public final class ReconnectState {
    public final MilatroClient client;
    public int retryDelay = 500;
    public volatile boolean reconnect = true;
    public boolean allServersFailed;

    public ReconnectState(MilatroClient client) {
        this.client = client;
    }

    /**
     * Reads every whole frame in the buffer and hands it to the handler of its type. A partial frame
     * is left for the next read; bytes that do not start with MAGIC are dropped.
     */
    public final void handleData(SocketConnectionThread connection, ByteBuffer buffer) {
        // 8 is the header size (2 + 4 + 2), read big-endian unless the buffer's byte order was
        // changed.
        while (buffer.remaining() >= 8) {
            buffer.mark();
            if (buffer.get() != JsonResponse.MAGIC[0] || buffer.get() != JsonResponse.MAGIC[1]) {
                // Moving to the limit discards everything left, including any later frames in this
                // buffer.
                buffer.position(buffer.limit());
                return;
            }
            int length = buffer.getInt();
            short type = buffer.getShort();
            // For example, with a header announcing 100 bytes and only 40 left, reset returns to
            // the mark before the magic bytes so the whole frame is read on the next call.
            if (buffer.remaining() < length) {
                buffer.reset();
                return;
            }
            JsonResponse message = new JsonResponse(type);
            message.content = new byte[length];
            message.length = length;
            buffer.get(message.content);
            // Every complete frame updates lastActivity, even one of a type with no handler.
            connection.lastActivity = System.currentTimeMillis();
            MessageHandler handler = MessageHandler.handlers.get(type);
            if (handler != null) {
                try {
                    // A handler's exception is printed and the loop goes on to the next frame.
                    handler.handle(message, client);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Stops the reconnecting once the current connection ends.
     */
    public final void release() {
        reconnect = false;
    }
}
