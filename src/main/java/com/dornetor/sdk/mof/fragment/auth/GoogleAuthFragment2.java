/*
 * Signs the user in with a Google account on the device and turns that sign-in into a player login
 * for the SDK's host activity. onCreateView loads the device's com.google accounts and either
 * picks the only one or shows a chooser list. auth then asks AccountManager for an OAuth token,
 * and OnTokenAcquired either opens the consent Intent, which comes back through onActivityResult,
 * or starts GoogleAuthTask. That task fetches the Google profile and posts it to the backend for
 * an internal id, then either opens AdFragment or runs PlayerTask, which swaps the saved internal
 * id for player credentials. mAccount is the shared selection across all these steps.
 */
package com.dornetor.sdk.mof.fragment.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.dornetor.sdk.mof.Consts;
import com.dornetor.sdk.mof.DornetorSdkActivity;
import com.dornetor.sdk.mof.R;
import com.dornetor.sdk.pgbase.data.GoogleAuthResultVO;
import com.dornetor.sdk.pgbase.data.GoogleProfileVO;
import com.dornetor.sdk.pgbase.data.PlayerResultVO;
import com.dornetor.sdk.pgbase.utils.ApiException;
import com.dornetor.sdk.pgbase.utils.BaseApiAsyncTask;
import com.dornetor.sdk.pgbase.utils.ConvertUtils;
import com.dornetor.sdk.pgbase.utils.IOUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;
import com.dornetor.sdk.pgbase.utils.SysUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class GoogleAuthFragment2 extends Fragment implements AdapterView.OnItemClickListener {

    private static final String TAG = GoogleAuthFragment2.class.getSimpleName();

    private static final String EXTRA_ACCOUNT = "Account";

    /**
     * The "oauth2:" prefix followed by space-separated scope URLs is the scope format getAuthToken
     * takes for Google accounts; this one asks for profile and email access.
     */
    private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile " +
            "https://www.googleapis.com/auth/userinfo.email";
    
    /**
     * onActivityResult uses this code to tell a returning consent screen from any other result.
     */
    private static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 1001;
    
    /**
     * Filled once in onCreateView; onItemClick indexes it by list position, so the adapter items
     * must stay in this array's order.
     */
    private Account[] mAccounts;

    /**
     * The account being signed in. It is saved in onSaveInstanceState and reused by
     * onActivityResult to retry after consent, and it stays null while the chooser is showing.
     */
    private Account mAccount;

    private ListView mList;

    private View mProgress;

    private View mAlertLayout;

    private TextView mAlert;

    /**
     * Set only when the user cancels the sign-in; onResume then pops this fragment off the back
     * stack.
     */
    private boolean mError = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The instance, and with it mAccounts and mAccount, survives configuration changes, but
        // onCreateView still runs again, so the view fields are looked up fresh each time.
        setRetainInstance(true);

        View view = inflater.inflate(R.layout.dornetor_google_auth, container, false);

        //---------------------------------------------
        //              Init View
        //---------------------------------------------
        mList = (ListView) view.findViewById(R.id.dornetor_google_auth_list);
        mProgress = view.findViewById(R.id.dornetor_google_auth_progress);
        mAlertLayout = view.findViewById(R.id.dornetor_google_auth_alert_layout);
        mAlert = (TextView) view.findViewById(R.id.dornetor_google_auth_alert);
        mAlertLayout.setVisibility(View.GONE);

        //---------------------------------------------
        //              Get Account
        //---------------------------------------------
        mAccounts = getAccountNames(getActivity().getApplicationContext());
        // With no accounts the alert is shown and the method returns early, so the list never gets
        // an adapter and auth is never called.
        if(mAccounts == null || mAccounts.length == 0) {
            showAlert("裝置上沒有 Google 帳號");
            return view;
        }

        // If the view is rebuilt with a saved account, sign-in restarts straight away for that
        // account and the chooser is skipped.
        if(savedInstanceState != null) {
            mAccount = savedInstanceState.getParcelable(EXTRA_ACCOUNT);
            if(mAccount != null) {
                showProgress();
                auth(mAccount);
                return view;
            }
        }

        // Two or more accounts show the chooser, while exactly one goes straight to auth; for
        // example, 3 accounts give an items array of 3 names in array order.
        if (mAccounts.length != 1) {
            String[] items = new String[mAccounts.length];
            for (int i = 0; i < mAccounts.length; i++) {
                items[i] = mAccounts[i].name;
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.dornetor_google_auth_list_item, items);
            mList.setAdapter(adapter);
            mList.setOnItemClickListener(this);
            showList();

        } else {
            showProgress();
            mAccount = mAccounts[0];
            auth(mAccount);
        }

        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs when the fragment comes back to the foreground after a cancelled sign-in, such as
        // returning from a declined consent screen, and leaves the sign-in flow.
        if (mError) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * showAlert, showProgress and showList each hide the other two views, so exactly one of alert,
     * progress and list is visible at a time.
     */
    private void showAlert(String alert) {
        mAlert.setText(alert);
        mAlertLayout.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.GONE);
        mList.setVisibility(View.GONE);
    }

    private void showProgress() {
        mAlertLayout.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);
        mList.setVisibility(View.GONE);
    }

    private void showList() {
        mAlertLayout.setVisibility(View.GONE);
        mProgress.setVisibility(View.GONE);
        mList.setVisibility(View.VISIBLE);
    }
    
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position maps straight to mAccounts because the adapter was built from that array in the
        // same order.
        mAccount = mAccounts[position];
        auth(mAccount);
        showProgress();
    }

    /**
     * Handles Messages delivered to the Handler given to getAuthToken by showing the retry alert;
     * returning true marks the message as handled.
     */
    private class OnError implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            showAlert("登入失敗, 請重新再試");
            return true;
        }
    }

    private class OnTokenAcquired implements AccountManagerCallback<Bundle> {
        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            try {
                // getResult throws OperationCanceledException when the request was cancelled; any
                // other failure, such as an authenticator or IO error, falls into the generic
                // catch below.
                Bundle bundle = result.getResult();
                // A KEY_INTENT in the result means the user still has to grant consent; without
                // one, the token is under KEY_AUTHTOKEN.
                Intent launch = (Intent) bundle.get(AccountManager.KEY_INTENT);
                if (launch == null) {
                    Set<String> keySet = bundle.keySet();
                    for (String key : keySet) {

                    }
                    final String authtoken = bundle.getString(AccountManager.KEY_AUTHTOKEN);

                    new GoogleAuthTask(getActivity(), authtoken).execute();
                    return;
                }

                // The consent result comes back in onActivityResult under
                // REQUEST_CODE_RECOVER_FROM_AUTH_ERROR.
                startActivityForResult(launch, REQUEST_CODE_RECOVER_FROM_AUTH_ERROR);
            } catch (OperationCanceledException e) {
                mError = true;
                Toast.makeText(getActivity(), "取消登入", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                showAlert("登入錯誤, 請重新再試");
            }
        }
    }

    /**
     * Fetches the Google profile with the token on the background thread, then sends email, gender
     * and name to the gauth endpoint and stores the internal id it returns.
     */
    private class GoogleAuthTask extends BaseApiAsyncTask {
        private final String mAuthToken;

        private GoogleProfileVO mProfileVo = null;
        private String mInternalId = null;
        private String mAdUrl = null;

        GoogleAuthTask(Activity activity, String authtoken) {
            super(activity);
            this.mAuthToken = authtoken;
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected ApiException doInBackground(Void... params) {
            HttpURLConnection con = null;
            try {
                // The userinfo base URL comes from SysUtils.getMetaData under the key
                // google.userinfo.url, and the token is appended as the access_token query
                // parameter.
                final URL url = new URL(SysUtils.getMetaData(getContext(), "google.userinfo.url") + "?access_token=" + mAuthToken);
                con = (HttpURLConnection) url.openConnection();
                final int sc = con.getResponseCode();
                // A 200 response parses the body. A 401 invalidates the cached token through
                // GoogleAuthUtil so the next getAuthToken call cannot hand back the same stale
                // token. Any other status returns an error whose text is the status code, for
                // example "500".
                if (sc == 200) {
                    final InputStream is = con.getInputStream();
                    final String s = IOUtils.toString(is, "UTF-8");
                    mProfileVo = GoogleProfileVO.fromJson(s);

                    IOUtils.closeQuietly(is);

                } else if (sc == 401) {
                    GoogleAuthUtil.invalidateToken(GoogleAuthFragment2.this.getActivity(), mAuthToken);
                    return new ApiException(Consts.EC_GOOGLE_PROFILE_401, "");

                } else {
                    return new ApiException(Consts.EC_GOOGLE_PROFILE_UNKNOWN, String.valueOf(sc));
                }

            } catch (Exception e) {
                // Any exception becomes EC_GOOGLE_PROFILE_ERROR, and the finally block disconnects
                // on every path, including the early returns.
                return new ApiException(Consts.EC_GOOGLE_PROFILE_ERROR, e);
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }

            // Reached when the body parsed to null; this stops the task before the base request,
            // since getParameters dereferences mProfileVo without a check.
            if (mProfileVo == null) {
                return new ApiException(Consts.EC_GOOGLE_PROFILE_EMPTY, "");
            }

            return super.doInBackground();
        }

        @Override
        protected List<Pair<String, String>> getParameters() {
            final String timestamp = String.valueOf(System.currentTimeMillis());
            final String email = mProfileVo.getEmail();
            final String gender = toGener();
            final String name = mProfileVo.getName();
            // The timestamp, email, gender and name passed to toSIG are the same strings added
            // below, each computed only once so the signature and the parameters cannot differ.
            final String sig = toSIG("pgmobile", email, gender, name, timestamp,
                    ConvertUtils.doReverse("494745524844484693448690394082843980303628763475"));

            final List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
            result.add(Pair.create("client", "pgmobile"));
            result.add(Pair.create("timestamp", timestamp));
            result.add(Pair.create("email", email));
            result.add(Pair.create("gender", gender));
            result.add(Pair.create("name", name));
            result.add(Pair.create("sig", sig));

            return result;
        }

        /**
         * Matching is case-insensitive: "Female" gives "F" and "MALE" gives "M", while any other
         * value, including null, gives an empty string.
         */
        private String toGener() {
            if ("female".equalsIgnoreCase(mProfileVo.getGender())) {
                return "F";
            }
            if ("male".equalsIgnoreCase(mProfileVo.getGender())) {
                return "M";
            }
            return "";
        }

        @Override
        protected String getApiURL() {
            // Builds the base API URL followed by "gauth/mof.do".
            return SDKUtils.getApiURL(getContext()) + "gauth/" + "mof" + ".do";
        }

        @Override
        protected void onResponse(String responseString) throws Exception {
            // On success the internal id is saved through SDKUtils, and PlayerTask later reads it
            // back with getInternalID. A rejection becomes an ApiException carrying the backend's
            // code and message.
            final GoogleAuthResultVO grVo = GoogleAuthResultVO.fromJson(responseString);
            if (grVo.isSuccess()) {
                this.mInternalId = grVo.getInternalId();
                this.mAdUrl = grVo.getAdUrl();
                SDKUtils.saveInternalID(getContext(), mInternalId);
            } else {
                throw new ApiException(grVo.getCode(), grVo.getMessage());
            }
        }

        @Override
        protected void onSuccess() {
            // The fragment may already be detached when the task finishes, so nothing runs without
            // an activity.
            if(GoogleAuthFragment2.this.getActivity() != null) {
                // A null or empty ad URL goes straight to PlayerTask; otherwise AdFragment is
                // shown with the URL under "Url", and no player request starts from here.
                if (TextUtils.isEmpty(mAdUrl)) {
                    new PlayerTask(GoogleAuthFragment2.this.getActivity().getApplicationContext()).execute();
                } else {
                    final Fragment fragment = new AdFragment();
                    final Bundle bundle = new Bundle();
                    bundle.putString("Url", mAdUrl);
                    fragment.setArguments(bundle);

                    ((DornetorSdkActivity) GoogleAuthFragment2.this.getActivity()).toFragment(fragment);
                }
            }
        }

        @Override
        protected void onFailure(ApiException e) {
            // The alert reads "(code) text" so the user sees the error code next to its message.
            showAlert("(" + e.getErrorCode() + ") " + e.getErrorText());
        }
    }

    /**
     * Exchanges the internal id saved by GoogleAuthTask for a player id and login token, then
     * reports them to the host activity.
     */
    private class PlayerTask extends BaseApiAsyncTask {
        private String mPlayerId;
        private String mLoginToken;
        /**
         * The internal server id, game server id and server name are all the constant "1"; the
         * first is sent as serverId and saved as the server code.
         */
        private final String mInternalServerId = "1";
        private final String mGameServerId = "1";
        private final String mServerName = "1";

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
            // The internal id is read from storage, so this task must run after
            // GoogleAuthTask.onResponse has saved it.
            final String internalId = SDKUtils.getInternalID(getContext());
            final String serverId = mInternalServerId;
            final String sig = toSIG("pgmobile", internalId, serverId, timestamp,
                    ConvertUtils.doReverse("494745524844484693448690394082843980303628763475"));

            final List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
            result.add(Pair.create("client", "pgmobile"));
            result.add(Pair.create("timestamp", timestamp));
            result.add(Pair.create("internalId", internalId));
            result.add(Pair.create("serverId", serverId));
            result.add(Pair.create("sig", sig));

            return result;
        }

        @Override
        protected String getApiURL() {
            return SDKUtils.getApiURL(getContext()) + "qplayer/" + "mof" + ".do";
        }

        @Override
        protected void onResponse(String responseString) throws Exception {
            // On success the player id, server code and server name are saved before onSuccess
            // builds the result Intent.
            final PlayerResultVO prVo = PlayerResultVO.fromJson_2(responseString);
            if (prVo.isSuccess()) {
                this.mPlayerId = prVo.getPlayerId();
                this.mLoginToken = prVo.getLoginToken();
                SDKUtils.savePlayerID(getContext(), this.mPlayerId);
                SDKUtils.saveServerCode(getContext(), mInternalServerId);
                SDKUtils.saveServerName(getContext(), mServerName);
            } else {
                throw new ApiException(prVo.getCode(), prVo.getMessage());
            }
        }

        @Override
        protected void onSuccess() {
            // Only progress has to be hidden here, because showProgress already hid the alert and
            // the list.
            mProgress.setVisibility(View.GONE);

            Intent i = new Intent();
            i.putExtra("PlayerID", mPlayerId);
            i.putExtra("LoginToken", mLoginToken);
            i.putExtra("ServerID", mGameServerId);
            i.putExtra("ServerName", mServerName);

            // The result is delivered only while the fragment is still attached; otherwise it is
            // dropped.
            if(GoogleAuthFragment2.this.getActivity() != null) {
                ((DornetorSdkActivity) GoogleAuthFragment2.this.getActivity()).myAuthFinish(Consts.State.Success, i);
            }
        }

        @Override
        protected void onFailure(ApiException e) {
            // Same "(code) text" alert format as GoogleAuthTask.
            showAlert("(" + e.getErrorCode() + ") " + e.getErrorText());
        }
    }

    /**
     * Requests a token for SCOPE with empty options. The result reaches OnTokenAcquired through a
     * Handler created on the calling thread, and that Handler also carries OnError as its
     * Callback.
     */
    private void auth(Account account) {
        final AccountManager am = AccountManager.get(getActivity());
        final Bundle options = new Bundle();
        am.getAuthToken(
                account,
                SCOPE,
                options,
                getActivity(),
                new OnTokenAcquired(),
                new Handler(new OnError())
        );
    }

    /**
     * Returns every account of type com.google; the array may be empty, and onCreateView also
     * checks it for null.
     */
    public static Account[] getAccountNames(Context context) {
        AccountManager mAccountManager = AccountManager.get(context);
        Account[] accounts = mAccountManager.getAccountsByType("com.google");
        return accounts;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK retries auth with the same mAccount, now that consent is granted. Any other
        // result code takes the cancel path and sets mError. Other request codes go to the
        // superclass.
        if(requestCode == REQUEST_CODE_RECOVER_FROM_AUTH_ERROR) {
            if (resultCode == Activity.RESULT_OK) {
                auth(mAccount);
            } else {
                mError = true;
                Toast.makeText(getActivity(), "取消登入", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // mAccount may still be null here when the chooser was showing, and onCreateView then
        // shows the list again instead of resuming auth.
        outState.putParcelable(EXTRA_ACCOUNT, mAccount);
    }
}
