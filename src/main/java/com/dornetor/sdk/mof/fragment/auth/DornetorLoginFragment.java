/*
 * A login screen that collects an email and password, checks them locally, then signs in through
 * two chained requests. LoginTask posts the credentials to the auth endpoint and stores the
 * returned internal ID and the email. It then either opens an AdFragment with the returned ad URL,
 * or starts PlayerTask. PlayerTask reads that stored internal ID back to fetch a player ID and
 * login token, which it hands to DornetorSdkActivity.myAuthFinish. Both tasks share the same
 * progress and alert views. The sign-up, Facebook and Google buttons only hand navigation over to
 * the host activity, which must be a DornetorSdkActivity for the casts to succeed.
 */
package com.dornetor.sdk.mof.fragment.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dornetor.sdk.mof.Consts;
import com.dornetor.sdk.mof.DornetorSdkActivity;
import com.dornetor.sdk.mof.R;
import com.dornetor.sdk.pgbase.data.PlayerResultVO;
import com.dornetor.sdk.pgbase.data.DornetorLoginResultVO;
import com.dornetor.sdk.pgbase.utils.ApiException;
import com.dornetor.sdk.pgbase.utils.BaseApiAsyncTask;
import com.dornetor.sdk.pgbase.utils.ConvertUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import java.util.ArrayList;
import java.util.List;

