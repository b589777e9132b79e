/*
 * Holds a user's identity, names, birth date, country, gender and photo links, filled from JSON by
 * fromJson. It first copies UID and the two photo links from the top-level object. It then runs
 * applyFields on that object, and again on a nested profile object when one is present, so values
 * in profile override top-level ones. Missing keys leave the defaults: empty strings, zeros for
 * the birth parts and MALE for gender.
 */
package app.model;

import com.eurisko.corelib.utils.GlobalFunctions;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * User profile model
 */

public class UserProfile implements Serializable {
    /**
     * Fields are package-private, so classes in app.model can read and write them directly.
     */
    String uid = "";
    String nickname = "";
    String fullName = "";
    String userId = "";
    String photoUrl = "";
    Gender gender = Gender.MALE;
    String email = "";
    String firstName = "";
    /**
     * age is kept as text, separate from the three birth date integers, and nothing here derives
     * one from the other.
     */
    String age = "";
    String lastName = "";
    String country = "";
    int birthDay = 0;
    int birthMonth = 0;
    int birthYear = 0;
    String thumbnailUrl = "";

    public enum Gender {
        MALE, FEMALE
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }


    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public void setBirthDay(int birthDay) {
        this.birthDay = birthDay;
    }

    public void setBirthMonth(int birthMonth) {
        this.birthMonth = birthMonth;
    }

    public void setBirthYear(int birthYear) {
        this.birthYear = birthYear;
    }

    public String getAge() {
        return age;
    }

    public int getBirthDay() {
        return birthDay;
    }

    public int getBirthMonth() {
        return birthMonth;
    }

    public int getBirthYear() {
        return birthYear;
    }

    public String getCountry() {
        return country;
    }

    public String getFirstName() {
        return firstName;
    }

    public Gender getGender() {
        return gender;
    }

    public String getUserId() {
        return userId;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFullName() {
        return fullName;
    }

    public String getNickname() {
        return nickname;
    }


    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getUid() {
        return uid;
    }

    public static UserProfile fromJson(JSONObject jsonObject) {
        UserProfile profile = new UserProfile();

        try {
            if (jsonObject.has("UID") && !jsonObject.isNull("UID")) {
                // The same UID value goes into both uid and userId.
                profile.uid = jsonObject.optString("UID" , "");
                profile.userId = jsonObject.optString("UID" , "");
            }

            if (jsonObject.has("photoURL") && !jsonObject.isNull("photoURL")) {
                profile.photoUrl = jsonObject.optString("photoURL" , "");
            }

            if (jsonObject.has("thumbnailURL") && !jsonObject.isNull("thumbnailURL")) {
                profile.thumbnailUrl = jsonObject.optString("thumbnailURL" , "");
            }

            // Order matters: the top-level pass runs first so the nested profile pass can
            // overwrite any field it also holds.
            applyFields(jsonObject, profile);

            if (jsonObject.has("profile") && !jsonObject.isNull("profile")) {
                applyFields(jsonObject.getJSONObject("profile"), profile);
            }
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
        return profile;
    }

    /**
     * Copies each key that is present and not JSON null into profile and leaves the rest as they
     * were, so calling it twice layers the second object over the first.
     */
    private static void applyFields(JSONObject jsonObject, UserProfile profile) {
        if (jsonObject.has("age") && !jsonObject.isNull("age")) {
            profile.age = jsonObject.optString("age" , "");
        }

        if (jsonObject.has("email") && !jsonObject.isNull("email")) {
            profile.email = jsonObject.optString("email" , "");
        }

        if (jsonObject.has("firstName") && !jsonObject.isNull("firstName")) {
            profile.firstName = jsonObject.optString("firstName" , "");
        }

        if (jsonObject.has("lastName") && !jsonObject.isNull("lastName")) {
            profile.lastName = jsonObject.optString("lastName" , "");
        }

        // fullName is rebuilt on every call from whatever first and last names the profile holds
        // by then, not only from this object. With neither set it is a single space; firstName
        // "Ann" alone gives "Ann ".
        profile.fullName = profile.firstName + " " + profile.lastName;

        if (jsonObject.has("nickname") && !jsonObject.isNull("nickname")) {
            profile.nickname = jsonObject.optString("nickname" , "");
        }

        if (jsonObject.has("birthDay") && !jsonObject.isNull("birthDay")) {
            // optInt yields 0 for a value it cannot read as a number, so "abc" ends up the same as
            // a missing key.
            profile.birthDay = jsonObject.optInt("birthDay" , 0);
        }

        if (jsonObject.has("birthMonth") && !jsonObject.isNull("birthMonth")) {
            profile.birthMonth = jsonObject.optInt("birthMonth" , 0);
        }

        if (jsonObject.has("birthYear") && !jsonObject.isNull("birthYear")) {
            profile.birthYear = jsonObject.optInt("birthYear" , 0);
        }

        if (jsonObject.has("country") && !jsonObject.isNull("country")) {
            profile.country = jsonObject.optString("country" , "");
        }

        if (jsonObject.has("gender") && !jsonObject.isNull("gender")) {
            // Only the exact string "f" sets FEMALE. "F", "female" or anything else leaves gender
            // unchanged, and no value sets it back to MALE.
            if (jsonObject.optString("gender" , "").equals("f")) {
                profile.gender = Gender.FEMALE;
            }
        }
    }
}
