/*
 * Builds a chat room from JSON: its name, an image flag and a list of users parsed one by one.
 * Each user that has images gets its first image as its profile. Keys that are absent or JSON null
 * leave the defaults: an empty name, false and an empty list.
 */
package app.model;

import com.eurisko.corelib.utils.GlobalFunctions;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat Room model
 */

public class ChatRoom implements Serializable {
    private String roomName = "";
    private ArrayList<User> users = new ArrayList<>();
    private boolean allowImage;

    public String getRoomName() {
        return roomName;
    }

    /**
     * Returns the live list, so changes a caller makes show in the room.
     */
    public ArrayList<User> getUsers() {
        return users;
    }

    public boolean isAllowImage() {
        return allowImage;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public void setUsers(ArrayList<User> users) {
        this.users = users;
    }

    public void setAllowImage(boolean allowImage) {
        this.allowImage = allowImage;
    }

    public static ChatRoom fromJson(JSONObject jsonObject) {
        ChatRoom room = new ChatRoom();
        try {
            if (jsonObject.has("roomName") && !jsonObject.isNull("roomName")) {
                room.roomName = jsonObject.optString("roomName" , "");
            }

            if (jsonObject.has("allowImage") && !jsonObject.isNull("allowImage")) {
                room.allowImage = jsonObject.optBoolean("allowImage" , false);
            }

            // getJSONArray and getJSONObject throw on a value of the wrong type; the catch then
            // keeps only the users added so far.
            if (jsonObject.has("users") && !jsonObject.isNull("users")) {
                JSONArray usersArray = jsonObject.getJSONArray("users");

                for (int i = 0; i < usersArray.length(); ++i) {
                    JSONObject userJson = usersArray.getJSONObject(i);
                    User user = User.fromJson(userJson);
                    // A user with no images keeps whatever profile fromJson gave it.
                    if (user.getImages().size() > 0) {
                        user.setProfile(user.getImages().get(0));
                    }
                    room.users.add(user);
                }
            }
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
        return room;
    }
}
