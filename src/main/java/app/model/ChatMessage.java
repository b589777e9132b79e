/*
 * Holds one chat message as plain string fields plus three display flags, and builds one from a
 * JSON object through fromJson. fromJson copies each of its seven keys only when the key is
 * present and not JSON null, so a missing key leaves its field at the empty string. The three
 * flags are set afterwards through their setters. Every field is a String or a boolean, so the
 * whole message serializes through Serializable.
 */
package app.model;

import com.eurisko.corelib.utils.GlobalFunctions;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Chat Message model
 */

public class ChatMessage implements Serializable {
    /**
     * All string fields start as the empty string rather than null, so getters return "" for
     * anything the JSON lacked.
     */
    private String type = "";
    private String roomName = "";
    private String message = "";
    private String date = "";
    private String messageId = "";
    private String sender = "";
    private String target = "";
    /**
     * mine, read and dateHeader are never read from JSON. fromJson leaves them false, and only the
     * setters change them.
     */
    private boolean mine = false;

    private boolean read = false;
    private boolean dateHeader = false;

    public String getDate() {
        return date;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getRoomName() {
        return roomName;
    }

    public String getSender() {
        return sender;
    }

    public String getTarget() {
        return target;
    }

    public String getType() {
        return type;
    }

    public boolean isDateHeader() {
        return dateHeader;
    }

    public boolean isMine() {
        return mine;
    }

    public boolean isRead() {
        return read;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDateHeader(boolean dateHeader) {
        this.dateHeader = dateHeader;
    }

    public void setMine(boolean mine) {
        this.mine = mine;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * Returns a new message even on failure. A null jsonObject makes the first has call throw, the
     * catch prints it, and an all-empty message comes back. optString turns a non-string value
     * into its text, so a numeric messageID of 42 becomes "42".
     */
    public static ChatMessage fromJson(JSONObject jsonObject) {
        ChatMessage chatMessage = new ChatMessage();

        try {
            if(jsonObject.has("message") && !jsonObject.isNull("message")){
                chatMessage.message = jsonObject.optString("message" , "");
            }

            if(jsonObject.has("date") && !jsonObject.isNull("date")){
                chatMessage.date = jsonObject.optString("date" , "");
            }

            // The JSON key is spelled messageID while the field is messageId.
            if(jsonObject.has("messageID") && !jsonObject.isNull("messageID")){
                chatMessage.messageId = jsonObject.optString("messageID" , "");
            }

            if(jsonObject.has("sender") && !jsonObject.isNull("sender")){
                chatMessage.sender = jsonObject.optString("sender" , "");
            }

            if(jsonObject.has("target") && !jsonObject.isNull("target")){
                chatMessage.target = jsonObject.optString("target" , "");
            }

            if(jsonObject.has("roomName") && !jsonObject.isNull("roomName")){
                chatMessage.roomName = jsonObject.optString("roomName" , "");
            }

            if(jsonObject.has("type") && !jsonObject.isNull("type")){
                chatMessage.type = jsonObject.optString("type" , "");
            }
        } catch (Exception e) {
            // Any exception is only printed; fields read before it keep their values.
            GlobalFunctions.printException(e);
        }
        return chatMessage;
    }
}
