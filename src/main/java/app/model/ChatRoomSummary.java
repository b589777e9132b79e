/*
 * Holds one chat room's list summary (last message text, type and date, room name, unread count,
 * image flag and the other user's profile) as plain fields with getters and setters that store
 * whatever they are given.
 */
package app.model;

import java.io.Serializable;

/**
 * Chat room summary holder
 */

public class ChatRoomSummary implements Serializable {
    /**
     * The strings start empty, not null, so a getter called before its setter returns ""; a setter
     * passed null replaces that.
     */
    private String messageType = "";
    private String roomName = "";
    /**
     * Stays 0 until setUnreadCount is called. This holder sets nothing itself.
     */
    private int unreadCount = 0;
    private String messageDate = "";
    private String message = "";
    private boolean allowImage = false;
    /**
     * Starts as a new User, so getProfile is non-null until setProfile receives null.
     */
    private User profile = new User();



    public String getMessageDate() {
        return messageDate;
    }

    public String getMessage() {
        return message;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public String getRoomName() {
        return roomName;
    }

    public String getMessageType() {
        return messageType;
    }

    public User getProfile() {
        return profile;
    }

    public boolean isAllowImage() {
        return allowImage;
    }


    public void setMessageDate(String messageDate) {
        this.messageDate = messageDate;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public void setProfile(User profile) {
        this.profile = profile;
    }

    public void setAllowImage(boolean allowImage) {
        this.allowImage = allowImage;
    }
}
