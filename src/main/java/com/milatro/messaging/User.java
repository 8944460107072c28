/*
 * Holds a user keyed by a fixed user id. The remaining profile data is filled through setters and
 * may stay null. Role turns the server's role text into ADMIN or MEMBER. The fields from email to
 * userAgent are plain strings kept as given, with no parsing or checks here.
 */
package com.milatro.messaging;

/**
 * A user of the messaging service: the profile the server sends, and the role the user holds in a
 * conversation when it is one of its participants.
 */
public class User {
    private final String userId;
    private String name;
    private String avatarUrl;
    private Role role;
    private String email;
    private String phone;
    private String location;
    private String browser;
    private String platform;
    private String device;
    private String ipAddress;
    private String hostName;
    private String userAgent;

    /**
     * The role of a participant in a conversation, as the server names it.
     */
    public enum Role {
        /**
         * Any role the server names other than admin counts as a plain member.
         */
        ADMIN, MEMBER;

        /**
         * The role named by the server's "role" text; any other text is MEMBER.
         */
        public static Role getRole(String role) {
            // The constant is the receiver of equalsIgnoreCase, so a null role cannot throw.
            // "admin", "Admin" or "ADMIN" give ADMIN, while null, "" or "owner" give MEMBER.
            return "admin".equalsIgnoreCase(role) ? ADMIN : MEMBER;
        }
    }

    /**
     * This is the only constructor, and it does not check userId, so a null id is kept as given
     * and getUserId returns null.
     */
    public User(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getBrowser() {
        return browser;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
