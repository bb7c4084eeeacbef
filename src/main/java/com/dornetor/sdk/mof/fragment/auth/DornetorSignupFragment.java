/*
 * Collects an email account, a password typed twice and a gender, then registers the account.
 * onClick checks the input in a fixed order and shows the first problem found in the alert text.
 * When all checks pass, it starts SingupTask, which saves the returned internal ID. If the
 * response has an ad URL, onSuccess pops the back stack and opens AdFragment with it. Otherwise it
 * starts PlayerTask, which uses the saved internal ID to query a player, saves player and server
 * values, and reports success to the host through myAuthFinish with the player data as Intent
 * extras. Both tasks share the mAlert and mProgress views.
 */
package com.dornetor.sdk.mof.fragment.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dornetor.sdk.mof.Consts;
import com.dornetor.sdk.mof.DornetorSdkActivity;
import com.dornetor.sdk.mof.R;
import com.dornetor.sdk.pgbase.data.PlayerResultVO;
import com.dornetor.sdk.pgbase.data.DornetorSignupResultVO;
import com.dornetor.sdk.pgbase.utils.ApiException;
import com.dornetor.sdk.pgbase.utils.BaseApiAsyncTask;
import com.dornetor.sdk.pgbase.utils.ConvertUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import java.util.ArrayList;
import java.util.List;

public class DornetorSignupFragment extends Fragment implements View.OnClickListener {

