/*
 * Stores the app's user settings, one-time flags and login session in a single private
 * SharedPreferences file, one key per value. Each getter falls back to a fixed default when its
 * key is absent, and most setters write with apply(). Every token setter, and setTokenExpiry,
 * writes with commit() instead. saveUser fills the session keys from a User and runs some values
 * through GlobalFunctions.encryptData first; getPurchases decrypts its own value, but the other
 * getters return exactly what was stored. clearSession removes the session keys and keeps the
 * intro, tutorial, language, launch and video flags. One instance is shared through getInstance
 * until clearInstance drops it.
 */
package app.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import app.model.User;

import com.eurisko.corelib.utils.GlobalFunctions;

import org.json.JSONObject;

public class AppPreferences {

    private static final String PREFS_NAME = "MyPreferences";
    /**
     * Shared by both getInstance overloads, so whichever overload runs first creates the object
     * and both return it from then on.
     */
    static AppPreferences instance;
    SharedPreferences prefs;
    /**
     * Set only by the Activity constructor; the Context constructor leaves it null.
     */
    Activity activity;

    private static final String INTRO_SHOWN_KEY = "didShowIntroPref";

    private static final String HUAWEI_SHOWN_KEY = "didShowHuaweiPref";

    private static final String LIKE_TUTORIAL_KEY = "pref_did_show_like_tutorial";
    private static final String DISLIKE_TUTORIAL_KEY = "pref_did_show_dislike_tutorial";
    private static final String SUPER_LIKE_TUTORIAL_KEY = "pref_did_show_super_like_tutorial";

    private static final String GIGYA_USER_KEY = "GigyaUserPref";
    private static final String LANGUAGE_KEY = "LanguagePref";
    private static final String EMAIL_KEY = "EmailPref";
    private static final String PASSWORD_KEY = "PasswordPref";
    private static final String PIN_KEY = "PinPref";
    private static final String USER_ID_KEY = "UserIdPref";
    private static final String GIGYA_ID_KEY = "GigyaIdPref";
    private static final String PROFILE_PIC_KEY = "ProfilePicPref";
    private static final String KEEP_LOGIN_KEY = "KeepLoginPref";
    private static final String LOGGED_IN_KEY = "IsLoggedIn";

    private static final String ACCESS_TOKEN_KEY = "prefAccessToken";
    private static final String REFRESH_TOKEN_KEY = "prefRefreshToken";
    private static final String SOCKET_TOKEN_KEY = "prefSocketToken";
    private static final String REFRESH_TOKEN_HEADER_KEY = "prefRefreshTokenHeader";
    private static final String TOKEN_EXPIRY_KEY = "prefTokenExpiry";
    private static final String VERIFIED_KEY = "prefIsVerified";
    private static final String PREMIUM_KEY = "prefIsPremium";
    private static final String PLUS_KEY = "prefIsPlus";

    private static final String IS_FIRST_KEY = "prefIsFirst";
    private static final String PUSH_NOTIFICATIONS_KEY = "prefPushNotifications";
    private static final String CHAT_BACKUP_KEY = "prefChatBackup";
    private static final String USER_SWIPES_KEY = "prefUserSwipes";
    private static final String HIDE_AGE_KEY = "prefHideAge";
    private static final String HIDE_LOCATION_KEY = "prefHideLocation";
    private static final String SHOW_VIDEO_KEY = "prefShowVideo";
    private static final String PURCHASES_KEY = "prefPurchases";

    private static final String SHOULD_BE_CHECKED_KEY = "shouldBeChecked";
    private static final String VIDEO_PLAYING_KEY = "videoplaying";
    private static final String FROM_FACEBOOK_KEY = "isFromFacebook";

    /**
     * Drops the shared object so that the next getInstance call builds a new one around the
     * context it is given; the stored preferences themselves are untouched.
     */
    public static void clearInstance() {
        instance = null;
    }

