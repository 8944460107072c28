/*
 * Stores chat data in one SQLite file through a single shared helper, whose writable database is
 * opened when the helper is built. It creates four tables: users keyed by user id, participants
 * keyed by the conversation and user pair, and conversations and messages with auto-increment row
 * ids. Conversations and messages are looked up by server id plus owner. Each entity has a reader
 * that maps columns into model objects, and a values builder shared by its insert and update.
 * Adding a column therefore means changing the schema, the builder and the reader together. A
 * message is linked to its conversation through the conversation's local id, which is copied into
 * the message when the message is inserted.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local store of users, conversations, their participants and messages. Conversations and
 * messages are kept per owner, the user whose copy they are; enums are stored by ordinal.
 */
public final class ChatDatabase extends SQLiteOpenHelper {
    /**
     * Created once; later getInstance calls ignore their context argument.
     */
    private static ChatDatabase instance;

    public final SQLiteDatabase database;

    private ChatDatabase(Context context) {
        // Schema version 1; SQLiteOpenHelper calls onCreate the first time the file is opened.
        super(context, "milatro_chat.db", null, 1);
        // Opening the database here runs onCreate on a fresh file before any query method is used,
        // and the same database object then serves every later call.
        database = getWritableDatabase();
    }

    public static synchronized ChatDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new ChatDatabase(context);
        }
        return instance;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // user_id is the primary key, so a second insert with the same id fails.
        db.execSQL("CREATE TABLE users (user_id TEXT PRIMARY KEY, name TEXT, avatar_url TEXT, email TEXT, phone TEXT, location TEXT, browser TEXT, platform TEXT, device TEXT, ip_address TEXT, host_name TEXT, user_agent TEXT)");
        // The composite primary key allows one row per user per conversation; hasParticipant is
        // checked before inserting because of it.
        db.execSQL("CREATE TABLE participants (conversation_id TEXT, user_id TEXT, last_msg_received_seq INTEGER, last_msg_seen_seq INTEGER, role TEXT, PRIMARY KEY (conversation_id, user_id))");
        // id is the row id that updateConversation matches on, while lookups use conv_id and
        // owner. Booleans are stored as 0/1 integers and enums as numbers.
        db.execSQL("CREATE TABLE conversations (id INTEGER PRIMARY KEY AUTOINCREMENT, local_id TEXT, conv_id TEXT, name TEXT, is_distinct INTEGER, is_group INTEGER, update_at INTEGER, created INTEGER, owner TEXT, last_msg_sender TEXT, last_msg_sender_name TEXT, last_msg_sender_avatar TEXT, last_msg TEXT, last_time_new_msg INTEGER, last_msg_type INTEGER, unread INTEGER, creator TEXT, last_msg_state INTEGER, type INTEGER, state INTEGER, last_seq INTEGER, last_msg_id TEXT, last_msg_data TEXT, last_msg_seq_received INTEGER, pin_msg_id TEXT, channel_type INTEGER, ended INTEGER, oa_id TEXT, custom_data TEXT)");
        // conv_local_id links a message to its conversation's local_id; state, type and msg_type
        // hold enum numbers.
        db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, conv_local_id TEXT, msg_id TEXT, local_id TEXT, conv_id TEXT, sender TEXT, sender_name TEXT, sender_avatar TEXT, updated_at INTEGER, seq INTEGER, type INTEGER, text TEXT, msg_type INTEGER, owner TEXT, deleted INTEGER, created_at INTEGER, latitude REAL, longitude REAL, file_url TEXT, thumbnail_url TEXT, duration INTEGER, image_ratio REAL, contact TEXT, file_name TEXT, file_length INTEGER, sticker_category TEXT, sticker_name TEXT, state INTEGER, custom_data TEXT)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }

    // Users

    public final User getUser(String userId) {
        // Every column is selected, and each is read below by name, so column order does not
        // matter.
        Cursor cursor = database.rawQuery("SELECT * FROM users WHERE user_id = ?", new String[]{userId});
        try {
            // An unknown id gives null rather than an empty User.
            if (!cursor.moveToFirst()) {
                return null;
            }
            // The id is taken from the argument, since the query matched it exactly.
            User user = new User(userId);
            user.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            user.setAvatarUrl(cursor.getString(cursor.getColumnIndexOrThrow("avatar_url")));
            user.setEmail(cursor.getString(cursor.getColumnIndexOrThrow("email")));
            user.setPhone(cursor.getString(cursor.getColumnIndexOrThrow("phone")));
            user.setLocation(cursor.getString(cursor.getColumnIndexOrThrow("location")));
            user.setBrowser(cursor.getString(cursor.getColumnIndexOrThrow("browser")));
            user.setPlatform(cursor.getString(cursor.getColumnIndexOrThrow("platform")));
            user.setDevice(cursor.getString(cursor.getColumnIndexOrThrow("device")));
            user.setIpAddress(cursor.getString(cursor.getColumnIndexOrThrow("ip_address")));
            user.setHostName(cursor.getString(cursor.getColumnIndexOrThrow("host_name")));
            user.setUserAgent(cursor.getString(cursor.getColumnIndexOrThrow("user_agent")));
            return user;
        } finally {
            // Closing in finally frees the cursor on both the null return and the normal return.
            cursor.close();
        }
    }

    public final void insertUser(User user) {
        // The key is added to the shared profile columns. If the user id already exists, insert
        // fails by returning -1 rather than by throwing, so an existing user has to go through
        // updateUser.
        ContentValues values = userValues(user);
        values.put("user_id", user.getUserId());
        database.insert("users", null, values);
    }

    public final void updateUser(User user) {
        // Matches on user_id and writes every profile column, nulls included, so fields that are
        // null on the User clear the stored values. An unknown id changes no row.
        database.update("users", userValues(user), "user_id = ?", new String[]{user.getUserId()});
    }

    private static ContentValues userValues(User user) {
        // Holds only profile columns, so updateUser never rewrites the key.
        ContentValues values = new ContentValues();
        values.put("name", user.getName());
        values.put("avatar_url", user.getAvatarUrl());
        values.put("email", user.getEmail());
        values.put("phone", user.getPhone());
        values.put("location", user.getLocation());
        values.put("browser", user.getBrowser());
        values.put("platform", user.getPlatform());
        values.put("device", user.getDevice());
        values.put("ip_address", user.getIpAddress());
        values.put("host_name", user.getHostName());
        values.put("user_agent", user.getUserAgent());
        return values;
    }

    // Participants

    public final boolean hasParticipant(String convId, String userId) {
        // SELECT 1 only tests whether the row exists; moveToFirst is true when a row matched.
        Cursor cursor = database.rawQuery("SELECT 1 FROM participants WHERE conversation_id = ? AND user_id = ?", new String[]{convId, userId});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public final void updateParticipant(String convId, String userId, long receivedSeq, long seenSeq) {
        ContentValues values = new ContentValues();
        values.put("last_msg_received_seq", receivedSeq);
        values.put("last_msg_seen_seq", seenSeq);
        // Changes only the two sequence counters and keeps the role; a pair with no row updates
        // nothing.
        database.update("participants", values, "conversation_id = ? AND user_id = ?", new String[]{convId, userId});
    }

    public final void insertParticipant(String convId, String userId, long receivedSeq, long seenSeq, User.Role role) {
        ContentValues values = new ContentValues();
        values.put("conversation_id", convId);
        values.put("user_id", userId);
        values.put("last_msg_received_seq", receivedSeq);
        values.put("last_msg_seen_seq", seenSeq);
        // The role is stored by its enum name, unlike the ordinals used for the other enums, so
        // role must not be null.
        values.put("role", role.name());
        database.insert("participants", null, values);
    }

    /**
     * Adds the participants {user, role} of a new conversation that are not stored yet.
     */
    public final void saveParticipants(String convId, JSONArray participants) throws JSONException {
        // A null array does nothing.
        if (participants == null) {
            return;
        }
        for (int i = 0; i < participants.length(); i++) {
            // getJSONObject throws JSONException when an element is not an object, which ends the
            // loop after the earlier inserts have already been made.
            JSONObject participant = participants.getJSONObject(i);
            String userId = participant.optString("user");
            // Pairs that already exist are skipped, so their counters and role stay as they are;
            // new pairs start with received and seen sequence 0.
            if (!hasParticipant(convId, userId)) {
                insertParticipant(convId, userId, 0, 0, User.Role.getRole(participant.optString("role")));
            }
        }
    }

    public final void removeParticipants(String convId, String[] userIds) {
        // Runs one delete per id, and ids with no row are ignored; userIds must not be null.
        for (String userId : userIds) {
            database.delete("participants", "conversation_id = ? AND user_id = ?", new String[]{convId, userId});
        }
    }

    // Conversations

    /**
     * The owner's stored conversation with its participants, or null.
     */
    public final Conversation getConversation(String convId, String owner) {
        // Only the first row matching the conversation id and owner is read.
        Cursor cursor = database.rawQuery("SELECT * FROM conversations WHERE conv_id = ? AND owner = ?", new String[]{convId, owner});
        // The object is created before the check; on a miss null is returned and this object is
        // dropped.
        Conversation conversation = new Conversation();
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // rowId is what updateConversation later matches on.
            conversation.rowId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
            conversation.localId = cursor.getString(cursor.getColumnIndexOrThrow("local_id"));
            conversation.convId = convId;
            conversation.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            conversation.isDistinct = cursor.getInt(cursor.getColumnIndexOrThrow("is_distinct")) != 0;
            conversation.isGroup = cursor.getInt(cursor.getColumnIndexOrThrow("is_group")) != 0;
            conversation.updateAt = cursor.getLong(cursor.getColumnIndexOrThrow("update_at"));
            conversation.created = cursor.getLong(cursor.getColumnIndexOrThrow("created"));
            conversation.owner = owner;
            conversation.lastMsgSender = cursor.getString(cursor.getColumnIndexOrThrow("last_msg_sender"));
            conversation.lastMsgSenderName = cursor.getString(cursor.getColumnIndexOrThrow("last_msg_sender_name"));
            conversation.lastMsgSenderAvatar = cursor.getString(cursor.getColumnIndexOrThrow("last_msg_sender_avatar"));
            conversation.lastMsg = cursor.getString(cursor.getColumnIndexOrThrow("last_msg"));
            conversation.lastTimeNewMsg = cursor.getLong(cursor.getColumnIndexOrThrow("last_time_new_msg"));
            // Enum columns hold ordinals that are mapped back through values(). Reordering these
            // enums would map stored numbers to different constants, and a number past the end
            // throws ArrayIndexOutOfBoundsException.
            conversation.lastMsgType = Message.Type.values()[cursor.getInt(cursor.getColumnIndexOrThrow("last_msg_type"))];
            conversation.unread = cursor.getInt(cursor.getColumnIndexOrThrow("unread"));
            conversation.creator = cursor.getString(cursor.getColumnIndexOrThrow("creator"));
            conversation.lastMsgState = Message.State.values()[cursor.getInt(cursor.getColumnIndexOrThrow("last_msg_state"))];
            conversation.type = Conversation.Type.values()[cursor.getInt(cursor.getColumnIndexOrThrow("type"))];
            conversation.state = Conversation.State.values()[cursor.getInt(cursor.getColumnIndexOrThrow("state"))];
            conversation.lastSeq = cursor.getLong(cursor.getColumnIndexOrThrow("last_seq"));
            conversation.lastMsgId = cursor.getString(cursor.getColumnIndexOrThrow("last_msg_id"));
            conversation.lastMsgData = cursor.getString(cursor.getColumnIndexOrThrow("last_msg_data"));
            conversation.lastMsgSeqReceived = cursor.getLong(cursor.getColumnIndexOrThrow("last_msg_seq_received"));
            conversation.pinMsgId = cursor.getString(cursor.getColumnIndexOrThrow("pin_msg_id"));
            conversation.channelType = Conversation.ChannelType.values()[cursor.getInt(cursor.getColumnIndexOrThrow("channel_type"))];
            conversation.ended = cursor.getInt(cursor.getColumnIndexOrThrow("ended")) != 0;
            conversation.oaId = cursor.getString(cursor.getColumnIndexOrThrow("oa_id"));
            conversation.customData = cursor.getString(cursor.getColumnIndexOrThrow("custom_data"));
        } finally {
            cursor.close();
        }
        // Participants are filled from a second query, run after the first cursor is closed.
        List<User> participants = new ArrayList<>();
        // Participants are matched on conversation id only, not on owner. The LEFT JOIN keeps a
        // participant that has no users row; that participant's name and avatar then come back
        // null.
        cursor = database.rawQuery("SELECT p.user_id, u.name, u.avatar_url FROM participants p LEFT JOIN users u ON u.user_id = p.user_id WHERE p.conversation_id = ?", new String[]{convId});
        try {
            while (cursor.moveToNext()) {
                // Columns are read by position in SELECT order: user id, name, avatar.
                User user = new User(cursor.getString(0));
                user.setName(cursor.getString(1));
                user.setAvatarUrl(cursor.getString(2));
                participants.add(user);
            }
        } finally {
            cursor.close();
        }
        conversation.participants = participants;
        return conversation;
    }

    /**
     * Stores a new conversation; its participants are stored apart. Returns the row id.
     */
    public final long insertConversation(Conversation conversation) {
        // insert returns -1 on failure instead of throwing. Participants are not written here and
        // have to be saved separately, for example with saveParticipants.
        return database.insert("conversations", null, conversationValues(conversation));
    }

    /**
     * Rewrites the conversation stored under its row id.
     */
    public final void updateConversation(Conversation conversation) {
        // Matches only on the row id, so the conversation must come from getConversation or carry
        // the id that insertConversation returned.
        database.update("conversations", conversationValues(conversation), "id = ?", new String[]{String.valueOf(conversation.rowId)});
    }

    private static ContentValues conversationValues(Conversation conversation) {
        ContentValues values = new ContentValues();
        // Shared by insert and update. rowId is never written, so id keeps its auto-increment
        // value.
        values.put("local_id", conversation.localId);
        values.put("conv_id", conversation.convId);
        values.put("name", conversation.name);
        // Booleans are put as Boolean values, and getConversation reads them back as integers
        // compared with 0.
        values.put("is_distinct", conversation.isDistinct);
        values.put("is_group", conversation.isGroup);
        values.put("update_at", conversation.updateAt);
        values.put("created", conversation.created);
        values.put("owner", conversation.owner);
        values.put("last_msg_sender", conversation.lastMsgSender);
        values.put("last_msg_sender_name", conversation.lastMsgSenderName);
        values.put("last_msg_sender_avatar", conversation.lastMsgSenderAvatar);
        values.put("last_msg", conversation.lastMsg);
        values.put("last_time_new_msg", conversation.lastTimeNewMsg);
        // Enum fields must not be null here, since ordinal() is called on each of them.
        values.put("last_msg_type", conversation.lastMsgType.ordinal());
        values.put("unread", conversation.unread);
        values.put("creator", conversation.creator);
        values.put("last_msg_state", conversation.lastMsgState.ordinal());
        values.put("type", conversation.type.ordinal());
        values.put("state", conversation.state.ordinal());
        values.put("last_seq", conversation.lastSeq);
        values.put("last_msg_id", conversation.lastMsgId);
        values.put("last_msg_data", conversation.lastMsgData);
        values.put("last_msg_seq_received", conversation.lastMsgSeqReceived);
        values.put("pin_msg_id", conversation.pinMsgId);
        values.put("channel_type", conversation.channelType.ordinal());
        values.put("ended", conversation.ended);
        values.put("oa_id", conversation.oaId);
        values.put("custom_data", conversation.customData);
        return values;
    }

    // Messages

    /**
     * The owner's stored message of the conversation with this local id (byLocalId) or server id,
     * or null.
     */
    public final Message getMessage(String convId, String msgId, String owner, boolean byLocalId) {
        // Only the column name is spliced into the SQL, and it is always one of two fixed names;
        // every value is bound as an argument.
        Cursor cursor = database.rawQuery("SELECT * FROM messages WHERE conv_id = ? AND owner = ? AND " + (byLocalId ? "local_id" : "msg_id") + " = ?", new String[]{convId, owner, msgId});
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Message message = new Message();
            // id comes from the server msg_id column, and localId from the local_id column.
            message.id = cursor.getString(cursor.getColumnIndexOrThrow("msg_id"));
            message.localId = cursor.getString(cursor.getColumnIndexOrThrow("local_id"));
            message.conversationId = convId;
            message.sender = cursor.getString(cursor.getColumnIndexOrThrow("sender"));
            message.senderName = cursor.getString(cursor.getColumnIndexOrThrow("sender_name"));
            message.senderAvatar = cursor.getString(cursor.getColumnIndexOrThrow("sender_avatar"));
            message.updatedAt = cursor.getLong(cursor.getColumnIndexOrThrow("updated_at"));
            message.sequence = cursor.getLong(cursor.getColumnIndexOrThrow("seq"));
            message.type = Message.Type.values()[cursor.getInt(cursor.getColumnIndexOrThrow("type"))];
            message.text = cursor.getString(cursor.getColumnIndexOrThrow("text"));
            message.msgType = Message.MsgType.values()[cursor.getInt(cursor.getColumnIndexOrThrow("msg_type"))];
            message.owner = owner;
            message.deleted = cursor.getInt(cursor.getColumnIndexOrThrow("deleted")) != 0;
            message.setCreatedAt(cursor.getLong(cursor.getColumnIndexOrThrow("created_at")));
            message.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")));
            message.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")));
            message.setFileUrl(cursor.getString(cursor.getColumnIndexOrThrow("file_url")));
            message.setThumbnailUrl(cursor.getString(cursor.getColumnIndexOrThrow("thumbnail_url")));
            message.setDuration(cursor.getInt(cursor.getColumnIndexOrThrow("duration")));
            message.setImageRatio(cursor.getFloat(cursor.getColumnIndexOrThrow("image_ratio")));
            message.setContact(cursor.getString(cursor.getColumnIndexOrThrow("contact")));
            message.setFileName(cursor.getString(cursor.getColumnIndexOrThrow("file_name")));
            message.setFileLength(cursor.getLong(cursor.getColumnIndexOrThrow("file_length")));
            message.setStickerCategory(cursor.getString(cursor.getColumnIndexOrThrow("sticker_category")));
            message.setStickerName(cursor.getString(cursor.getColumnIndexOrThrow("sticker_name")));
            message.setState(Message.State.values()[cursor.getInt(cursor.getColumnIndexOrThrow("state"))]);
            // custom_data holds the JSON object's text; a null column leaves the message's custom
            // data unset.
            String customData = cursor.getString(cursor.getColumnIndexOrThrow("custom_data"));
            if (customData != null) {
                try {
                    message.setCustomData(new JSONObject(customData));
                } catch (JSONException e) {
                    // Custom data that cannot be parsed is logged and skipped, and the message is
                    // still returned.
                    e.printStackTrace();
                }
            }
            return message;
        } finally {
            cursor.close();
        }
    }

    /**
     * Stores a new message under the local id of its stored conversation.
     */
    public final void insertMessage(Message message) {
        // conv_local_id is added to the values only when the owner's conversation is already
        // stored.
        ContentValues values = messageValues(message);
        Cursor cursor = database.rawQuery("SELECT local_id FROM conversations WHERE conv_id = ? AND owner = ?", new String[]{message.conversationId, message.owner});
        try {
            // With no stored conversation the column is left out and stays null.
            if (cursor.moveToFirst()) {
                values.put("conv_local_id", cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        // Each call adds a new row; the table has no unique key besides id.
        database.insert("messages", null, values);
    }

    /**
     * Rewrites the owner's stored message with the message's server id.
     */
    public final void updateMessage(Message message) {
        // conv_local_id is not among the values, so the link made at insert is kept.
        database.update("messages", messageValues(message), "conv_id = ? AND owner = ? AND msg_id = ?", new String[]{message.conversationId, message.owner, message.id});
    }

    /**
     * Raises to state (1 DELIVERED, 2 READ) the owner's messages of msgType in the conversation up
     * to the sequence number seq; a higher state stays.
     */
    public final void updateMessageState(int state, long seq, String convId, String owner, int msgType) {
        // Example: state 2 with seq 10 sets state 2 on the matching rows with seq up to 10 that
        // are in state 0 or 1. Rows above seq 10 and rows already at state 2 are untouched, and
        // the state < ? term makes a repeated call change no rows.
        database.execSQL("UPDATE messages SET state = ? WHERE conv_id = ? AND owner = ? AND msg_type = ? AND seq <= ? AND state < ?",
                new Object[]{state, convId, owner, msgType, seq, state});
    }

    private static ContentValues messageValues(Message message) {
        // Holds every column except id and conv_local_id, so updateMessage keeps both.
        ContentValues values = new ContentValues();
        values.put("msg_id", message.id);
        values.put("local_id", message.localId);
        values.put("conv_id", message.conversationId);
        values.put("sender", message.sender);
        values.put("sender_name", message.senderName);
        values.put("sender_avatar", message.senderAvatar);
        values.put("updated_at", message.updatedAt);
        values.put("seq", message.sequence);
        values.put("type", message.type.ordinal());
        values.put("text", message.text);
        values.put("msg_type", message.msgType.getValue());
        values.put("owner", message.owner);
        values.put("deleted", message.deleted);
        values.put("created_at", message.getCreatedAt());
        values.put("latitude", message.getLatitude());
        values.put("longitude", message.getLongitude());
        values.put("file_url", message.getFileUrl());
        values.put("thumbnail_url", message.getThumbnailUrl());
        values.put("duration", message.getDuration());
        values.put("image_ratio", message.getImageRatio());
        values.put("contact", message.getContact());
        values.put("file_name", message.getFileName());
        values.put("file_length", message.getFileLength());
        values.put("sticker_category", message.getStickerCategory());
        values.put("sticker_name", message.getStickerName());
        // getState() must not be null, since ordinal() is called on it.
        values.put("state", message.getState().ordinal());
        // Custom data is stored as its JSON text, or as null when there is none.
        values.put("custom_data", message.getCustomData() != null ? message.getCustomData().toString() : null);
        return values;
    }
}
