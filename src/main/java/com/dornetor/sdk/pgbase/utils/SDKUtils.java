package com.dornetor.sdk.pgbase.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.dornetor.sdk.pgbase.crypto.AES;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static accessors over the app's default SharedPreferences, so every PREF_ key shares that file
 * with the host app and must not collide with its keys. Getters return null for a key never saved,
 * except the two internal-ID getters, which return "0". Saving null removes the key. Every save
 * uses commit(), a synchronous disk write on the calling thread, and its result is ignored.
 */
public class SDKUtils {
    private static final String EMAIL_REGEX = "^[\\w-\\+]+(\\.[\\w]+)*@[\\w-]+(\\.[\\w]+)*(\\.[a-z]{2,})$";
    /**
     * ASCII letters and digits only, at least one character, so an empty password fails.
     */
    private static final String PASSWORD_REGEX = "^[a-zA-Z0-9]+$";
    private static final String TAG = SDKUtils.class.getSimpleName();
    private static final String PREF_GSID = "GsId";
    private static final String PREF_GENDER = "Gender";
    private static final String PREF_GENDER_MALE = "Male";
    private static final String PREF_GENDER_FEMALE = "Female";
    private static final String PREF_GAME_CODE = "GameCode";
    private static final String PREF_PLAYERID = "PlayerId";
    private static final String PREF_SERVERCODE2 = "ServerCode2";
    private static final String PREF_SERVERCODE = "ServerCode";
    private static final String PREF_EMAIL = "Email";
    private static final String PREF_SERVERNAME = "ServerName";
    private static final String PREF_PAY_CURRENCY = "PayCurrency";
    private static final String PREF_PAY_RATE = "PayRate";
    private static final String PREF_REFERER = "Referer";
    private static final String PREF_CITY = "City";
    private static final String PREF_DISTRICT = "District";
    private static final String PREF_ADDRESS = "Address";
    private static final String PREF_PHONE_NUMBER = "PhoneNumber2";
    private static final String PREF_FB_APPID = "FacebookAppId";
    private static final String PREF_GOOGLE_INAPP_ID = "GoogleInAppId";
    private static final String PREF_APPID = "AppId";
    private static final String PREF_ITEM_ID = "ItemId";
    private static final String PREF_EXTRA_INFO = "ExtraInfo";
    private static Pattern EmailPattern = Pattern.compile(EMAIL_REGEX,
            Pattern.CASE_INSENSITIVE);
    private static Pattern PasswordPattern = Pattern.compile(PASSWORD_REGEX,
            Pattern.CASE_INSENSITIVE);
    private static final String PREF_INTERNALID = "InternalId";
    private static final String PREF_LASTLOGININTERNALID = "LastLoginInternalId";
    private static final String PREF_GOOGLEPAYMENT_INFO = "GooglePaymentInfo";
    private static final String PREF_LOGIN_TOKEN = "LoginToken";