    public AppPreferences(Activity activity) {
        this.activity = activity;
        prefs = this.activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Checks the field, then checks it again inside the class lock, so two threads arriving
     * together create only one object; later calls ignore their argument and return the existing
     * one.
     */
    public static AppPreferences getInstance(Activity activity) {
        if (instance == null) {
            synchronized (AppPreferences.class) {
                if (instance == null)
                    instance = new AppPreferences(activity);
            }
        }
        return instance;
    }

    public String getProfilePic(){
        return prefs.getString(PROFILE_PIC_KEY, "");
    }

    /**
     * Reads the stored string, decrypts it and parses it as JSON; an absent key, an empty
     * decrypted result or a parse error all produce an empty JSONObject, and a parse error is
     * logged as well.
     */
    public JSONObject getPurchases() {
        String purchaseData = GlobalFunctions.decryptData(prefs.getString(PURCHASES_KEY, ""));
        if (!purchaseData.isEmpty()) {
            try {
                return new JSONObject(purchaseData);
            } catch (Exception e) {
                GlobalFunctions.printException(e);
            }
        }
        return new JSONObject();
    }

    public String getRefreshToken(){
        return prefs.getString(REFRESH_TOKEN_KEY, "");
    }

    public String getRefreshTokenHeader(){
        return prefs.getString(REFRESH_TOKEN_HEADER_KEY, "");
    }

    public String getSocketToken(){
        return prefs.getString(SOCKET_TOKEN_KEY, "");
    }

    /**
     * Returns 0 when no expiry has been saved, for example after clearSession.
     */
    public int getTokenExpiry(){
        return prefs.getInt(TOKEN_EXPIRY_KEY, 0);
    }

    /**
     * saveUser stores the id already passed through encryptData, and this getter returns that
     * stored form unchanged, so callers must decode it themselves.
     */
    public String getUserId() {
        return prefs.getString(USER_ID_KEY, "");
    }

    public String getUserSwipes() {
        return prefs.getString(USER_SWIPES_KEY, "");
    }

    /**
     * All removals are batched in one editor and written together by apply(); keys outside this
     * list, such as LANGUAGE_KEY, INTRO_SHOWN_KEY, the tutorial flags, IS_FIRST_KEY and
     * SHOW_VIDEO_KEY, survive a logout.
     */
    public void clearSession() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(LOGGED_IN_KEY);
        editor.remove(PUSH_NOTIFICATIONS_KEY);
        editor.remove(HIDE_AGE_KEY);
        editor.remove(HIDE_LOCATION_KEY);
        editor.remove(CHAT_BACKUP_KEY);
        editor.remove(KEEP_LOGIN_KEY);
        editor.remove(GIGYA_USER_KEY);
        // isFromFacebook still reads the stored flag here, because removals queued in the editor
        // take effect only at apply(); the flag saved from user.isSocial() decides whether the
        // email is cleared, and the flag is removed further down.
        if (isFromFacebook()){
            editor.remove(EMAIL_KEY);
        }
        editor.remove(PASSWORD_KEY);
        editor.remove(PIN_KEY);
        editor.remove(PROFILE_PIC_KEY);
        editor.remove(USER_ID_KEY);
        editor.remove(GIGYA_ID_KEY);
        editor.remove(ACCESS_TOKEN_KEY);
        editor.remove(SOCKET_TOKEN_KEY);
        editor.remove(REFRESH_TOKEN_KEY);
        editor.remove(REFRESH_TOKEN_HEADER_KEY);
        editor.remove(VERIFIED_KEY);
        editor.remove(PREMIUM_KEY);
        editor.remove(PLUS_KEY);
        editor.remove(PURCHASES_KEY);
        editor.remove(USER_SWIPES_KEY);
        editor.remove(FROM_FACEBOOK_KEY);
        // apply() updates the in-memory map at once and writes to disk in the background, so reads
        // right after logout already see the keys gone.
        editor.apply();
    }

    public String getAccessToken(){
        return prefs.getString(ACCESS_TOKEN_KEY, "");
    }

    public void setIntroShown(boolean flag) {
        prefs.edit().putBoolean(INTRO_SHOWN_KEY, flag).apply();
    }

    public boolean isHuaweiShown(){
        return prefs.getBoolean(HUAWEI_SHOWN_KEY, false);
    }

    public boolean isIntroShown(){
        return prefs.getBoolean(INTRO_SHOWN_KEY, false);
    }

    public void setVideoPlaying(boolean flag) {
        prefs.edit().putBoolean(VIDEO_PLAYING_KEY, flag).apply();
    }

    public boolean isSuperLikeTutorialShown(){
        return prefs.getBoolean(SUPER_LIKE_TUTORIAL_KEY, false);
    }

    public void setFirstLaunch(boolean flag) {
        prefs.edit().putBoolean(IS_FIRST_KEY, flag).apply();
    }

    public boolean isVideoPlaying(){
        return prefs.getBoolean(VIDEO_PLAYING_KEY,false);
    }