    private AutoCompleteTextView mAccount;
    private EditText             mPassword;
    private EditText             mPassword2;
    private RadioButton          mMale;
    private RadioButton          mFemale;
    private Button               mSignup = null;
    private TextView             mAlert;
    private View                 mProgress = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dornetor_dornetor_signup, container, false);

        mAccount = (AutoCompleteTextView) v.findViewById(R.id.dornetor_signup_account);
        // The account field gets focus first so typing can start straight away.
        mAccount.requestFocus();
        mPassword  = (EditText) v.findViewById(R.id.dornetor_signup_password);
        mPassword2 = (EditText) v.findViewById(R.id.dornetor_signup_password2);

        mMale   = (RadioButton) v.findViewById(R.id.dornetor_signup_male);
        mFemale = (RadioButton) v.findViewById(R.id.dornetor_signup_female);

        mSignup = (Button) v.findViewById(R.id.dornetor_signup_signup);
        // Initial state: the signup button is visible while the progress and alert views are
        // hidden.
        mSignup.setVisibility(View.VISIBLE);
        mSignup.setOnClickListener(this);

        mProgress = v.findViewById(R.id.dornetor_signup_progress);
        mProgress.setVisibility(View.GONE);

        mAlert = (TextView) v.findViewById(R.id.dornetor_signup_alert);
        mAlert.setVisibility(View.GONE);

        return v;
	}

	@Override
	public void onClick(View v) {
		final String account = mAccount.getText().toString();
        if (TextUtils.isEmpty(account)) {
            showAlert("請輸入帳號");
            return;
        }
        if (!SDKUtils.validateEmail(account)) {
            showAlert("Email 格式錯誤");
            return;
        }

        final String password = mPassword.getText().toString();
        if (TextUtils.isEmpty(password)) {
            showAlert("請輸入密碼");
            return;
        }
        // An empty confirmation field gets its own message, separate from the mismatch message
        // below.
        if (TextUtils.isEmpty(mPassword2.getText())) {
            showAlert("請再次輸入密碼");
            return;
        }
        if (!password.equals(mPassword2.getText().toString())) {
            showAlert("密碼不一致, 請重新輸入");
            return;
        }
        // Length is checked before character format, so a short password always gets the length
        // message.
        if (password.length() < 6) {
        	showAlert("密碼至少需要 6 字, 請重新輸入");
            return;
        }
        if (!SDKUtils.validatePassword(password)) {
            showAlert("密碼格式錯誤, 僅能輸入大小寫英文和數字");
            return;
        }

        // At least one radio button must be checked. Gender is later taken from mMale alone, so
        // any state where male is unchecked is sent as "F".
        if (!mMale.isChecked() 
        		&& !mFemale.isChecked()) {
        	showAlert("請選擇性別");
            return;
        }

        // The task receives plain string and boolean copies, not the views themselves.
        new SingupTask(account, password, mMale.isChecked()).execute();
	}

    /**
     * Only shows the text. The progress view is left as it is, so callers hide it first when
     * needed.
     */
    private void showAlert(String alert) {
        mAlert.setText(alert);
        mAlert.setVisibility(View.VISIBLE);
    }

    private void showProgress() {
    	mAlert.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        mProgress.setVisibility(View.GONE);
    }

    /**
     * Registers the account. Inside this class, mAccount and mPassword refer to the task's own
     * strings and hide the fragment's view fields of the same names.
     */
    private class SingupTask extends BaseApiAsyncTask {
        private final String mAccount;
        private final String mPassword;
        private final boolean mIsMale;
        private String mAdUrl = null; //廣告網址
        private String mInternalId;

        public SingupTask(String account, String password, boolean isMale) {
            // Built from the application context, so getActivity must be non-null when the task is
            // created, as it is during onClick.
            super(getActivity().getApplicationContext());
            this.mAccount = account;
            this.mPassword = password;
            this.mIsMale = isMale;
        }

        @Override
        protected void onPreExecute() {
            mAlert.setVisibility(View.GONE);
            showProgress();
        }

        @Override
        protected List<Pair<String, String>> getParameters() {
            final String timestamp = String.valueOf(System.currentTimeMillis());
            final String clientName = "pgmobile";
            final String account = mAccount;
            final String password = mPassword;
            // The gender parameter is "M" when male was checked and "F" otherwise.
            final String gender = mIsMale ? "M" : "F";
            final String key = ConvertUtils.doReverse("CLIENT_KEY_PLACEHOLDER");
            // Signature inputs in order: client, account, password, gender, timestamp, key. This
            // order differs from the order of the parameter list below.
            final String sig = toSIG(clientName, account, password, gender, timestamp, key);

            List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
            parameters.add(Pair.create("client", clientName));
            parameters.add(Pair.create("timestamp", timestamp));
            parameters.add(Pair.create("account", account));
            parameters.add(Pair.create("password", password));
            parameters.add(Pair.create("gender", gender));
            parameters.add(Pair.create("sig", sig));
            return parameters;
        }

        @Override
        protected String getApiURL() {
            // The base API URL plus "rgst/mof.do".
            return SDKUtils.getApiURL(getContext()) + "rgst/" + "mof" + ".do";
        }

        @Override
        protected void onResponse(String responseString) throws Exception {
            DornetorSignupResultVO grVo = DornetorSignupResultVO.fromJson(responseString);

            if (!grVo.isSuccess()) {
                throw new ApiException(grVo.getCode(), grVo.getMessage());
            }

            // The internal ID is saved here, before onSuccess, because PlayerTask reads it back
            // from SDKUtils rather than receiving it directly.
            mInternalId = grVo.getInternalId();
            mAdUrl = grVo.getAdUrl();
            SDKUtils.saveInternalID(getContext(), mInternalId);
        }

        @Override
        protected void onSuccess() {
            hideProgress();

            // The task can finish after the fragment has been detached. In that case getActivity
            // returns null and no navigation is done.
            if (getActivity() != null) {
            	Fragment f = null;
            	// A null or empty ad URL goes straight to PlayerTask. Any other value pops the
            	// current back stack entry and prepares an AdFragment with the URL under the "Url"
            	// argument.
            	if (TextUtils.isEmpty(mAdUrl)) {
                    // This page stays until its player query has ended.
                    new PlayerTask(getActivity().getApplicationContext()).execute();
                } else {
                    getFragmentManager().popBackStack();
                    f = new AdFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("Url", mAdUrl);
                    f.setArguments(bundle);
                }

                // f is set only in the ad branch, so toFragment runs only when there is an ad to
                // show.
                if (f != null) {
                    ((DornetorSdkActivity) getActivity()).toFragment(f, false);
                }
            }
        }

        @Override
        protected void onFailure(ApiException e) {
            hideProgress();
            // The error is shown as "(code) text" and the form stays usable, so pressing signup
            // again starts a new SingupTask.
            showAlert("(" + e.getErrorCode() + ") " + e.getErrorText());

        }
    }

    private class PlayerTask extends BaseApiAsyncTask {
        /**
         * The same "1" is used as the serverId request parameter, the saved server code, the
         * ServerID extra and the server name.
         */
        private static final String INTERNAL_SERVER_ID = "1";
        private static final String GAME_SERVER_ID     = "1";
        private static final String SERVER_NAME        = "1";

        private String mPlayerId;
        private String mLoginToken;

        public PlayerTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected List<Pair<String, String>> getParameters() {
            final String timestamp = String.valueOf(System.currentTimeMillis());
            final String clientName = "pgmobile";
            // Reads the internal ID saved by SingupTask.onResponse.
            final String internalId = SDKUtils.getInternalID(getContext());
            final String serverId = INTERNAL_SERVER_ID;
            final String key = ConvertUtils.doReverse("CLIENT_KEY_PLACEHOLDER");
            // Signature inputs in order: client, internalId, serverId, timestamp, key.
            final String sig = toSIG(clientName, internalId, serverId, timestamp, key);

            List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
            parameters.add(Pair.create("client", clientName));
            parameters.add(Pair.create("timestamp", timestamp));
            parameters.add(Pair.create("internalId", internalId));
            parameters.add(Pair.create("serverId", serverId));
            parameters.add(Pair.create("sig", sig));
            return parameters;
        }

        @Override
        protected String getApiURL() {
            return SDKUtils.getApiURL(getContext()) + "qplayer/" + "mof" + ".do";
        }

        @Override
        protected void onResponse(String responseString) throws Exception {
            PlayerResultVO prVo = PlayerResultVO.fromJson_2(responseString);
            if (!prVo.isSuccess()) {
                throw new ApiException(prVo.getCode(), prVo.getMessage());
            }

            // The player ID and server values are persisted before onSuccess reports them, so
            // stored state matches what is returned to the host.
            mPlayerId = prVo.getPlayerId();
            mLoginToken = prVo.getLoginToken();
            SDKUtils.savePlayerID(getContext(), mPlayerId);
            SDKUtils.saveServerCode(getContext(), INTERNAL_SERVER_ID);
            SDKUtils.saveServerName(getContext(), SERVER_NAME);
        }

        @Override
        protected void onSuccess() {
            mProgress.setVisibility(View.GONE);
            // The result Intent carries PlayerID, ServerID, ServerName and LoginToken for the host
            // activity's myAuthFinish.
            Intent i = new Intent();
            i.putExtra("PlayerID", mPlayerId);
            i.putExtra("ServerID", GAME_SERVER_ID);
            i.putExtra("ServerName", SERVER_NAME);
            i.putExtra("LoginToken", mLoginToken);

            // Success is reported only while the fragment is still attached to an activity.
            if (getActivity() != null) {
                ((DornetorSdkActivity) getActivity()).myAuthFinish(Consts.State.Success, i);
            }
        }

        @Override
        protected void onFailure(ApiException e) {
            // On failure the user stays on the signup form. A retry runs the signup request again,
            // not just the player query.
            hideProgress();
            showAlert("(" + e.getErrorCode() + ") " + e.getErrorText());
        }
    }
}