public class DornetorLoginFragment extends Fragment implements View.OnClickListener {
    /**
     * View references are assigned in onCreateView; login(), the show/hide helpers and both tasks'
     * callbacks assume it has already run.
     */
    private AutoCompleteTextView mAccount;
    private EditText mPassword;
    private TextView mAlert;
    private Button mLogin = null;
    private ImageButton mFacebookLogin = null, mGoogleLogin = null;
    private View mProgress = null;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup containerView,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.dornetor_dornetor_login, containerView, false);

        mAccount = (AutoCompleteTextView) view.findViewById(R.id.dornetor_login_account);
        // Prefills the stored email, which LoginTask.onResponse saves after every successful
        // login; with none stored, the account field takes focus instead.
        String account = SDKUtils.getEmail(getActivity());
        if (TextUtils.isEmpty(account)) {
            mAccount.requestFocus();
        } else {
            mAccount.setText(account);
        }

        mPassword = (EditText) view.findViewById(R.id.dornetor_login_password);
        // The keyboard's Send action runs the same validation path as the Login button; returning
        // true consumes it, while any other action returns false so default handling still
        // applies.
        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_SEND) {
                    login();
                    return true;
                }
                return false;
            }
        });

        TextView signup = (TextView) view.findViewById(R.id.dornetor_login_signup);
        signup.setOnClickListener(this);

        mLogin = (Button) view.findViewById(R.id.dornetor_login_login);
        mLogin.setVisibility(View.VISIBLE);
        mLogin.setOnClickListener(this);

        mFacebookLogin = (ImageButton) view.findViewById(R.id.dornetor_facebook_login_button);
        mFacebookLogin.setVisibility(View.VISIBLE);
        mFacebookLogin.setOnClickListener(this);

        mGoogleLogin = (ImageButton) view.findViewById(R.id.dornetor_google_login_button);
        mGoogleLogin.setVisibility(View.VISIBLE);
        mGoogleLogin.setOnClickListener(this);

        mProgress = view.findViewById(R.id.dornetor_login_progress);
        // The progress indicator and the alert both start hidden and are toggled only by
        // showProgress, hideProgress, showAlert and the tasks.
        mProgress.setVisibility(View.GONE);

        mAlert = (TextView) view.findViewById(R.id.dornetor_login_alert);
        mAlert.setVisibility(View.GONE);

        return view;
    }

    /**
     * Dispatches on the clicked view's id; each branch first records a timed Flurry event (second
     * argument true) before acting.
     */
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.dornetor_login_signup) {
            FlurryAgent.logEvent("Dornetor account signup", true);
            // Pops the top back-stack entry before asking the activity to show the sign-up
            // fragment.
            getFragmentManager().popBackStack();
            ((DornetorSdkActivity) getActivity()).toDornetorSignupFragment();
        } else if (id == R.id.dornetor_login_login) {
            FlurryAgent.logEvent("Dornetor account login", true);
            login();
        } else if (id == R.id.dornetor_facebook_login_button) {
            FlurryAgent.logEvent("Facebook account login", true);
            // to Facebook Login Fragment
            ((DornetorSdkActivity) getActivity()).toFacebookLoginFragment();
        } else if (id == R.id.dornetor_google_login_button) {
            FlurryAgent.logEvent("Google account login", true);
            // to Google Login Fragment
            Fragment fragment = new GooglePlusAuthFragment();
            ((DornetorSdkActivity) getActivity()).toFragment(fragment);
        }
    }

    /**
     * Checks run in a fixed order and the first failure shows its alert and returns, so no request
     * is made; e.g. an empty account field alerts without the password ever being read.
     */
    private void login() {
        String account = mAccount.getText().toString();
        if (TextUtils.isEmpty(account)) {
            showAlert("請輸入帳號");
            return;
        }
        if (!SDKUtils.validateEmail(account)) {
            showAlert("Email 格式錯誤");
            return;
        }

        String password = mPassword.getText().toString();
        if (TextUtils.isEmpty(password)) {
            showAlert("請輸入密碼");
            return;
        }
        if (!SDKUtils.validatePassword(password)) {
            showAlert("密碼格式錯誤, 僅能輸入大小寫英文和數字");
            return;
        }

        // The task receives copies of the two validated strings, so later edits to the fields do
        // not affect a request already started.
        new LoginTask(account, password).execute();
    }

    private void showAlert(String alert) {
        mAlert.setText(alert);
        mAlert.setVisibility(View.VISIBLE);
    }

    /**
     * Hides any earlier error so a stale message is not shown while a new request runs.
     */
    private void showProgress() {
        mAlert.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        mProgress.setVisibility(View.GONE);
    }


    /**
     * Authenticates the account; the base class supplies getApiURL and getParameters to the
     * request, passes the body to onResponse, and a non-success result becomes the ApiException
     * that onFailure receives.
     */
    private class LoginTask extends BaseApiAsyncTask {
        private final String mAccount, mPassword;
        /**
         * Set in onResponse and read in onSuccess; a null or empty mAdUrl selects the no-ad path.
         */
        private String mInternalId, mAdUrl = null;

        public LoginTask(final String account, final String password) {
            // Takes the application context from getActivity(), so the fragment must be attached
            // when the task is constructed.
            super(getActivity().getApplicationContext());
            mAccount = account;
            mPassword = password;
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected List<Pair<String, String>> getParameters() {
            final String timestamp = String.valueOf(System.currentTimeMillis());
            final String account = mAccount;
            // The raw password is never sent. It is toSIG of toSIG(password) + the doReverse
            // result of the key + timestamp, so the same password gives a different value on each
            // request.
            final String password = toSIG(
                    new StringBuilder().append(toSIG(mPassword)).append(
                            ConvertUtils.doReverse("YOUR_SIGN_KEY")).append(timestamp).toString());
            // The signature covers client, account, derived password, timestamp and key in this
            // order; the same timestamp and derived password strings are sent below, so they must
            // be computed only once.
            final String sig = toSIG("pgmobile",
                    account, password, timestamp, ConvertUtils.doReverse("YOUR_SIGN_KEY"));

            List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
            parameters.add(Pair.create("client", "pgmobile"));
            parameters.add(Pair.create("timestamp", timestamp));
            parameters.add(Pair.create("account", account));
            parameters.add(Pair.create("password", password));
            parameters.add(Pair.create("sig", sig));

            return parameters;
        }

        @Override
        protected String getApiURL() {
            // Result is the base API URL followed directly by "auth/mof.do"; no separator is
            // inserted, so the base value must supply its own.
            return new StringBuilder().append(SDKUtils.getApiURL(getContext())).
                    append("auth/").append("mof").append(".do").toString();
        }

        @Override
        protected void onResponse(final String responseString) throws Exception {
            DornetorLoginResultVO grVo = DornetorLoginResultVO.fromJson(responseString);

            // On success the internal ID is persisted because PlayerTask reads it back through
            // SDKUtils rather than from this task, and the email is saved so the next login screen
            // is prefilled.
            if (grVo.isSuccess()) {
                mInternalId = grVo.getInternalId();
                mAdUrl = grVo.getAdUrl();
                SDKUtils.saveInternalID(getContext(), mInternalId);
                SDKUtils.saveEmail(getContext(), mAccount);
            } else {
                throw new ApiException(grVo.getCode(), grVo.getMessage());
            }
        }

        @Override
        protected void onSuccess() {
            // The fragment may have been detached while the request ran; if so, no navigation
            // happens, though the ID and email were already saved in onResponse.
            if (getActivity() != null) {
                getFragmentManager().popBackStack();
                if (TextUtils.isEmpty(mAdUrl)) {
                    // The progress view stays visible here; PlayerTask's onPreExecute shows it
                    // again and its onSuccess or onFailure hides it.
                    new PlayerTask(getActivity().getApplicationContext()).execute();
                } else {
                    Fragment fragment = new AdFragment();

                    Bundle bundle = new Bundle();
                    // AdFragment reads the ad address from the "Url" argument key.
                    bundle.putString("Url", mAdUrl);
                    fragment.setArguments(bundle);

                    ((DornetorSdkActivity) getActivity()).toFragment(fragment, false);
                }
            }
        }

        @Override
        protected void onFailure(final ApiException apiException) {
            // The alert shows "(code) text", e.g. code 101 with text "bad" becomes "(101) bad".
            hideProgress();
            showAlert("(" + apiException.getErrorCode() + ") " + apiException.getErrorText());
        }
    }

    /**
     * Looks up the player for the internal ID saved by LoginTask on a fixed server, and finishes
     * authentication with the result.
     */
    private class PlayerTask extends BaseApiAsyncTask {
        private String mPlayerId;
        private String mLoginToken;
        /**
         * All three server values are the constant "1": mInternalServerId is sent as serverId and
         * saved as the server code, while mGameServerId and mServerName go into the result intent.
         */
        private final String mInternalServerId = "1", mGameServerId = "1", mServerName = "1";

        public PlayerTask(final Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected List<Pair<String, String>> getParameters() {
            final String timestamp = String.valueOf(System.currentTimeMillis());
            // Depends on LoginTask.onResponse having called saveInternalID first; this task is
            // only started after that succeeds.
            final String internalId = SDKUtils.getInternalID(getContext());
            final String serverId = mInternalServerId;
            final String sig = toSIG("pgmobile",
                    internalId, serverId, timestamp, ConvertUtils.doReverse("YOUR_SIGN_KEY"));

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
            // Same base URL rule as the login request, with the path "qplayer/mof.do".
            return new StringBuilder().append(SDKUtils.getApiURL(getContext())).
                    append("qplayer/").append("mof").append(".do").toString();
        }

        @Override
        protected void onResponse(final String responseString) throws Exception {
            PlayerResultVO prVo = PlayerResultVO.fromJson_2(responseString);

            if (prVo.isSuccess()) {
                mPlayerId = prVo.getPlayerId();
                mLoginToken = prVo.getLoginToken();
                // Player ID, server code and server name are persisted before onSuccess runs, so
                // they remain stored even if the activity is gone by then.
                SDKUtils.savePlayerID(getContext(), mPlayerId);
                SDKUtils.saveServerCode(getContext(), mInternalServerId);
                SDKUtils.saveServerName(getContext(), mServerName);
            } else {
                throw new ApiException(prVo.getCode(), prVo.getMessage());
            }
        }

        @Override
        protected void onSuccess() {
            // Same effect as hideProgress; the alert is left as it is.
            mProgress.setVisibility(View.GONE);

            // The intent carries PlayerID, ServerID, ServerName and LoginToken to the activity's
            // finish handler.
            final Intent i = new Intent();
            i.putExtra("PlayerID", mPlayerId);
            i.putExtra("ServerID", mGameServerId);
            i.putExtra("ServerName", mServerName);
            i.putExtra("LoginToken", mLoginToken);
            if (getActivity() != null) {
                ((DornetorSdkActivity) getActivity()).myAuthFinish(Consts.State.Success, i);
            }
        }

        @Override
        protected void onFailure(final ApiException apiException) {
            // Same "(code) text" alert format as the login failure.
            hideProgress();
            showAlert("(" + apiException.getErrorCode() + ") " + apiException.getErrorText());
        }
    }
}