    /**
     * commit() writes to disk synchronously before returning; its boolean result is ignored, so a
     * failed write goes unnoticed.
     */
    public void setRefreshToken(String token){
        prefs.edit().putString(REFRESH_TOKEN_KEY, token).commit();
    }

    public void setRefreshTokenHeader(String token){
        prefs.edit().putString(REFRESH_TOKEN_HEADER_KEY, token).commit();
    }

    public void setSocketToken(String token){
        prefs.edit().putString(SOCKET_TOKEN_KEY, token).commit();
    }

    public boolean isFromFacebook() {
        return prefs.getBoolean(FROM_FACEBOOK_KEY, false);
    }

    public void setUserSwipes(String swipes) {
        prefs.edit().putString(USER_SWIPES_KEY, swipes).apply();
    }

    public void setPushNotifications(boolean flag) {
        prefs.edit().putBoolean(PUSH_NOTIFICATIONS_KEY, flag).apply();
    }

    public boolean isLoggedIn(){
        return prefs.getBoolean(LOGGED_IN_KEY, false);
    }

    public void setVerified(boolean flag) {
        prefs.edit().putBoolean(VERIFIED_KEY, flag).apply();
    }

    public void setKeepLogin(boolean flag) {
        prefs.edit().putBoolean(KEEP_LOGIN_KEY, flag).apply();
    }

    public void setShouldBeChecked(boolean checked) {
        prefs.edit().putBoolean(SHOULD_BE_CHECKED_KEY, checked).apply();
    }

    public boolean isShowVideo(){
        // Defaults to true, so video shows until setShowVideo(false) is stored.
        return prefs.getBoolean(SHOW_VIDEO_KEY, true);
    }

    public boolean isVerified(){
        return prefs.getBoolean(VERIFIED_KEY, false);
    }

    public boolean isKeepLogin(){
        return prefs.getBoolean(KEEP_LOGIN_KEY, false);
    }

    public String getPassword(){
        return prefs.getString(PASSWORD_KEY, "");
    }

    public String getPin(){
        return prefs.getString(PIN_KEY, "");
    }

    public String getGigyaUser() {
        return prefs.getString(GIGYA_USER_KEY, "");
    }

    public String getLanguage(){
        // Falls back to "en"; BaseActivity treats a stored "ar" (case-insensitive) as
        // right-to-left.
        return prefs.getString(LANGUAGE_KEY, "en");
    }

    public void setHuaweiShown(boolean flag) {
        prefs.edit().putBoolean(HUAWEI_SHOWN_KEY, flag).apply();
    }

    public boolean isDislikeTutorialShown(){
        return prefs.getBoolean(DISLIKE_TUTORIAL_KEY, false);
    }

    public void setLikeTutorialShown(boolean flag) {
        prefs.edit().putBoolean(LIKE_TUTORIAL_KEY, flag).apply();
    }

    public void setSuperLikeTutorialShown(boolean flag) {
        prefs.edit().putBoolean(SUPER_LIKE_TUTORIAL_KEY, flag).apply();
    }

    public boolean isLikeTutorialShown(){
        return prefs.getBoolean(LIKE_TUTORIAL_KEY, false);
    }

    public void setLanguage(String lang) {
        prefs.edit().putString(LANGUAGE_KEY, lang).apply();
    }

    public String getEmail(){
        return prefs.getString(EMAIL_KEY, "");
    }

    public void setFromFacebook(boolean fromFacebook) {
        prefs.edit().putBoolean(FROM_FACEBOOK_KEY, fromFacebook).apply();
    }

    public String getGigyaId() {
        return prefs.getString(GIGYA_ID_KEY, "");
    }

    public void setHideLocation(boolean flag) {
        prefs.edit().putBoolean(HIDE_LOCATION_KEY, flag).apply();
    }

    public boolean isFirstLaunch(){
        // Defaults to true until setFirstLaunch stores a value; clearSession does not remove this
        // key.
        return prefs.getBoolean(IS_FIRST_KEY, true);
    }

    public void setUserId(String userId) {
        prefs.edit().putString(USER_ID_KEY, userId).apply();
    }

    public boolean isHideAge(){
        return prefs.getBoolean(HIDE_AGE_KEY, false);
    }

    public boolean isHideLocation(){
        return prefs.getBoolean(HIDE_LOCATION_KEY, false);
    }

    public void setShowVideo(boolean flag) {
        prefs.edit().putBoolean(SHOW_VIDEO_KEY, flag).apply();
    }

    public boolean isPlus(){
        return prefs.getBoolean(PLUS_KEY, false);
    }

