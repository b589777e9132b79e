package app.model;

import java.io.Serializable;

/**
 * Session response holder
 */

public class SessionResponse implements Serializable {
    /**
     * Every field starts non-null (empty strings, false, 0 and a new User). Getters return
     * non-null until a setter stores null.
     */
    private String userId = "";
    private String username = "";
    /**
     * Stays 0 until setStatusCode is called. This holder sets nothing itself.
     */
    private int statusCode = 0;
    private String accessToken = "";
    private String refreshToken = "";
    private boolean loggedIn = false;
    private User profile = new User();



    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getUsername() {
        return username;
    }

    public String getUserId() {
        return userId;
    }

    public User getProfile() {
        return profile;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }


    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setProfile(User profile) {
        this.profile = profile;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }
}
