/*
 * Stand-in for com.eurisko.corelib (the maker's private library, which cannot be had),
 * written from this app's callers. Only the members the app calls are here.
 */
package com.eurisko.corelib.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.eurisko.corelib.beans.HttpResponseBean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers shared by the app's screens and tasks: HTTP calls, JSON checks, encryption, dates,
 * images and small UI and system helpers.
 */
public final class GlobalFunctions {

    private static final String TAG = "corelib";
    private static final int TIMEOUT_MS = 30000;
    /** Passphrase of the key that protects values the app stores on the device. */
    private static final String STORED_VALUES_KEY = "com.eurisko.corelib.stored-values";
    private static final SecureRandom RANDOM = new SecureRandom();

    private GlobalFunctions() {
    }

    //region HTTP

    /**
     * GET without headers (Google web services).
     *
     * @return the body of the answer (the error body for a status of 400 and up), never null
     */
    public static String Get_Stream(String url) {
        return request(url, "GET", null, null, null).getResponse();
    }

    /**
     * A call without a request body.
     *
     * @param get true for a GET; false for a DELETE (the account deletion)
     */
    public static HttpResponseBean Get_Stream(String url, Map<String, String> headers, boolean get) {
        return request(url, get ? "GET" : "DELETE", headers, null, null);
    }

    /** A call with a JSON object body. @param method POST, PUT or DELETE */
    public static HttpResponseBean Post_Stream(JSONObject body, Map<String, String> headers, String url, String method) {
        return request(url, method, headers, body == null ? "{}" : body.toString(), "application/json; charset=utf-8");
    }

    /** A call with a JSON array body. @param method POST, PUT or DELETE */
    public static HttpResponseBean Post_Stream(JSONArray body, Map<String, String> headers, String url, String method) {
        return request(url, method, headers, body == null ? "[]" : body.toString(), "application/json; charset=utf-8");
    }

    /** A form-encoded POST (application/x-www-form-urlencoded). */
    public static HttpResponseBean Post_StreamX_WWW(Map<String, String> body, Map<String, String> headers, String url) {
        StringBuilder form = new StringBuilder();
        try {
            if (body != null) {
                for (Map.Entry<String, String> entry : body.entrySet()) {
                    if (form.length() > 0)
                        form.append('&');
                    form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                }
            }
        } catch (Exception e) {
            printException(e);
        }
        return request(url, "POST", headers, form.toString(), "application/x-www-form-urlencoded; charset=utf-8");
    }