    public static String getGameCode(Context context) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        final String gameCode = prefs.getString(PREF_GAME_CODE, null);
        return gameCode;
    }

    public static void saveGameCode(Context context, String gameCode) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        prefs.edit().putString(PREF_GAME_CODE, gameCode).commit();
    }

    public static boolean validateEmail(String email) {
        // Pattern.matcher throws NullPointerException on null, so the argument must be non-null.
        final Matcher matcher = EmailPattern.matcher(email);
        return matcher.matches();
    }

    public static boolean validatePassword(String password) {
        // Same as validateEmail: a null password throws rather than returning false.
        final Matcher matcher = PasswordPattern.matcher(password);
        return matcher.matches();
    }

    public static String getPlayerID(Context context) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        final String playerID = prefs.getString(PREF_PLAYERID, null);
        return playerID;
    }

    public static void savePlayerID(Context context, String playerID) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        prefs.edit().putString(PREF_PLAYERID, playerID).commit();
    }

    public static Boolean getGender(Context context) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        final String gender = prefs.getString(PREF_GENDER, null);
        // Tri-state: null when never saved, true only for the stored male marker, false for any
        // other stored value.
        return (gender != null) ? ((PREF_GENDER_MALE.equals(gender)) ? true
                : false) : null;
    }

    public static void saveGender(Context context, boolean male) {
        final String s = (male) ? PREF_GENDER_MALE : PREF_GENDER_FEMALE;
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        prefs.edit().putString(PREF_GENDER, s).commit();
    }

    public static String getInternalID(Context context) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        // "0" is both the default and the stored form for no member. It is written unencrypted, so
        // it is checked before any decoding.
        String encodeInternalID = prefs.getString(PREF_INTERNALID, "0");
        String Key16 = "AES_KEY_16_BYTES";
        String Key32 = "AES_KEY_32_BYTES_PLACEHOLDER_XXX";
        // 解密
        if (!encodeInternalID.equals("0")) {
            try {
                // Reverses saveInternalID: Base64 with flag 0 (DEFAULT), then AES with the same
                // two keys, then UTF-8 text. Keys and flag must stay identical to the save side,
                // or previously stored IDs cannot be read back.
                byte[] TextByte = AES.DecryptAES(Key16.getBytes("UTF-8"),
                        Key32.getBytes("UTF-8"),
                        Base64.decode(encodeInternalID.getBytes("UTF-8"), Base64.DEFAULT));
                encodeInternalID = new String(TextByte, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return encodeInternalID;
    }

    /**
     * internalID must be non-null, since equals is called on it here and in
     * saveLastLoginInternalID. "0" means no member.
     */
    public static void saveInternalID(Context context, String internalID) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        String Key16 = "AES_KEY_16_BYTES";
        String Key32 = "AES_KEY_32_BYTES_PLACEHOLDER_XXX";

        // 存入最後一次登入的會員

        saveLastLoginInternalID(context, internalID);
        // "0" is stored in plain text so getInternalID can recognise it without decrypting.
        if (internalID.equals("0")) {
            prefs.edit().putString(PREF_INTERNALID, internalID).commit();
        } else {
            // 加密

            try {
                // Same keys, charset and Base64 flag as getInternalID. Changing only one side
                // leaves values already on the device undecodable.
                String encryptedInternalID = Base64.encodeToString(
                        AES.EncryptAES(Key16.getBytes("UTF-8"),
                                Key32.getBytes("UTF-8"),
                                internalID.getBytes("UTF-8")), Base64.DEFAULT);
                prefs.edit().putString(PREF_INTERNALID, encryptedInternalID)
                        .commit();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    // 用來存最後登入的會員
    public static String getLastLoginInternalID(Context context) {
        // Same scheme and "0" default as getInternalID, under its own key, so it keeps its value
        // when the current ID is later saved as "0" elsewhere.
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        String encodeInternalID = prefs.getString(PREF_LASTLOGININTERNALID,
                "0");
        String Key16 = "AES_KEY_16_BYTES";
        String Key32 = "AES_KEY_32_BYTES_PLACEHOLDER_XXX";
        // 解密
        if (!encodeInternalID.equals("0")) {
            try {
                byte[] TextByte = AES.DecryptAES(Key16.getBytes("UTF-8"),
                        Key32.getBytes("UTF-8"),
                        Base64.decode(encodeInternalID.getBytes("UTF-8"), Base64.DEFAULT));
                encodeInternalID = new String(TextByte, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return encodeInternalID;
    }

    /**
     * internalID must be non-null; saveInternalID always calls this before writing its own key.
     */
    public static void saveLastLoginInternalID(Context context,
                                               String internalID) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        String Key16 = "AES_KEY_16_BYTES";
        String Key32 = "AES_KEY_32_BYTES_PLACEHOLDER_XXX";
        // Mirrors saveInternalID: "0" plain, anything else AES then Base64 with the same keys and
        // flag.
        if (internalID.equals("0")) {
            prefs.edit().putString(PREF_LASTLOGININTERNALID, internalID)
                    .commit();
        } else {
            // 加密

            try {
                String encryptedInternalID = Base64.encodeToString(
                        AES.EncryptAES(Key16.getBytes("UTF-8"),
                                Key32.getBytes("UTF-8"),
                                internalID.getBytes("UTF-8")), Base64.DEFAULT);
                prefs.edit().putString(PREF_LASTLOGININTERNALID,
                        encryptedInternalID).commit();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 取得目前使用者的遊戲帳號伺服器名稱
     *
     * @param context
     * @return 如果尚未儲存過伺服器名稱則回傳 null
     */
    public static String getServerName(Context context) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        final String serverName = prefs.getString(PREF_SERVERNAME, null);
        return serverName;
    }

    /**
     * 儲存遊戲帳號伺服器名稱
     *
     * @param context
     * @param serverName
     */
    public static void saveServerName(Context context, String serverName) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        prefs.edit().putString(PREF_SERVERNAME, serverName).commit();
    }

    public static String getServerCode2(Context context) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        final String serverCode2 = prefs.getString(PREF_SERVERCODE2, null);
        return serverCode2;
    }

    public static void saveServerCode2(Context context, String serverCode2) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        prefs.edit().putString(PREF_SERVERCODE2, serverCode2).commit();
    }

    public static String getPayCurrency(Context context) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        final String currency = prefs.getString(PREF_PAY_CURRENCY, null);
        return currency;
    }

    public static void savePayCurrency(Context context, String currency) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        prefs.edit().putString(PREF_PAY_CURRENCY, currency).commit();
    }

    public static String getPayRate(Context context) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        final String rate = prefs.getString(PREF_PAY_RATE, null);
        return rate;
    }

    public static void savePayRate(Context context, String rate) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        prefs.edit().putString(PREF_PAY_RATE, rate).commit();
    }

    /**
     * 取得目前使用者的信箱
     *
     * @param context
     * @return 如果尚未儲存過 email 則回傳 null
     */
    public static String getEmail(Context context) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        final String email = prefs.getString(PREF_EMAIL, null);
        return email;
    }

    /**
     * 儲存使用者的信箱
     *
     * @param context
     * @param email
     */
    public static void saveEmail(Context context, String email) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        prefs.edit().putString(PREF_EMAIL, email).commit();
    }

    public static String getServerCode(Context context) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        final String serverCode = prefs.getString(PREF_SERVERCODE, null);
        return serverCode;
    }

    public static void saveServerCode(Context context, String serverCode) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        prefs.edit().putString(PREF_SERVERCODE, serverCode).commit();
    }

    public static String getReferer(Context context) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        final String referer = prefs.getString(PREF_REFERER, null);
        return referer;
    }

    public static void saveReferer(Context context, String referer) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        prefs.edit().putString(PREF_REFERER, referer).commit();
    }

    public static String getCity(Context context) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        final String city = prefs.getString(PREF_CITY, null);
        return city;
    }

    public static String getDistrict(Context context) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        final String district = prefs.getString(PREF_DISTRICT, null);
        return district;
    }

    public static String getAddress(Context context) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        final String address = prefs.getString(PREF_ADDRESS, null);
        return address;
    }

    public static void saveAddress(Context context, String city,
                                   String district, String address) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        // All three fields go into one commit, so they are written together. A null argument
        // removes only that field.
        prefs.edit().putString(PREF_CITY, city).putString(PREF_DISTRICT,
                district).putString(PREF_ADDRESS, address).commit();
    }

    public static String getPhoneNumber(Context context) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        // A saved non-empty number always wins. The SIM fallback below is only returned, never
        // saved.
        String phoneNumber = prefs.getString(PREF_PHONE_NUMBER, null);
        if (TextUtils.isEmpty(phoneNumber)) {
            TelephonyManager manager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // May be null or empty when the SIM does not expose its number; the isEmpty check
            // below covers both.
            phoneNumber = manager.getLine1Number();

            // 將國碼轉為台灣
            if (!TextUtils.isEmpty(phoneNumber)
                    && phoneNumber.startsWith("+886")) {
                // Turns the +886 international form into the local one, e.g. "+886912345678"
                // becomes "0912345678". Other country codes pass through unchanged.
                phoneNumber = '0' + phoneNumber.substring("+886".length());
            }
        }
        return phoneNumber;
    }

    public static void savePhoneNumber(Context context, String phoneNumber) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        prefs.edit().putString(PREF_PHONE_NUMBER, phoneNumber).commit();
    }

    public static String getFacebookAppId(Context context) {
        String appId = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_FB_APPID, null);
        return appId;
    }

    public static void saveFacebookAppId(Context context, String appId) {
        final SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(context);
        pref.edit().putString(PREF_FB_APPID, appId).commit();
    }

    public static String getGoogleInAppId(Context context) {
        String appId = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_GOOGLE_INAPP_ID, null);
        return appId;
    }

    public static void saveGoogleInAppId(Context context, String appId) {
        final SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(context);
        pref.edit().putString(PREF_GOOGLE_INAPP_ID, appId).commit();
    }

    public static String getAppId(Context context) {
        String packageName = PreferenceManager.getDefaultSharedPreferences(
                context).getString(PREF_APPID, null);
        return packageName;
    }

    public static void saveAppId(Context context, String packageName) {
        final SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(context);
        pref.edit().putString(PREF_APPID, packageName).commit();
    }

    public static String getApiURL(Context context) {
        String resourceUrl = SysUtils.getMetaData(context, "dornetor.api.url");
        return resourceUrl;
    }

    /**
     * 取得目前使用者裝置的所有 gmail 帳號列表
     *
     * @param context
     * @return 如果沒有任何帳號則回傳 null
     */
    public static String[] getAccountNames(Context context) {
        final AccountManager manager = AccountManager.get(context);
        // Only Google-type accounts are listed.
        final Account[] accounts = manager.getAccountsByType("com.google");
        final String[] names;
        // A device with no such accounts yields a zero-length array. Null comes back only if the
        // lookup itself returns null.
        if (accounts == null) {
            names = null;
        } else {
            names = new String[accounts.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = accounts[i].name;
            }
        }
        return names;
    }

    /**
     * 透過指定的參數取得可以顯示 GooglePlay App 的 intent。 <br/>
     * 優先使用 market://相關網址，如果無法進行則使用 Play 的網頁相關網址。 <br/>
     * <br/>
     * 注意: 如果因為特殊情況導致無法啟動 Google Play 畫面，因為此方法無法知道要呼叫那一個 Activity
     * ，所以在呼叫 startActivity 時也需要進行防呆保護
     *
     * @param context
     * @param packageName
     * @param source
     * @param medium
     * @return 要顯示 GooglePlay App 的畫面所使用的 intent，如果沒意外不會發生 null
     */
    public static final Intent getGooglePlayIntent(Context context,
                                                   String packageName, String source, String medium) {
        // packageName, source and medium are inserted without encoding, so they must not contain
        // '&', '=', '#' or spaces.
        String param = "?id=" + packageName;
        if (!TextUtils.isEmpty(source) && !TextUtils.isEmpty(medium)) {
            // %3D and %26 are the encoded '=' and '&', so the whole referrer stays a single query
            // value. For example, source "fb" and medium "ad" give
            // "&referrer=utm_source%3Dfb%26utm_medium%3Dad". It is added only when both are
            // non-empty.
            param += "&referrer=utm_source%3D" + source + "%26utm_medium%3D"
                    + medium;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK lets the intent be started from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("market://details" + param));
        // Null means no installed app handles market: links, so the web store URL is built
        // instead. That fallback is not resolved in turn.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri
                    .parse("https://play.google.com/store/apps/details" + param));
        }
        return intent;
    }

    public static String getExtraInfo(Context context) {
        final SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(context);
        String extraInfo = pref.getString(PREF_EXTRA_INFO, null);
        return extraInfo;
    }

    public static void saveExtraInfo(Context context, String extraInfo) {
        final SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(context);
        pref.edit().putString(PREF_EXTRA_INFO, extraInfo).commit();
    }

    public static String getGsId(Context context) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        final String gsID = prefs.getString(PREF_GSID, null);
        return gsID;
    }

    public static void saveGsId(Context context, String gsId) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        prefs.edit().putString(PREF_GSID, gsId).commit();
    }

    public static String getGooglePaymentInfo(Context context) {
        final SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(context);
        String orderId = pref.getString(PREF_GOOGLEPAYMENT_INFO, null);
        return orderId;
    }

    public static void saveGooglePayemtnInfo(Context context, String info) {
        final SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(context);
        pref.edit().putString(PREF_GOOGLEPAYMENT_INFO, info).commit();
    }

    public static String getItemID(Context context) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        final String itemID = prefs.getString(PREF_ITEM_ID, null);
        return itemID;
    }

    public static void saveItemID(Context context, String itemID) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        prefs.edit().putString(PREF_ITEM_ID, itemID).commit();
    }

    public static String getLoginToken(Context context) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        final String loginToken = prefs.getString(PREF_LOGIN_TOKEN, null);
        return loginToken;
    }

    public static void saveLoginToken(Context context, String loginToken) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        prefs.edit().putString(PREF_LOGIN_TOKEN, loginToken).commit();
    }
}
