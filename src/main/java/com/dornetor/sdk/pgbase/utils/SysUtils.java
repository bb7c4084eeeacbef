package com.dornetor.sdk.pgbase.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class SysUtils {
    private static final String TAG = SysUtils.class.getSimpleName();
    /**
     * Same value as Configuration.SCREENLAYOUT_SIZE_XLARGE; compared against the masked
     * screenLayout.
     */
    private static final int SCREENLAYOUT_SIZE_XLARGE = 4;

    /**
     * Get APP version name
     *
     * @param context
     * @return
     */
    public static String getVersionName(Context context) {
        // Returns "" when this package cannot be found.
        String strVersion = "";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(),
                    0);
            strVersion = info.versionName;
        } catch (NameNotFoundException e) {
        }
        return strVersion;
    }

    public static int getVersionCode(Context context) {
        // -1 means the package info could not be read.
        int code = -1;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(),
                    0);
            code = info.versionCode;
        } catch (NameNotFoundException e) {
        }
        return code;
    }

    /**
     * According to the resolution of the phone from the dp units become px(pixels)
     *
     * @param context
     * @param dpValue
     * @return
     */
    public static int dip2Px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to nearest for non-negative values. For example,
        // 10dp at density 2.625 is 26.25, plus 0.5 is 26.75, giving 26; 11dp gives 28.875 plus
        // 0.5, so 29.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Returns the screen width in pixels.
     *
     * @param context
     * @return the screen width in pixels
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics dm;
        dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    /**
     * Returns the screen height in pixels.
     *
     * @param context
     * @return the screen height in pixels
     */
    public static int getScreenHeight(Context context) {
        DisplayMetrics dm;
        dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /**
     * Returns the screen density in dpi.
     *
     * @param context
     * @return the screen density in dpi.
     */
    public static int getDensity(Context context) {
        DisplayMetrics dm;
        dm = context.getResources().getDisplayMetrics();
        return dm.densityDpi;
    }

    /**
     * Get Android SDK version
     *
     * @return
     */
    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * 取得 AndroidManifest 內的 meta-data
     *
     * @param context
     * @param keyName
     * @return
     */
    public static String getMetaData(Context context, String keyName) {
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            if (bundle != null) {
                // Bundle.getString returns null for entries of other types, so integer or boolean
                // meta-data come back null here.
                return bundle.getString(keyName);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 檢查 AndroidManifest 內的 meta-data 是否存在
     *
     * @param context
     * @param keyName
     * @return
     */
    public static boolean isMetaDataExist(Context context, String keyName) {
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            // A manifest with no meta-data leaves bundle null; the resulting exception is caught
            // and reported as false.
            return bundle.containsKey(keyName);
        } catch (Exception ex) {
            LogUtils.e(TAG, "Read Key: %s", ex, keyName);
        }
        return false;
    }

    /**
     * 取得 AndroidManifast 中 Activity 裡設定的 meta-data
     *
     * @param activity
     * @param keyName
     * @return
     */
    public static String getActivityMetaData(Activity activity, String keyName) {
        try {
            // Uses the activity's runtime class, so that exact class must be declared in the
            // manifest. Otherwise the lookup throws and null is returned.
            ComponentName comp = new ComponentName(activity
                    .getApplicationContext(), activity.getClass());
            ActivityInfo activityInfo = activity.getPackageManager()
                    .getActivityInfo(comp, PackageManager.GET_META_DATA);
            Bundle bundle = activityInfo.metaData;
            if (bundle != null) {
                return bundle.getString(keyName);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 檢測指定套件是否存在
     *
     * @param context
     * @param packageName
     * @return
     */
    public static boolean isPackageExist(Context context, String packageName) {
        try {
            // Any failure, including the package not being installed, counts as absent.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 判斷目前螢幕的尺寸在 xLarge
     *
     * @return 是否螢幕尺寸在 xLarge
     */
    public static boolean isXLargeScreen(Context context) {
        Configuration configuration = context.getResources()
                .getConfiguration();
        return (configuration.screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Get IP address
     *
     * @return
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Returns the first non-loopback address in interface order, which may be IPv4
                    // or IPv6. Null when none exists or interfaces cannot be listed.
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            LogUtils.e(TAG, "", ex);
        }
        return null;
    }

    /**
     * 判斷 APP 有沒有不經過用户同意使用上网權限的允許
     *
     * @param context
     * @return
     */
    public static boolean isPermissionInternetGrant(Context context) {
        int result = context.getPackageManager().checkPermission(
                "android.permission.INTERNET", context.getPackageName());
        return result == PackageManager.PERMISSION_GRANTED ? true : false;
    }

    /**
     * 取得裝置的 android id.
     *
     * @param context
     * @return
     */
    public static String getAndroidId(Context context) {
        String androidId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static String getMccMnc(Context context) {
        String mccMnc = null;
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // MCC followed by MNC as one digit string; not meaningful unless a SIM is ready. Null
            // only if the call throws.
            mccMnc = manager.getSimOperator();
        } catch (Exception ex) {
            LogUtils.e(TAG, "", ex);
        }
        return mccMnc;
    }

    public static int getLayout(Context context) {
        // Same size bucket isXLargeScreen compares; 4 means xlarge.
        return context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public boolean isNetworkVailable(Activity activity){
        ConnectivityManager cManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cManager.getActiveNetworkInfo();
        // Only checks that an active network exists and reports itself available, not that any
        // host is reachable.
        if(info != null && info.isAvailable()){
            return true;
        }
        return false;
    }
}
