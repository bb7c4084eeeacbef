/*
 * Signs the user in with Facebook and then with the server. onCreateView opens a read session for
 * the Facebook app id from SDKUtils, with this fragment as its callback. When the session opens,
 * call starts FacebookAuthTask with the access token. That task posts the token to fauth and saves
 * the internal id it gets back. If the reply has no ad page, it runs AdFragment.PlayerTask at
 * once; otherwise it swaps in an AdFragment that runs the task when closed. Every failure ends in
 * the alert.
 */
package com.dornetor.sdk.mof.fragment.auth;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.dornetor.sdk.mof.Consts;
import com.dornetor.sdk.mof.DornetorSdkActivity;
import com.dornetor.sdk.mof.R;
import com.dornetor.sdk.pgbase.data.GoogleAuthResultVO;
import com.dornetor.sdk.pgbase.utils.ApiException;
import com.dornetor.sdk.pgbase.utils.BaseApiAsyncTask;
import com.dornetor.sdk.pgbase.utils.ConvertUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import java.util.ArrayList;
import java.util.List;

public class FacebookAuthFragment extends Fragment implements Session.StatusCallback {
    /**
     * The progress and alert views; showProgress and showAlert switch between them so that only
     * one is visible.
     */
    private View mProgress;
    private View mAlertLayout;
    private TextView mAlert;

    private Session mSession;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dornetor_facebook_auth, container, false);

        mProgress = view.findViewById(R.id.dornetor_facebook_auth_progress);
        mAlertLayout = view.findViewById(R.id.dornetor_facebook_auth_alert_layout);
        mAlert = (TextView) view.findViewById(R.id.dornetor_facebook_auth_alert);

        // Progress shows from the start, since the Facebook login runs before any server reply.
        showProgress();

        String fbAppId = SDKUtils.getFacebookAppId(getActivity().getApplicationContext());
        mSession = new Session.Builder(getActivity()).setApplicationId(fbAppId).build();
        // The same object is passed to OpenRequest and to setCallback, so call receives this
        // session's state changes.
        mSession.openForRead(new Session.OpenRequest(this).setCallback(this));

        return view;
    }

    @Override
    public void call(Session session, SessionState state, Exception exception) {
        // The callback can arrive after the fragment is detached; then nothing is shown or
        // started.
        if (getActivity() == null) {
            return;
        }

        // An error shows an alert with EC_FACEBOOK_LOGIN, an opened session starts the server
        // sign-in, and any other state does nothing.
        if (exception != null) {
            showAlert("(" + Consts.EC_FACEBOOK_LOGIN + ") Facebook 登入失敗, 請重新再試");
        } else if (session.isOpened()) {
            new FacebookAuthTask(getActivity().getApplicationContext(), session.getAccessToken()).execute();
        }
    }

    private void showAlert(String alert) {
        mAlert.setText(alert);
        mAlertLayout.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.GONE);
    }

    private void showProgress() {
        mAlertLayout.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);
    }

    private class FacebookAuthTask extends BaseApiAsyncTask {
        /**
         * mInternalId and mAdUrl are set by onResponse on the background thread and read
         * afterwards by onSuccess.
         */
        private final String mAccessToken;
        private String mInternalId = null;
        private String mAdUrl = null;

        FacebookAuthTask(Context context, String accessToken) {
            super(context);
            mAccessToken = accessToken;
        }

        @Override
        protected void onPreExecute() {
            // Switches back to the spinner in case an earlier attempt left the alert showing.
            showProgress();
        }

        @Override
        protected List<Pair<String, String>> getParameters() {
            String timestamp = String.valueOf(System.currentTimeMillis());
            String accessToken = mAccessToken;
            // toSIG joins client, access token, timestamp and the reversed key in that order; the
            // key is hashed but not sent.
            String hashKey = ConvertUtils.doReverse("494745524844484693448690394082843980303628763475");
            String sig = toSIG("pgmobile", accessToken, timestamp, hashKey);

            List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
            parameters.add(Pair.create("client", "pgmobile"));
            parameters.add(Pair.create("timestamp", timestamp));
            parameters.add(Pair.create("accessToken", accessToken));
            parameters.add(Pair.create("sig", sig));
            return parameters;
        }

        @Override
        protected String getApiURL() {
            return SDKUtils.getApiURL(getContext()) + "fauth/mof.do";
        }

        @Override
        protected void onResponse(String responseString) throws Exception {
            // The sign-in reply carries internalId and adUrl at the top level, not under "data".
            GoogleAuthResultVO grVo = GoogleAuthResultVO.fromJson(responseString);

            if (!grVo.isSuccess()) {
                throw new ApiException(grVo.getCode(), grVo.getMessage());
            }

            mInternalId = grVo.getInternalId();
            mAdUrl = grVo.getAdUrl();
            // Saved here so that the PlayerTask that follows can read it through
            // SDKUtils.getInternalID.
            SDKUtils.saveInternalID(getContext(), mInternalId);
        }

        @Override
        protected void onSuccess() {
            if (getActivity() != null) {
                // optString gives "" for an absent adUrl, so a missing or empty ad page both go
                // straight to the player query.
                if (TextUtils.isEmpty(mAdUrl)) {
                    // PlayerTask gets this fragment, so its result goes to this fragment's
                    // activity; onPreExecute and onFailure are overridden to use this screen's
                    // spinner and alert instead of AdFragment's views.
                    new AdFragment.PlayerTask(FacebookAuthFragment.this) {
                        @Override
                        protected void onPreExecute() {
                            showProgress();
                        }

                        @Override
                        protected void onSuccess() {
                            // Hides the spinner before super.onSuccess hands the result to the
                            // activity.
                            mProgress.setVisibility(View.GONE);
                            super.onSuccess();
                        }

                        @Override
                        protected void onFailure(ApiException e) {
                            showAlert("(" + e.getErrorCode() + ") " + e.getErrorText());
                        }
                    }.execute();
                } else {
                    Fragment adFragment = new AdFragment();
                    Bundle bundle = new Bundle();
                    // This key must match AdFragment's EXTRA_URL.
                    bundle.putString("Url", mAdUrl);
                    adFragment.setArguments(bundle);
                    ((DornetorSdkActivity) getActivity()).toFragment(adFragment);
                }
            }
        }

        @Override
        protected void onFailure(ApiException e) {
            // Network, client and server errors all end here as an alert of the form "(code)
            // text".
            showAlert("(" + e.getErrorCode() + ") " + e.getErrorText());
        }
    }
}