    private static HttpResponseBean request(String url, String method, Map<String, String> headers,
                                            String body, String contentType) {
        HttpResponseBean bean = new HttpResponseBean(0, "");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    if (header.getKey() != null && header.getValue() != null)
                        connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                // Not in streaming mode: a streamed body makes a 401 answer an exception
                // instead of a status the caller can read.
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            bean.setStatus(status);
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            bean.setResponse(readAll(in));
        } catch (Exception e) {
            printException(e);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return bean;
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        if (in == null)
            return "";
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = in.read(chunk)) != -1)
                buffer.write(chunk, 0, read);
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /** @return true when the device has a connected network */
    @SuppressWarnings("deprecation")
    public static boolean CheckNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
            return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    //endregion

    //region JSON

    /** @return true when the text is a JSON object or a JSON array */
    public static boolean isJSONValid(String text) {
        if (text == null)
            return false;
        try {
            new JSONObject(text);
            return true;
        } catch (Exception e) {
            return isJSONArray(text);
        }
    }

    /** @return true when the text is a JSON array */
    public static boolean isJSONArray(String text) {
        if (text == null)
            return false;
        try {
            new JSONArray(text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    //endregion

    //region Encryption

    /** Encrypts a value the app stores on the device. "" (or null) gives "". */
    public static String encryptData(String plain) {
        return encrypt(plain, STORED_VALUES_KEY);
    }

    /** Decrypts a value made by {@link #encryptData(String)}. "" gives ""; text that does not decrypt gives "". */
    public static String decryptData(String cipherText) {
        return decrypt(cipherText, STORED_VALUES_KEY);
    }

    /** Encrypts a chat body with the room's 8-character key. "" (or null) gives "". */
    public static String encryptData(String plain, String key) {
        return encrypt(plain, key);
    }

    /** Decrypts a chat body made by {@link #encryptData(String, String)} with the same key. */
    public static String decryptData(String cipherText, String key) {
        return decrypt(cipherText, key);
    }

    /**
     * AES-128 in CBC mode with PKCS#5 padding. The key is the first 16 bytes of the SHA-256 of the
     * key text; the output is base64 (no line breaks) of a random 16-byte IV followed by the
     * ciphertext.
     */
    private static String encrypt(String plain, String key) {
        if (plain == null || plain.isEmpty())
            return "";
        try {
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey(key), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            printException(e);
            return "";
        }
    }

    private static String decrypt(String cipherText, String key) {
        if (cipherText == null || cipherText.isEmpty())
            return "";
        try {
            byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);
            if (in.length <= 16)
                return "";
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey(key), new IvParameterSpec(in, 0, 16));
            byte[] plain = cipher.doFinal(in, 16, in.length - 16);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            printException(e);
            return "";
        }
    }

    private static SecretKeySpec aesKey(String key) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }

    /**
     * @param algorithm a MessageDigest name, e.g. "SHA-256"
     * @return the digest of the UTF-8 text in lower-case hex, or "" when it cannot be made
     */
    public static String digest(String algorithm, String text) {
        try {
            byte[] hash = MessageDigest.getInstance(algorithm).digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash)
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            printException(e);
            return "";
        }
    }

    //endregion

    //region Dates

    /*
     * Time zones: a pattern that ends in the quoted 'Z' (the server's
     * yyyy-MM-dd'T'HH:mm:ss.SSS'Z') is read and written in UTC; any other pattern (a birth date
     * shown as dd MMM yyyy, or the date part of the server's form) in the device's zone, the zone of
     * the Calendars the screens build. Patterns use Locale.US, so what is written reads back.
     */

    private static SimpleDateFormat format(String pattern, TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(zone);
        format.setLenient(false);
        return format;
    }

    private static TimeZone zoneOf(String pattern) {
        return pattern.endsWith("'Z'") ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
    }

    /**
     * Parses a date. Text after the pattern is ignored (a server date read with
     * yyyy-MM-dd'T'HH:mm:ss gives the same day).
     *
     * @return the date, or null when the text does not match the pattern
     */
    public static Date convertStringToDate(String date, String pattern) {
        if (date == null || date.isEmpty())
            return null;
        try {
            return format(pattern, zoneOf(pattern)).parse(date);
        } catch (ParseException e) {
            printException(e);
            return null;
        }
    }

    /** Formats a date with the pattern ("" for a null date). */
    public static String formatDate(Date date, String pattern) {
        if (date == null)
            return "";
        return format(pattern, zoneOf(pattern)).format(date);
    }

    /**
     * Rewrites a date text from one pattern to another, field for field (both read in UTC, so
     * "05 Mar 1990" from dd MMM yyyy gives "1990-03-05T00:00:00.000Z").
     *
     * @return the new text, or "" when the text does not match the input pattern
     */
    public static String formatDate(String date, String inPattern, String outPattern) {
        if (date == null || date.isEmpty())
            return "";
        try {
            TimeZone utc = TimeZone.getTimeZone("UTC");
            return format(outPattern, utc).format(format(inPattern, utc).parse(date));
        } catch (ParseException e) {
            printException(e);
            return "";
        }
    }

    /** Formats a date in UTC. */
    public static String formatDateUTC(Date date, String pattern) {
        if (date == null)
            return "";
        return format(pattern, TimeZone.getTimeZone("UTC")).format(date);
    }

    /**
     * Reads a UTC date text and writes it in the device's zone (the time of a chat message).
     *
     * @return the new text, or "" when the text does not match the input pattern
     */
    public static String formatDateUTCDefault(String date, String inPattern, String outPattern) {
        if (date == null || date.isEmpty())
            return "";
        try {
            Date parsed = format(inPattern, TimeZone.getTimeZone("UTC")).parse(date);
            return format(outPattern, TimeZone.getDefault()).format(parsed);
        } catch (ParseException e) {
            printException(e);
            return "";
        }
    }

    /** @return the age in whole years today of someone born on the date (0 for null) */
    public static int getAge(Date birthDate) {
        if (birthDate == null)
            return 0;
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthDate);
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (today.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)))
            age--;
        return age;
    }

    /**
     * @return the number of calendar days (device's zone) from the date to today: 0 for today,
     * 1 for yesterday; -1 for a null date
     */
    public static int getDateDiffDays(Date date) {
        if (date == null)
            return -1;
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        Calendar today = Calendar.getInstance();
        long thenDay = toUtcMidnight(then);
        long todayDay = toUtcMidnight(today);
        return (int) ((todayDay - thenDay) / (24L * 60 * 60 * 1000));
    }

    private static long toUtcMidnight(Calendar local) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        return utc.getTimeInMillis();
    }

    /** @return the whole hours from the first time to the second (milliseconds) */
    public static long getHourDifference(long from, long to) {
        return (to - from) / (60L * 60 * 1000);
    }

    /** @return the whole minutes from the first time to the second (milliseconds) */
    public static long getMinuteDifference(long from, long to) {
        return (to - from) / (60L * 1000);
    }

    //endregion

    //region Images

    /** @return the bitmap as JPEG (quality 90) in base64 without line breaks */
    public static String encodeTobase64(Bitmap image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** @return the image held in the base64 text, or null when it holds none */
    public static Bitmap decodeBase64Image(String input) {
        if (input == null || input.isEmpty())
            return null;
        try {
            byte[] bytes = Base64.decode(input, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            printException(e);
            return null;
        }
    }

    /**
     * Decodes an image file, sampled down by powers of two while both sides stay at least the
     * asked size.
     *
     * @return the bitmap, or null when the file is not an image
     */
    public static Bitmap decodeFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        if (options.outWidth > 0 && options.outHeight > 0) {
            while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight)
                sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Opens the gallery to pick an image; the result comes back with the request code. */
    public static void getPhoto(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the camera to take a picture into a new file in the app's cache.
     * The file is handed out through a FileProvider when the manifest declares one for
     * "&lt;package&gt;.fileprovider", otherwise as a file Uri.
     *
     * @return the Uri the picture is written to, or null when no file could be made
     */
    public static Uri takePhoto(Activity activity, int requestCode) {
        try {
            File dir = new File(activity.getCacheDir(), "photos");
            if (!dir.exists() && !dir.mkdirs())
                return null;
            File file = File.createTempFile("photo_", ".jpg", dir);
            Uri uri;
            String authority = activity.getPackageName() + ".fileprovider";
            if (activity.getPackageManager().resolveContentProvider(authority, 0) != null)
                uri = FileProvider.getUriForFile(activity, authority, file);
            else
                uri = Uri.fromFile(file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivityForResult(intent, requestCode);
            return uri;
        } catch (Exception e) {
            printException(e);
            return null;
        }
    }

    //endregion

    //region Location and device

    /** @return the great-circle distance between two points, in kilometres */
    public static double haversineDistanceBetween(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** @return true when location is on (the GPS or the network provider is enabled) */
    public static boolean checkGpsEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null)
            return false;
        try {
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            printException(e);
            return false;
        }
    }

    /** @return an identity of this device made from its build properties (the same on every call) */
    public static String getUniquePhoneIdentity() {
        String board = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE + Build.MANUFACTURER
                + Build.MODEL + Build.PRODUCT;
        String fingerprint = String.valueOf(Build.FINGERPRINT) + Build.ID;
        return new UUID(board.hashCode(), fingerprint.hashCode()).toString();
    }

    /** @return the app's version name, or "" when it has none */
    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            printException(e);
            return "";
        }
    }

    /** @return true when none of the app's processes is in the foreground */
    public static boolean isAppIsInBackground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null)
            return false;
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null)
            return false;
        String packageName = context.getPackageName();
        boolean found = false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            boolean ours = packageName.equals(process.processName)
                    || (process.pkgList != null && Arrays.asList(process.pkgList).contains(packageName));
            if (!ours)
                continue;
            found = true;
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                return false;
        }
        return found;
    }

    /** @return true when the screen is off or the keyguard is locked */
    public static boolean isLockScreen(Context context) {
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean locked = keyguard != null && keyguard.isKeyguardLocked();
        boolean screenOff = power != null && !power.isInteractive();
        return locked || screenOff;
    }

    /**
     * Applies the language to the app's resources and returns the context wrapped with it
     * (right to left for Arabic). An empty language leaves the context as it is.
     */
    @SuppressWarnings("deprecation")
    public static Context changeLanguage(Context context, String language) {
        if (context == null || language == null || language.isEmpty())
            return context;
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        Context application = context.getApplicationContext();
        if (application != null) {
            Configuration appConfiguration = new Configuration(application.getResources().getConfiguration());
            appConfiguration.setLocale(locale);
            appConfiguration.setLayoutDirection(locale);
            application.getResources().updateConfiguration(appConfiguration, application.getResources().getDisplayMetrics());
        }
        return context.createConfigurationContext(configuration);
    }

    //endregion

    //region Screens

    /** @return the size in pixels of the given density-independent pixels */
    public static int dip2pix(float dip, Context context) {
        return Math.round(dip * context.getResources().getDisplayMetrics().density);
    }

    /** @return the screen's width in pixels */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a message with two buttons; the runnable of the button pressed runs (either may be null).
     */
    public static void showDialog(Context context, String message, String positive, String negative,
                                  final Runnable onPositive, final Runnable onNegative) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (onPositive != null)
                            onPositive.run();
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (onNegative != null)
                            onNegative.run();
                    }
                })
                .show();
    }

    /** Opens the system's share sheet with the text. */
    public static void showShareDialog(Context context, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(send, null);
        if (!(context instanceof Activity))
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Opens the URL. A market:// link with no store app to take it opens the store's web page.
     */
    public static void openURLinBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (url.startsWith("market://")) {
                intent.setData(Uri.parse("https://play.google.com/store/apps/" + url.substring("market://".length())));
                context.startActivity(intent);
            } else {
                printException(e);
            }
        }
    }

    /** Opens the app's page in the system settings (permissions). */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Opens the system's location settings. */
    public static void openLocationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Sets the font from the assets (e.g. "fonts/x.ttf") on the view, or on every text view inside
     * it. A font that cannot be loaded leaves the views as they are.
     */
    public static void SetupTextView(View view, Context context, String fontPath) {
        Typeface typeface;
        try {
            typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
        } catch (Exception e) {
            printException(e);
            return;
        }
        applyTypeface(view, typeface);
    }

    private static void applyTypeface(View view, Typeface typeface) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                applyTypeface(group.getChildAt(i), typeface);
        }
    }

    /** Shows the text with every occurrence of the part in the colour. */
    public static void setTextViewSpanColor(TextView textView, String text, String part, int color) {
        SpannableString spannable = new SpannableString(text);
        if (part != null && !part.isEmpty()) {
            int start = text.indexOf(part);
            while (start >= 0) {
                spannable.setSpan(new ForegroundColorSpan(color), start, start + part.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = text.indexOf(part, start + part.length());
            }
        }
        textView.setText(spannable);
    }

    /** Focuses the field, puts the cursor at its end and shows the keyboard. */
    public static void HighlightEditText(Activity activity, EditText editText) {
        editText.requestFocus();
        editText.setSelection(editText.getText() == null ? 0 : editText.getText().length());
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null)
            manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Hides the soft keyboard. */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager == null)
            return;
        View view = activity.getCurrentFocus();
        if (view == null)
            view = activity.getWindow().getDecorView();
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Lets go of the drawables of a screen that is being destroyed: their callbacks to the views
     * are cleared, in the view and every view inside it.
     */
    public static void unbindDrawables(View view, Context context) {
        if (view == null)
            return;
        Drawable background = view.getBackground();
        if (background != null)
            background.setCallback(null);
        if (view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            if (drawable != null)
                drawable.setCallback(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                unbindDrawables(group.getChildAt(i), context);
        }
    }

    //endregion

    //region Text

    /** @return true when the text is an e-mail address */
    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** @return the text with its first character in upper case ("en" gives "En") */
    public static String setUpperCaseFirstChar(String text) {
        if (text == null || text.isEmpty())
            return text;
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /** @return the text repeated the given number of times */
    public static String generateString(String text, int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++)
            builder.append(text);
        return builder.toString();
    }

    /** @return the symbol repeated the given number of times */
    public static String generateSymbolString(String symbol, int count) {
        return generateString(symbol, count);
    }

    /** Logs the exception with its stack trace. */
    public static void printException(Throwable throwable) {
        if (throwable != null)
            Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    //endregion
}
