/*
 * A bridge object whose @JavascriptInterface methods can be called by JavaScript in a WebView
 * hosted by a DornetorSdkActivity. processHTML takes page HTML, reads a JSON result wrapped in
 * "###" markers, and shows a confirmation dialog depending on its success flag. doLogin stores an
 * internal ID and runs PlayerTask, which fetches the player and finishes authentication through
 * myAuthFinish. doOpenIdLogin hands navigation to the Facebook or Google login fragments, and the
 * remaining methods show a toast or close the activity. Bridge calls arrive off the UI thread,
 * which is why the dialogs are posted with runOnUiThread.
 */
package com.dornetor.sdk.mof.fragment.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.dornetor.sdk.mof.Consts;
import com.dornetor.sdk.mof.DornetorSdkActivity;
import com.dornetor.sdk.pgbase.data.PlayerResultVO;
import com.dornetor.sdk.pgbase.data.WebResultVO;
import com.dornetor.sdk.pgbase.utils.ApiException;
import com.dornetor.sdk.pgbase.utils.BaseApiAsyncTask;
import com.dornetor.sdk.pgbase.utils.ConvertUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import java.util.ArrayList;
import java.util.List;

public class DornetorLoginJavaScriptInterface {

    /**
     * Delimiter that marks both the start and the end of the embedded JSON in the page HTML.
     */
    private static final String HTML_TAG = "###";
    private static final String TAG = DornetorLoginJavaScriptInterface.class.getSimpleName();
    /**
     * Must be a DornetorSdkActivity, since several methods cast it to that type.
     */
    private Activity mActivity;

    public DornetorLoginJavaScriptInterface(Activity _activity)
    {
        mActivity = _activity;
    }

    /**
     * For html "ab###{json}###cd", start is 2 + 3 = 5, end is the index of the second marker, and
     * the substring between them is parsed. If either marker is missing, nothing happens.
     */
    @JavascriptInterface
    public void processHTML(final String html) {

        try {
            int start = html.indexOf(HTML_TAG);
            if (start != -1) {
                start += HTML_TAG.length();
                int end = html.indexOf(HTML_TAG, start);
                if (end != -1) {
                    final String jsonStr = html.substring(start, end);
                    // A parse failure or any other exception is caught by the enclosing handler,
                    // so no dialog is shown.
                    final WebResultVO vo = WebResultVO.fromJson_2(jsonStr);

                    if (vo.isSuccess()) {
                        // Bridge calls arrive on a WebView worker thread, but dialogs must be
                        // built and shown on the UI thread.
                        mActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The success dialog cannot be dismissed by back or outside touch;
                                // only OK closes it.
                                new AlertDialog.Builder(mActivity)
                                        .setTitle("確認")
                                        .setMessage("返回遊戲")
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {}})
                                        .setCancelable(false)
                                        .create().show();

                            }
                        });
                    } else {
                        mActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Unlike the success dialog, this one is cancelable.
                                new AlertDialog.Builder(mActivity)
                                        .setTitle("確認")
                                        .setMessage("重新再試")
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                          }})
                                        .setCancelable(true)
                                        .create().show();

                            }
                        });
                    }
                }
            }
        } catch (Exception e)
        {
        }
    }

    @JavascriptInterface
    public void showToast(String text)
    {
        // Shows the text as a short toast; PlayerTask.onFailure also uses this method to report
        // errors.
        Toast.makeText(mActivity,text,Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void mWebViewfinish()
    {
        ((DornetorSdkActivity) mActivity).finish();
    }

    @JavascriptInterface
    public void binding()
    {
    }

    /**
     * Saves the ID first because PlayerTask.getParameters reads it back from SDKUtils rather than
     * taking it as an argument.
     */
    @JavascriptInterface
    public void doLogin(String _internalID)
    {
        SDKUtils.saveInternalID(mActivity, _internalID);
        new PlayerTask(mActivity).execute();

    }

    /**
     * Any value other than 0, 1 or 2 matches no case and does nothing.
     */
    @JavascriptInterface
    public void doOpenIdLogin(int _type)
    {
       // 0: Facebook, 1: Google+, 2: Google account
       switch (_type)
       {
           case 0:
               ((DornetorSdkActivity) mActivity).toFacebookLoginFragment();
               break;
           case 1:
               Fragment gplusFragment = new GooglePlusAuthFragment();
               ((DornetorSdkActivity) mActivity).toFragment(gplusFragment);
               break;
           case 2:
               Fragment fragment = new GoogleAuthFragment2();
               ((DornetorSdkActivity) mActivity).toFragment(fragment);
               break;
       }
    }






    /**
     * Performs the same player lookup as the fragment's PlayerTask but has no progress UI, and its
     * result intent carries only PlayerID and LoginToken.
     */
    private class PlayerTask extends BaseApiAsyncTask
    {
        private String mPlayerId, mLoginToken;
        private final String mInternalServerId = "1", mGameServerId = "1", mServerName = "1";

        public PlayerTask(final Context context)
        {
            super(context);
        }

        protected void onPreExecute() {
        }

        @Override
        protected List<Pair<String, String>> getParameters()
        {
            final String timestamp = String.valueOf(System.currentTimeMillis());
            final String internalId = SDKUtils.getInternalID(getContext());
            final String serverId = mInternalServerId;
            // The signature covers client, internal ID, server ID, timestamp and key in that
            // order, using the same timestamp string that is sent below.
            final String sig = toSIG("pgmobile",
                    internalId, serverId ,timestamp,ConvertUtils.doReverse("YOUR_SIGN_KEY"));

            List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
            parameters.add(Pair.create("client", "pgmobile"));
            parameters.add(Pair.create("timestamp", timestamp));
            parameters.add(Pair.create("internalId", internalId));
            parameters.add(Pair.create("serverId", serverId));
            parameters.add(Pair.create("sig", sig));

            return parameters;
        }

        @Override
        protected String getApiURL()
        {
            return new StringBuilder().append(SDKUtils.getApiURL(getContext())).
                    append("qplayer/").append("mof").append(".do").toString();
        }

        @Override
        protected void onResponse(final String responseString) throws Exception
        {
            PlayerResultVO prVo = PlayerResultVO.fromJson_2(responseString);

            if (prVo.isSuccess()) {
                mPlayerId = prVo.getPlayerId();
                mLoginToken = prVo.getLoginToken();
                // The player ID and server details are stored before onSuccess, so they persist
                // even if the activity is gone.
                SDKUtils.savePlayerID(getContext(), mPlayerId);
                SDKUtils.saveServerCode(getContext(), mInternalServerId);
                SDKUtils.saveServerName(getContext(), mServerName);
            } else {
                throw new ApiException(prVo.getCode(), prVo.getMessage());
            }
        }

        @Override
        protected void onSuccess()
        {
            final Intent i = new Intent();
            i.putExtra("PlayerID", mPlayerId);
            i.putExtra("LoginToken", mLoginToken);
            // myAuthFinish is called only when an activity is held.
            if (mActivity != null) {
                ((DornetorSdkActivity) mActivity).myAuthFinish(Consts.State.Success, i);
            }


        }

        @Override
        protected void onFailure(final ApiException apiException)
        {
            // Errors are reported as a "(code) text" toast, since this class has no alert view.
            showToast("(" + apiException.getErrorCode() + ") " + apiException.getErrorText());
        }
    }


}
