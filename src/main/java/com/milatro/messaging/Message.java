/*
 * Holds one message. Its identity, sender and sequence are public fields, and its content is in
 * private fields reached through getters and setters. The server's numeric codes become enums:
 * Type maps a code to a constant, and MsgType turns a constant back into its number. The text
 * carries either plain text or, for the system types, the content as JSON.
 */
package com.milatro.messaging;

import org.json.JSONObject;

/**
 * A message of a conversation, as the server and the local database hold it.
 */
public class Message {
    /** The server's message id. */
    public String id;
    /** The local id (localDbId). */
    public String localId;
    /** The server's conversation id. */
    public String conversationId;
    /** The sender, with its name and avatar. */
    public String sender;
    public String senderName;
    public String senderAvatar;
    /** The time of the last change that the server acknowledged. */
    public long updatedAt;
    /** The sequence number in the conversation. */
    public long sequence;
    /**
     * Set from the server's code through Type.getType, which falls back to TEXT.
     */
    public Type type;
    /** The text; the whole content in JSON for the INFO, CREATE, RENAME and NOTIFICATION types. */
    public String text;
    /** SEND for the current user's own messages, else RECEIVE. */
    public MsgType msgType;
    /** The user whose copy of the message it is. */
    public String owner;
    /** Whether the message is deleted. */
    public boolean deleted;

    /**
     * Unlike the fields above, these are private and are changed only through the setters below. A
     * new message leaves them at zero, null or false until they are set.
     */
    private long createdAt;
    private double latitude;
    private double longitude;
    private String fileUrl;
    private String thumbnailUrl;
    private int duration;
    private float imageRatio;
    private String contact;
    private String fileName;
    private long fileLength;
    private String stickerCategory;
    private String stickerName;
    private State state;
    /**
     * getCustomData returns this object itself, not a copy, so a change to it changes the message.
     */
    private JSONObject customData;

    /**
     * The kinds of message; the server sends each as its position in this list.
     */
    public enum Type {
        /**
         * The order of these constants is the wire format, because getType indexes by position.
         * Inserting a constant before the end shifts every later code.
         */
        TEXT, PHOTO, VIDEO, AUDIO, FILE, LOCATION, CONTACT, STICKER, INFO, CREATE, RENAME, NOTIFICATION;

        /**
         * The type of the server's code; an unknown code is TEXT.
         */
        public static Type getType(int type) {
            // Out-of-range codes fall back to TEXT instead of throwing. For example, 5 gives
            // LOCATION, 11 gives NOTIFICATION, and 12 or -1 gives TEXT.
            return type >= 0 && type < values().length ? values()[type] : TEXT;
        }
    }

    public enum MsgType {
        SEND, RECEIVE;

        /**
         * The value is the ordinal, so SEND is 0 and RECEIVE is 1; reordering the constants
         * changes the value that is stored.
         */
        public int getValue() {
            return ordinal();
        }
    }

    /**
     * In rising order; ChatDatabase.updateMessageState takes DELIVERED as 1 and READ as 2.
     */
    public enum State {
        SENT, DELIVERED, READ
    }

    public String getId() {
        return id;
    }

    public String getConversationId() {
        return conversationId;
    }

    public long getSequence() {
        return sequence;
    }

    public MsgType getMsgType() {
        return msgType;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public float getImageRatio() {
        return imageRatio;
    }

    public void setImageRatio(float imageRatio) {
        this.imageRatio = imageRatio;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public String getStickerCategory() {
        return stickerCategory;
    }

    public void setStickerCategory(String stickerCategory) {
        this.stickerCategory = stickerCategory;
    }

    public String getStickerName() {
        return stickerName;
    }

    public void setStickerName(String stickerName) {
        this.stickerName = stickerName;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    public void setCustomData(JSONObject customData) {
        this.customData = customData;
    }
}
