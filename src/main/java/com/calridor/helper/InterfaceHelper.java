/*
 * Lets other code show dialogs, open a link or start an update download on the Android side by
 * posting Messages to the Handler stored by init. Each posting method packs its arguments into a
 * Message, sets the matching mof code in what, and sends it to that Handler. init must therefore
 * run before any of them, or mHandler is still null and obtainMessage throws a
 * NullPointerException. The native clickOKButton and clickCancleButton pass dialog function IDs
 * back out.
 */
package com.calridor.helper;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.syrevo.mof.AlertMessage;
import com.syrevo.mof.MultiThreadDownload;
import com.syrevo.mof.mof;

public class InterfaceHelper {

    /**
     * Shared by every method here and assigned only in init; the last Handler passed to init wins.
     */
    private static Handler mHandler;

    public static void init(Handler handler) {
        mHandler = handler;
    }

    public static native void clickOKButton(int funcID1, int funcID2);

    public static native void clickCancleButton(int funcID1, int funcID2);

    private static void createSingleButtonAlert(String Title, String desc, int isPauseApp, int funcID) {
        System.out.println("++++++++++++++++++++++++createSingleButtonAlert, funcID:" + funcID);
        Message msg = mHandler.obtainMessage();
        // 1: single button alert
        msg.what = mof.SHOW_SINGLE_BUTTON_DIALOG;
        // A single-button alert has no second callback, so its second function ID is always 0.
        AlertMessage am = new AlertMessage(Title, desc, isPauseApp, funcID, 0);
        msg.obj = am;
        msg.sendToTarget();
    }

    private static void createTwoButtonAlert(String Title, String desc, int funcID1, int funcID2) {
        System.out.println("++++++++++++++++++++++++createTwoButtonAlert, func1:" + funcID1 + ", func2:" + funcID2);
        Message msg = mHandler.obtainMessage();
        // 2: two button alert
        msg.what = mof.SHOW_TWO_BUTTON_DIALOG;
        // Two-button alerts never pause the app: the pause flag is fixed at 0.
        AlertMessage am = new AlertMessage(Title, desc, 0, funcID1, funcID2);
        msg.obj = am;
        msg.sendToTarget();
    }

    private static String getLogPath() {
        System.out.println("++++++++++++++++++++++++getLogPath");
        // String concatenation turns the external storage File into its path, and the trailing
        // slash lets forceInstall append a file name directly.
        return "" + Environment.getExternalStorageDirectory() + "/";
    }

    private static void openBrowser(final String link) {
        System.out.println("openBrowser+++++++22+++++++++++++++++link: " + link);
        Message msg = mHandler.obtainMessage();
        // 3: open browser
        msg.what = mof.OPEN_BROWSER;
        msg.obj = link;
        msg.sendToTarget();
    }

    private static void forceInstall(String url) {
        String apkName = "mof_update.apk";
        String savePath = getLogPath();
        System.out.println("forceInstall++++++++++++++++++++++++url: " + url + ", apkName:" + apkName + ", savePath:" + savePath);

        // The APK is written as mof_update.apk under the external storage root, and the download
        // gets the same mHandler.
        MultiThreadDownload download = new MultiThreadDownload(mof.getContext(), url, savePath, apkName, mHandler);
        download.start();
    }

}
