/*
 * Holds the error flag and message of a server reply. It also holds an HTTP status, which fromJson
 * never reads and callers set afterwards.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Server error response parser
 */

public class ServerMessage implements Serializable {
    private boolean error = false;
    private int status = 0;
    private String message = "";

    public void setError(boolean error) {
        this.error = error;
    }

    public int getStatus() {
        return status;
    }

    public boolean isError() {
        return error;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * There is no catch here, so a null jsonObject throws out to the caller. A missing or null
     * error key leaves error false.
     */
    public static ServerMessage fromJson(JSONObject jsonObject) {
        ServerMessage message = new ServerMessage();

        if (jsonObject.has("message") && !jsonObject.isNull("message")) {
            message.message = jsonObject.optString("message" , "");
        }

        if (jsonObject.has("error") && !jsonObject.isNull("error")) {
            message.error = jsonObject.optBoolean("error" , false);
        }
        return message;
    }


}
