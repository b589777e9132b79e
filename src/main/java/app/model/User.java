/*
 * Holds a user's profile, location, premium and plus flags, and session tokens, with three static
 * operations over them. fromJson builds a User from a JSON object, mapping keys such as _id,
 * access_token and isVerified onto fields. It also derives hasLocation and hasDateOfBirth from
 * what the JSON lacks. copy returns a new User that carries over the source's values but has its
 * own images list. merge overlays a second User onto an existing one and keeps target strings
 * where the source string is empty. Every String field is initialized to an empty string, which
 * merge relies on to spot absent values.
 */
package app.model;

import com.eurisko.corelib.utils.GlobalFunctions;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class User implements Serializable {

    private String id = "";
    /**
     * Filled from the gigyaID key; copy and merge carry it over like the other strings.
     */
    private String gigyaId = "";
    private String firstName = "";
    private String lastName = "";
    private String dateOfBirth = "";
    private String nationality = "";
    private String username = "";
    private String email = "";
    private String profile = "";
    private String about = "";
    private String gender = "";
    /**
     * Session tokens filled from access_token, refresh_token and socket_token; refreshTokenHeader
     * comes from refresh_token_header and expiresIn from expires_in.
     */
    private String accessToken = "";
    private String refreshToken = "";
    private String socketToken = "";
    private double longitude = 0;
    /**
     * Latitude and longitude stay 0 when fromJson finds no usable location, and merge treats 0 as
     * not set.
     */
    private double latitude = 0;

    private String refreshTokenHeader="";
    private int expiresIn = 0;
    private boolean premium = false;
    private boolean plus = false;
    private boolean social = false;
    private boolean verified = false;
    private boolean pending = false;
    /**
     * hasLocation and hasDateOfBirth start true, and only fromJson clears them when the matching
     * data is absent. A User built with new and the setters reports both as present until a setter
     * changes them.
     */
    private boolean hasLocation = true;
    private boolean hasDateOfBirth = true;
    /**
     * Starts true, but fromJson stores false when the useDefaultLocation value cannot be read as a
     * boolean, because false is the fallback it passes to optBoolean.
     */
    private boolean useDefaultLocation = true;
    /**
     * Package-private and returned directly by getImages, so a caller that changes the returned
     * list changes this User; copy and merge build new lists instead.
     */
    ArrayList<String> images = new ArrayList<>();


    public boolean isVerified() {
        return verified;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getEmail() {
        return email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setSocial(boolean social) {
        this.social = social;
    }

    public void setGigyaId(String gigyaId) {
        this.gigyaId = gigyaId;
    }

    public String getGigyaId() {
        return gigyaId;
    }

    public String getId() {
        return id;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public String getLastName() {
        return lastName;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getNationality() {
        return nationality;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getRefreshTokenHeader() {
        return refreshTokenHeader;
    }

    public String getSocketToken() {
        return socketToken;
    }

    public String getProfile() {
        return profile;
    }

    public String getUsername() {
        return username;
    }

    public boolean isPending() {
        return pending;
    }

    public boolean isPlus() {
        return plus;
    }

    public boolean isPremium() {
        return premium;
    }

    public boolean hasDateOfBirth() {
        return hasDateOfBirth;
    }

    public boolean hasLocation() {
        return hasLocation;
    }

    public boolean isSocial() {
        return social;
    }

    public boolean useDefaultLocation() {
        return useDefaultLocation;
    }

    public void setImages(ArrayList<String> images) {
        this.images = images;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getGender() {
        return gender;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setRefreshTokenHeader(String refreshTokenHeader) {
        this.refreshTokenHeader = refreshTokenHeader;
    }

    public void setSocketToken(String socketToken) {
        this.socketToken = socketToken;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getAbout() {
        return about;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public void setHasDateOfBirth(boolean hasDateOfBirth) {
        this.hasDateOfBirth = hasDateOfBirth;
    }

    public void setHasLocation(boolean hasLocation) {
        this.hasLocation = hasLocation;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setUseDefaultLocation(boolean useDefaultLocation) {
        this.useDefaultLocation = useDefaultLocation;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public void setPlus(boolean plus) {
        this.plus = plus;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * Reads keys in a fixed order inside one try block. Any exception is passed to
     * GlobalFunctions.printException, and the partly filled User is returned, never null. Most
     * keys are read only when present and non-null, so absent keys leave the field defaults.
     */
    public static User fromJson(JSONObject obj) {
        User data = new User();
        try {
            if (obj.has("_id") && !obj.isNull("_id")) {
                data.id = obj.optString("_id", "");
            }

            if (obj.has("gigyaID") && !obj.isNull("gigyaID")) {
                data.gigyaId = obj.optString("gigyaID", "");
            }

            if (obj.has("username") && !obj.isNull("username")) {
                data.username = obj.optString("username", "");
            }

            if (obj.has("email") && !obj.isNull("email")) {
                data.email = obj.optString("email", "");
            }

            if (obj.has("firstName") && !obj.isNull("firstName")) {
                data.firstName = obj.optString("firstName", "");
            }

            if (obj.has("lastName") && !obj.isNull("lastName")) {
                data.lastName = obj.optString("lastName", "");
            }


            // A missing or null dateOfBirth clears hasDateOfBirth; when present, the date is kept
            // as the raw string.
            if (obj.has("dateOfBirth") && !obj.isNull("dateOfBirth")) {
                data.dateOfBirth = obj.optString("dateOfBirth", "");
            }else {
                data.hasDateOfBirth = false;
            }

            if (obj.has("nationality") && !obj.isNull("nationality")) {
                data.nationality = obj.optString("nationality", "");
            }

            if (obj.has("profile") && !obj.isNull("profile")) {
                data.profile = obj.optString("profile", "");
            }

            // Read after profile, so userProfile wins when both keys are present:
            // {"profile":"a","userProfile":"b"} gives profile "b".
            if (obj.has("userProfile") && !obj.isNull("userProfile")) {
                data.profile = obj.optString("userProfile", "");
            }

            // Elements are appended in array order to the list the new User already holds.
            if (obj.has("images") && !obj.isNull("images")) {
                JSONArray images = obj.getJSONArray("images");
                for (int i=0;i<images.length();i++) {
                    data.images.add(images.getString(i));
                }
            }

             // hasLocation is cleared for a missing or null location and for an array with fewer
             // than two entries; [10.5, 20.25] gives latitude 10.5 and longitude 20.25. If
             // location is not an array, getJSONArray throws before either branch runs.
             // hasLocation then stays true, and every key after this one keeps its default.
             if (obj.has("location") && !obj.isNull("location")) {
                 JSONArray location = obj.getJSONArray("location");
                 if (location.length()>1) {
                     data.latitude = location.getDouble(0);
                     data.longitude = location.getDouble(1);
                 }else
                     data.hasLocation = false;
            }else {
                 data.hasLocation = false;
             }

            if (obj.has("about") && !obj.isNull("about")) {
                data.about = obj.optString("about", "");
            }

            if (obj.has("gender") && !obj.isNull("gender")) {
                data.gender = obj.optString("gender", "");
            }

            if (obj.has("access_token") && !obj.isNull("access_token")) {
                data.accessToken = obj.optString("access_token", "");
            }

            if (obj.has("refresh_token") && !obj.isNull("refresh_token")) {
                data.refreshToken = obj.optString("refresh_token", "");
            }

            if (obj.has("socket_token") && !obj.isNull("socket_token")) {
                data.socketToken = obj.optString("socket_token", "");
            }

            // This key has no null check; optInt returns its fallback of 0 for a null value, the
            // same as when the key is absent.
            if (obj.has("expires_in")) {
                data.expiresIn = obj.optInt("expires_in", 0);
            }

            if (obj.has("refresh_token_header") && !obj.isNull("refresh_token_header")) {
                data.refreshTokenHeader = obj.optString("refresh_token_header", "");
            }

            if (obj.has("useDefaultLocation") && !obj.isNull("useDefaultLocation")) {
                data.useDefaultLocation = obj.optBoolean("useDefaultLocation", false);
            }

            if (obj.has("isVerified") && !obj.isNull("isVerified")) {
                data.verified = obj.optBoolean("isVerified", false);
            }

            if (obj.has("premium") && !obj.isNull("premium")) {
                data.premium = obj.optBoolean("premium", false);
            }

            if (obj.has("plus") && !obj.isNull("plus")) {
                data.plus = obj.optBoolean("plus", false);
            }

            // optBoolean without an explicit fallback gives false when the value cannot be read as
            // a boolean.
            if (obj.has("isSocial") && !obj.isNull("isSocial")) {
                data.social = obj.optBoolean("isSocial" );
            }

        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
        return data;
    }


    /**
     * Builds a new User through the setters instead of returning the source. The images list is
     * copied into a fresh ArrayList, so adding to or removing from one User's images leaves the
     * other's unchanged. The strings themselves are shared, which has no effect on either User
     * because String is immutable.
     */
    public static User copy(User data) {
        User user = new User();
        user.setId(data.getId());
        user.setGigyaId(data.getGigyaId());
        user.setFirstName(data.getFirstName());
        user.setLastName(data.getLastName());
        user.setDateOfBirth(data.getDateOfBirth());
        user.setNationality(data.getNationality());
        user.setLatitude(data.getLatitude());
        user.setLongitude(data.getLongitude());
        user.setUsername(data.getUsername());
        user.setProfile(data.getProfile());
        ArrayList<String> images = new ArrayList<>();
        images.addAll(data.getImages());
        user.setImages(images);
        user.setAbout(data.getAbout());
        user.setAccessToken(data.getAccessToken());
        user.setVerified(data.isVerified());
        user.setPremium(data.isPremium());
        user.setPlus(data.isPlus());
        user.setPending(data.isPending());
        user.setHasLocation(data.hasLocation());
        user.setHasDateOfBirth(data.hasDateOfBirth());
        user.setUseDefaultLocation(data.useDefaultLocation());
        user.setRefreshToken(data.getRefreshToken());
        user.setRefreshTokenHeader(data.getRefreshTokenHeader());
        user.setSocketToken(data.getSocketToken());
        user.setExpiresIn(data.getExpiresIn());
        user.setGender(data.getGender());
        user.setSocial(data.social);
        return user;
    }


    /**
     * Overlays source onto target in place. Strings are copied only when the source value is
     * non-empty, so blank source fields never erase target data: a target firstName "A" stays "A"
     * when the source firstName is "". Latitude and longitude follow the same rule with 0 as the
     * blank value, so a source coordinate of exactly 0 leaves the target's coordinate unchanged.
     */
    public static void merge(User target, User source) {

        if (!source.getId().isEmpty())
            target.setId(source.getId());

        if (!source.getGigyaId().isEmpty())
            target.setGigyaId(source.getGigyaId());

        if (!source.getFirstName().isEmpty())
            target.setFirstName(source.getFirstName());

        if (!source.getLastName().isEmpty())
            target.setLastName(source.getLastName());

        if (!source.getDateOfBirth().isEmpty())
            target.setDateOfBirth(source.getDateOfBirth());

        if (!source.getNationality().isEmpty())
            target.setNationality(source.getNationality());

        if (source.getLatitude() != 0)
            target.setLatitude(source.getLatitude());

        if (source.getLongitude() != 0)
            target.setLongitude(source.getLongitude());

        if (!source.getUsername().isEmpty())
            target.setUsername(source.getUsername());

        if (!source.getProfile().isEmpty())
            target.setProfile(source.getProfile());

        // The images list is replaced as a whole by a fresh copy, not merged item by item; an
        // empty source list keeps the target's images.
        if (!source.getImages().isEmpty()) {
            ArrayList<String> images = new ArrayList<>();
            images.addAll(source.getImages());
            target.setImages(images);
        }

        if (!source.getAbout().isEmpty())
            target.setAbout(source.getAbout());

        if (!source.getAccessToken().isEmpty())
            target.setAccessToken(source.getAccessToken());

        if (!source.getRefreshToken().isEmpty())
            target.setRefreshToken(source.getRefreshToken());

        if (!source.getRefreshTokenHeader().isEmpty())
            target.setRefreshTokenHeader(source.getRefreshTokenHeader());

        if (!source.getSocketToken().isEmpty())
            target.setSocketToken(source.getSocketToken());

        // expiresIn and these boolean flags are overwritten unconditionally, since an int or
        // boolean has no empty marker to test. For example, a source with premium false turns a
        // premium target into a non-premium one.
        target.setExpiresIn(source.getExpiresIn());
        target.setVerified(source.isVerified());
        target.setPremium(source.isPremium());
        target.setPlus(source.isPlus());
        target.setPending(source.isPending());
        target.setHasDateOfBirth(source.hasDateOfBirth());
        target.setHasLocation(source.hasLocation());
        target.setUseDefaultLocation(source.useDefaultLocation());

        if (!source.getGender().isEmpty())
            target.setGender(source.getGender());

    }

}