    public boolean isPremium(){
        return prefs.getBoolean(PREMIUM_KEY, false);
    }

    public boolean isPushNotifications(){
        // Defaults to true, and after clearSession removes the key it reads true again.
        return prefs.getBoolean(PUSH_NOTIFICATIONS_KEY, true);
    }

    public void setEmail(String email) {
        prefs.edit().putString(EMAIL_KEY, email).apply();
    }

    public void setGigyaId(String gigyaId) {
        prefs.edit().putString(GIGYA_ID_KEY, gigyaId).apply();
    }

    public void setPassword(String password) {
        prefs.edit().putString(PASSWORD_KEY, password).apply();
    }

    public void setPin(String pin) {
        prefs.edit().putString(PIN_KEY, pin).apply();
    }

    public void setGigyaUser(String gigyaUser) {
        prefs.edit().putString(GIGYA_USER_KEY, gigyaUser).apply();
    }

    public void setChatBackup(boolean flag) {
        prefs.edit().putBoolean(CHAT_BACKUP_KEY, flag).apply();
    }

    public void setProfilePic(String profilePic) {
        prefs.edit().putString(PROFILE_PIC_KEY, profilePic).apply();
    }

    /**
     * Encrypts the raw string before storing it; getPurchases reverses this, so the key should
     * only be written through this method.
     */
    public void setPurchases(String purchases) {
        prefs.edit().putString(PURCHASES_KEY, GlobalFunctions.encryptData(purchases)).apply();
    }

    public void setHideAge(boolean flag) {
        prefs.edit().putBoolean(HIDE_AGE_KEY, flag).apply();
    }

    public boolean isChatBackup(){
        return prefs.getBoolean(CHAT_BACKUP_KEY, false);
    }

    public void setLoggedIn(boolean flag){
        prefs.edit().putBoolean(LOGGED_IN_KEY, flag).apply();
    }

    public void setPlus(boolean flag){
        prefs.edit().putBoolean(PLUS_KEY, flag).apply();
    }

    public void setPremium(boolean flag){
        prefs.edit().putBoolean(PREMIUM_KEY, flag).apply();
    }

    /**
     * Used through getInstance(Context), which BaseActivity.attachBaseContext calls before the
     * activity has fully started.
     */
    public AppPreferences(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Same lazy, double-checked creation as the Activity overload, sharing the same static field.
     */
    public static AppPreferences getInstance(Context context) {
        if (instance == null) {
            synchronized (AppPreferences.class) {
                if (instance == null)
                    instance = new AppPreferences(context);
            }
        }
        return instance;
    }

    public void setAccessToken(String token){
        prefs.edit().putString(ACCESS_TOKEN_KEY, token).commit();
    }

    /**
     * Written synchronously like the tokens, so the expiry is on disk together with them.
     */
    public void setTokenExpiry(int expiry){
        prefs.edit().putInt(TOKEN_EXPIRY_KEY, expiry).commit();
    }

    public void setDislikeTutorialShown(boolean flag) {
        prefs.edit().putBoolean(DISLIKE_TUTORIAL_KEY, flag).apply();
    }

    public boolean shouldBeChecked() {
        // Defaults to true until setShouldBeChecked stores false.
        return prefs.getBoolean(SHOULD_BE_CHECKED_KEY, true);
    }

    /**
     * Ids and the four tokens go through encryptData before their setters run; the flags, the
     * profile picture and the expiry are stored as they are. The token and expiry setters commit()
     * one after another, while the rest apply().
     */
    public void saveUser(User user) {
        setUserId(GlobalFunctions.encryptData(user.getId()));
        setGigyaId(GlobalFunctions.encryptData(user.getGigyaId()));
        setVerified(user.isVerified());
        setPremium(user.isPremium());
        setPlus(user.isPlus());
        setProfilePic(user.getProfile());
        setAccessToken(GlobalFunctions.encryptData(user.getAccessToken()));
        setRefreshToken(GlobalFunctions.encryptData(user.getRefreshToken()));
        setSocketToken(GlobalFunctions.encryptData(user.getSocketToken()));
        setRefreshTokenHeader(GlobalFunctions.encryptData(user.getRefreshTokenHeader()));
        // Stores user.isSocial() under FROM_FACEBOOK_KEY, which clearSession later reads to decide
        // whether to clear the email.
        setFromFacebook(user.isSocial());
        setTokenExpiry(user.getExpiresIn());
    }

}
