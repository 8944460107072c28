package unnamed;

import com.milatro.MilatroClient;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Handles the received messages of one type. ReconnectState.handleData looks each frame's handler
 * up in handlers by its message type.
 */
public abstract class MessageHandler {
    public static final Map<Short, MessageHandler> handlers = new HashMap<>();

    static {
        handlers.put(MessageType.AUTHEN, new ConnectionManager());
        register(MessageType.PUSH_REGISTER, PushRegistrar::new);
        register(MessageType.PUSH_UNREGISTER, PushRegistrar::new);
    }

    static {
    }

    public abstract void handle(JsonResponse message, MilatroClient client);

    /**
     * Registers a handler that runs the task built for each message on the client's executor.
     */
    static void register(short type, BiFunction<JsonResponse, MilatroClient, Runnable> task) {
        handlers.put(type, new MessageHandler() {
            @Override
            public void handle(JsonResponse message, MilatroClient client) {
                client.executor.execute(task.apply(message, client));
            }
        });
    }
}
