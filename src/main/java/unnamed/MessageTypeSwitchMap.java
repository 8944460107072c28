package unnamed;

import com.milatro.messaging.Message;

/**
 * The case numbers of MessageListResponseHandler's switch, by Message.Type ordinal; 0 for the
 * types it has no case for.
 */
final class MessageTypeSwitchMap {
    static final int[] $SwitchMap$com$milatro$messaging$Message$Type = new int[Message.Type.values().length];

    static {
        $SwitchMap$com$milatro$messaging$Message$Type[Message.Type.INFO.ordinal()] = 1;
        $SwitchMap$com$milatro$messaging$Message$Type[Message.Type.CREATE.ordinal()] = 2;
        $SwitchMap$com$milatro$messaging$Message$Type[Message.Type.LOCATION.ordinal()] = 3;
        $SwitchMap$com$milatro$messaging$Message$Type[Message.Type.CONTACT.ordinal()] = 4;
        $SwitchMap$com$milatro$messaging$Message$Type[Message.Type.PHOTO.ordinal()] = 5;
        $SwitchMap$com$milatro$messaging$Message$Type[Message.Type.VIDEO.ordinal()] = 6;
        $SwitchMap$com$milatro$messaging$Message$Type[Message.Type.AUDIO.ordinal()] = 7;
        $SwitchMap$com$milatro$messaging$Message$Type[Message.Type.FILE.ordinal()] = 8;
        $SwitchMap$com$milatro$messaging$Message$Type[Message.Type.STICKER.ordinal()] = 9;
        $SwitchMap$com$milatro$messaging$Message$Type[Message.Type.RENAME.ordinal()] = 10;
        $SwitchMap$com$milatro$messaging$Message$Type[Message.Type.NOTIFICATION.ordinal()] = 11;
    }
}
