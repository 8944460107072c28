package unnamed;

import com.milatro.messaging.Message;

/**
 * The case numbers of MessageListResponseHandler's switch, by Message.Type ordinal; 0 for the
 * types it has no case for.
 */
final class MessageTypeSwitchMap {
    static final int[] caseNumbers = new int[Message.Type.values().length];

    static {
        caseNumbers[Message.Type.INFO.ordinal()] = 1;
        caseNumbers[Message.Type.CREATE.ordinal()] = 2;
        caseNumbers[Message.Type.LOCATION.ordinal()] = 3;
        caseNumbers[Message.Type.CONTACT.ordinal()] = 4;
        caseNumbers[Message.Type.PHOTO.ordinal()] = 5;
        caseNumbers[Message.Type.VIDEO.ordinal()] = 6;
        caseNumbers[Message.Type.AUDIO.ordinal()] = 7;
        caseNumbers[Message.Type.FILE.ordinal()] = 8;
        caseNumbers[Message.Type.STICKER.ordinal()] = 9;
        caseNumbers[Message.Type.RENAME.ordinal()] = 10;
        caseNumbers[Message.Type.NOTIFICATION.ordinal()] = 11;
    }
}
