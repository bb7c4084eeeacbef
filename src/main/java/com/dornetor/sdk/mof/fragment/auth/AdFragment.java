/*
 * Shows the ad page in a WebView, covered by a progress overlay until the page finishes loading.
 * The close button runs PlayerTask, the player query that gives the game its player, login token
 * and server. While the task runs, the close button is disabled and progress is shown. On failure
 * the button comes back and a toast shows the code and text; on success the result reaches the
 * hosting DornetorSdkActivity through myAuthFinish. FacebookAuthFragment runs PlayerTask directly
 * when a sign-in reply has no ad page, so both paths end the same way.
 */
package com.dornetor.sdk.mof.fragment.auth;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.dornetor.sdk.mof.Consts;
import com.dornetor.sdk.mof.DornetorSDK;
import com.dornetor.sdk.mof.DornetorSdkActivity;
import com.dornetor.sdk.mof.R;
import com.dornetor.sdk.pgbase.data.PlayerResultVO;
import com.dornetor.sdk.pgbase.utils.ApiException;
import com.dornetor.sdk.pgbase.utils.BaseApiAsyncTask;
import com.dornetor.sdk.pgbase.utils.ConvertUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 廣告頁: the server's ad page (argument "Url"); closing it finishes the sign-in.
 */
public class AdFragment extends Fragment implements View.OnClickListener {
    /**
     * Argument key for the page address; FacebookAuthFragment builds its bundle with the same
     * literal "Url", so the two must stay equal.
     */
    private static final String EXTRA_URL = "Url";

    private WebView mWebView;
    private View mProgressLayout;
    private Button mClose;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dornetor_ad, container, false);

        // The overlay is shown before loading starts and hidden in onPageFinished, so it covers
        // the page while it loads.
        mProgressLayout = view.findViewById(R.id.dornetor_ad_progress_layout);
        mProgressLayout.setVisibility(View.VISIBLE);

        mClose = (Button) view.findViewById(R.id.dornetor_ad_close);
        mClose.setOnClickListener(this);

        mWebView = (WebView) view.findViewById(R.id.dornetor_ad_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressLayout.setVisibility(View.GONE);
            }
        });
        // Arguments must be set before the fragment is shown; without a bundle, getArguments
        // returns null and this line throws NullPointerException.
        mWebView.loadUrl(getArguments().getString(EXTRA_URL));

        return view;
    }

    public void onClick(View view) {
        // getActivity is checked because PlayerTask's constructor reads the activity's application
        // context and would fail on a detached fragment.
        if (view.getId() == R.id.dornetor_ad_close && getActivity() != null) {
            new PlayerTask(this) {
                @Override
                protected void onPreExecute() {
                    // With close disabled, a second tap cannot start a second query while this one
                    // is running.
                    mClose.setEnabled(false);
                    mProgressLayout.setVisibility(View.VISIBLE);
                }

                @Override
                protected void onSuccess() {
                    mProgressLayout.setVisibility(View.GONE);
                    // The overlay is hidden first, then super.onSuccess passes the result to the
                    // activity.
                    super.onSuccess();
                }

                @Override
                protected void onFailure(ApiException e) {
                    // On failure the button is enabled again so the user can retry, and the toast
                    // reads "(code) text".
                    mProgressLayout.setVisibility(View.GONE);
                    mClose.setEnabled(true);
                    Toast.makeText(getContext(), "(" + e.getErrorCode() + ") " + e.getErrorText(), Toast.LENGTH_LONG).show();
                }
            }.execute();
        }
    }

    /**
     * The player query (qplayer) that ends a sign-in: its player and login token go to the game.
     */
    abstract static class PlayerTask extends BaseApiAsyncTask {
        /**
         * Kept so the hosting activity can be reached when the reply arrives; onSuccess checks
         * whether the fragment is still attached.
         */
        private final Fragment mFragment;
        /**
         * Filled by onResponse on the background thread and read by onSuccess, which runs
         * afterwards on the UI thread.
         */
        private String mPlayerId;
        private String mLoginToken;
        /**
         * Fixed values: the internal server id is sent and saved, and the game server id and the
         * name go to the game in the result.
         */
        private final String mInternalServerId = "1";
        private final String mGameServerId = "1";
        private final String mServerName = "1";

        PlayerTask(Fragment fragment) {
            super(fragment.getActivity().getApplicationContext());
            mFragment = fragment;
        }

        @Override
        protected List<Pair<String, String>> getParameters() {
            // toSIG joins its arguments in order, so the order client, internal id, server id,
            // timestamp, key fixes the signature; the key is hashed but not sent as a parameter.
            String timestamp = String.valueOf(System.currentTimeMillis());
            // Read through SDKUtils; FacebookAuthTask stores one with saveInternalID before it
            // starts this task.
            String internalId = SDKUtils.getInternalID(getContext());
            String serverId = mInternalServerId;
            String hashKey = ConvertUtils.doReverse("494745524844484693448690394082843980303628763475");
            String sig = toSIG("pgmobile", internalId, serverId, timestamp, hashKey);

            List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
            parameters.add(Pair.create("client", "pgmobile"));
            parameters.add(Pair.create("timestamp", timestamp));
            parameters.add(Pair.create("internalId", internalId));
            parameters.add(Pair.create("serverId", serverId));
            parameters.add(Pair.create("sig", sig));
            return parameters;
        }

        @Override
        protected String getApiURL() {
            // The full URL is the SDKUtils base followed by qplayer/mof.do, and ApiUtils.post uses
            // it as given.
            return SDKUtils.getApiURL(getContext()) + "qplayer/mof.do";
        }

        @Override
        protected void onResponse(String responseString) throws Exception {
            // The player fields come from the "data" object; a success reply with no data object
            // leaves them null, and they are still saved and sent.
            PlayerResultVO pVo = PlayerResultVO.fromJson_2(responseString);

            if (!pVo.isSuccess()) {
                // Thrown on the background thread, this exception reaches onFailure with the
                // server's code and message unchanged.
                throw new ApiException(pVo.getCode(), pVo.getMessage());
            }

            mPlayerId = pVo.getPlayerId();
            mLoginToken = pVo.getLoginToken();

            // Player, server code and server name are saved only after a successful reply.
            SDKUtils.savePlayerID(getContext(), mPlayerId);
            SDKUtils.saveServerCode(getContext(), mInternalServerId);
            SDKUtils.saveServerName(getContext(), mServerName);
        }

        @Override
        protected void onSuccess() {
            // Result for the game, stored under DornetorSDK's extra keys.
            Intent i = new Intent();
            i.putExtra(DornetorSDK.EXTRA_PLAYERID, mPlayerId);
            i.putExtra(DornetorSDK.EXTRA_LOGIN_TOKEN, mLoginToken);
            i.putExtra(DornetorSDK.EXTRA_SERVERID, mGameServerId);
            i.putExtra(DornetorSDK.EXTRA_SERVER_NAME, mServerName);

            // If the fragment was detached while the request ran, the result is dropped and
            // myAuthFinish is not called.
            if (mFragment.getActivity() != null) {
                ((DornetorSdkActivity) mFragment.getActivity()).myAuthFinish(Consts.State.Success, i);
            }
        }
    }
}
