/*
 * Plain stand-in for the legacy Gigya SDK (a remote sign-in and accounts service), so the app's
 * code can run here. It answers from what it is sent. Written from this app's callers.
 */
package com.gigya.socialize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The accounts the stand-in service holds (in memory, for the life of the process), and its
 * answers to the accounts.* methods and to social login. Public only so that GSAPI can reach it.
 */
public final class StandInAccounts {

    static final int OK = 0;
    static final int PENDING_REGISTRATION = 206001;
    static final int INVALID_PARAMETER = 400006;
    static final int MISSING_PARAMETER = 400002;
    static final int UNIQUE_IDENTIFIER_EXISTS = 400003;
    static final int INVALID_LOGIN = 403042;
    static final int NOT_SUPPORTED = 400096;

    private static final class Account {
        final String uid = UUID.randomUUID().toString().replace("-", "");
        String email = "";
        String password;
        String provider = "site";
        JSONObject profile = new JSONObject();
        JSONObject data = new JSONObject();
        boolean registered;
        String regToken;
    }

    private static final Map<String, Account> byEmail = new HashMap<>();
    private static final Map<String, Account> byRegToken = new HashMap<>();
    private static final Map<String, Account> byProvider = new HashMap<>();
    private static final Map<String, JSONObject> providerProfiles = new HashMap<>();
    private static final java.util.Set<String> openRegistrations = new java.util.HashSet<>();
    private static Account session;

    private StandInAccounts() {
    }

    /** The profile the provider hands back on a social login (what its user entered there). */
    public static synchronized void setProviderProfile(String provider, GSObject profile) {
        providerProfiles.put(provider, profile == null ? null : profile.json);
    }

    /** The session token of the signed-in account, or null. */
    public static synchronized String sessionToken() {
        return session == null ? null : "st_" + session.uid;
    }

    /** Answers one accounts.* request. */
    public static synchronized GSResponse answer(String method, GSObject params) {
        JSONObject p = params == null ? new JSONObject() : params.json;
        try {
            switch (method) {
                case "accounts.initRegistration":
                    return initRegistration();
                case "accounts.register":
                    return register(p);
                case "accounts.finalizeRegistration":
                    return finalizeRegistration(p);
                case "accounts.login":
                    return login(p);
                case "accounts.getAccountInfo":
                    return getAccountInfo(p);
                case "accounts.resendVerificationCode":
                    // Answers OK and sends nothing, where the service would send the verification
                    // message again.
                    return new GSResponse(OK, "OK", new GSObject());
                default:
                    return new GSResponse(NOT_SUPPORTED, "The stand-in does not answer " + method, null);
            }
        } catch (JSONException e) {
            return new GSResponse(INVALID_PARAMETER, e.getMessage(), null);
        }
    }

    /** Answers a social login through provider: its account, made on the first login. */
    public static synchronized GSResponse socialLogin(String provider) {
        try {
            // Accounts are keyed by the provider name alone, so every social login through one
            // provider reaches the same account, where the service keeps a separate account for
            // each user at that provider.
            Account account = byProvider.get(provider);
            if (account == null) {
                account = new Account();
                account.provider = provider;
                account.registered = true;
                byProvider.put(provider, account);
            }
            JSONObject profile = providerProfiles.get(provider);
            if (profile != null) {
                account.profile = new JSONObject(profile.toString());
                account.email = profile.optString("email", "");
            }
            session = account;
            return new GSResponse(OK, "OK", accountInfo(account));
        } catch (JSONException e) {
            return new GSResponse(INVALID_PARAMETER, e.getMessage(), null);
        }
    }

    private static GSResponse initRegistration() throws JSONException {
        String token = "rt_" + UUID.randomUUID().toString().replace("-", "");
        openRegistrations.add(token);
        GSObject data = new GSObject();
        data.put("regToken", token);
        return new GSResponse(OK, "OK", data);
    }

    private static GSResponse register(JSONObject p) throws JSONException {
        String token = p.optString("regToken", "");
        if (!openRegistrations.contains(token)) {
            return new GSResponse(INVALID_PARAMETER, "Invalid parameter value: regToken", null);
        }
        String email = p.optString("email", "").trim();
        String password = p.optString("password", "");
        if (email.isEmpty() || password.isEmpty()) {
            return new GSResponse(MISSING_PARAMETER, "Missing required parameter: " + (email.isEmpty() ? "email" : "password"), null);
        }
        if (byEmail.containsKey(email.toLowerCase())) {
            JSONObject error = new JSONObject();
            error.put("errorCode", UNIQUE_IDENTIFIER_EXISTS);
            error.put("message", "email already exists");
            error.put("fieldName", "email");
            JSONObject data = new JSONObject();
            data.put("validationErrors", new JSONArray().put(error));
            return new GSResponse(UNIQUE_IDENTIFIER_EXISTS, "Unique identifier exists", new GSObject(data));
        }
        openRegistrations.remove(token);
        Account account = new Account();
        account.email = email;
        account.password = password;
        JSONObject profile = p.optJSONObject("profile");
        account.profile = profile != null ? new JSONObject(profile.toString()) : new JSONObject();
        account.profile.put("email", email);
        JSONObject data = p.optJSONObject("data");
        if (data != null) account.data = new JSONObject(data.toString());
        account.regToken = token;
        byEmail.put(email.toLowerCase(), account);
        byRegToken.put(token, account);
        GSObject answer = new GSObject();
        answer.put("regToken", token);
        answer.put("UID", account.uid);
        return new GSResponse(PENDING_REGISTRATION, "Account Pending Registration", answer);
    }

    private static GSResponse finalizeRegistration(JSONObject p) throws JSONException {
        Account account = byRegToken.get(p.optString("regToken", ""));
        if (account == null) {
            return new GSResponse(INVALID_PARAMETER, "Invalid parameter value: regToken", null);
        }
        account.registered = true;
        byRegToken.remove(account.regToken);
        account.regToken = null;
        session = account;
        return new GSResponse(OK, "OK", accountInfo(account));
    }

    private static GSResponse login(JSONObject p) throws JSONException {
        Account account = byEmail.get(p.optString("loginID", "").trim().toLowerCase());
        if (account == null || !account.password.equals(p.optString("password", null))) {
            return new GSResponse(INVALID_LOGIN, "Invalid LoginID", null);
        }
        if (!account.registered) {
            GSObject answer = new GSObject();
            answer.put("regToken", account.regToken);
            return new GSResponse(PENDING_REGISTRATION, "Account Pending Registration", answer);
        }
        session = account;
        return new GSResponse(OK, "OK", accountInfo(account));
    }

    private static GSResponse getAccountInfo(JSONObject p) throws JSONException {
        String token = p.optString("regToken", "");
        Account account = token.isEmpty() ? session : byRegToken.get(token);
        if (account == null) {
            return new GSResponse(INVALID_PARAMETER, "Invalid parameter value: regToken", null);
        }
        return new GSResponse(OK, "OK", accountInfo(account));
    }

    private static GSObject accountInfo(Account account) throws JSONException {
        JSONObject info = new JSONObject();
        info.put("UID", account.uid);
        info.put("loginProvider", account.provider);
        info.put("isRegistered", account.registered);
        info.put("profile", new JSONObject(account.profile.toString()));
        info.put("data", new JSONObject(account.data.toString()));
        if (!account.email.isEmpty()) info.put("email", account.email);
        return new GSObject(info);
    }
}
