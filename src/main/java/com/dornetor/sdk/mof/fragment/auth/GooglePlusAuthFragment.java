/*
 * Lets the user pick a Google account on the device, signs it in through a Google+ client, reads
 * the person's profile and then logs in to the SDK's backend in two calls. onCreateView lists the
 * device's Google accounts. Choosing one, or having only one, calls connectClient, and the
 * client's callbacks run onConnected, then loadPeople, then onPeopleLoaded, which starts
 * GooglePlusAuthTask. That task stores an internal id and then either opens an AdFragment or runs
 * PlayerTask, which reads that id back and hands the player id and login token to the hosting
 * DornetorSdkActivity. The chosen account is also kept in the static
 * DornetorSDK.GOOGLE_PLUS_ACCOUNT so onResume can reconnect after a resolution activity.
 */
package com.dornetor.sdk.mof.fragment.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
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

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.dornetor.sdk.mof.Consts;
import com.dornetor.sdk.mof.DornetorSDK;
import com.dornetor.sdk.mof.DornetorSdkActivity;
import com.dornetor.sdk.mof.R;
import com.dornetor.sdk.pgbase.data.GoogleAuthResultVO;
import com.dornetor.sdk.pgbase.data.GoogleProfileVO;
import com.dornetor.sdk.pgbase.data.PlayerResultVO;
import com.dornetor.sdk.pgbase.data.ServerVO;
import com.dornetor.sdk.pgbase.utils.ApiException;
import com.dornetor.sdk.pgbase.utils.BaseApiAsyncTask;
import com.dornetor.sdk.pgbase.utils.ConvertUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own list click listener and as the listener for PlusClient connection, failure and
 * people-loading callbacks, so the whole flow's state lives in the fields below.
 */
public class GooglePlusAuthFragment extends Fragment implements AdapterView.OnItemClickListener,
        GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,
        PlusClient.OnPeopleLoadedListener {
    private static final String TAG = GooglePlusAuthFragment.class.getSimpleName();

    private ListView mList;
    private View mProgress;
    private View mAlertLayout;
    private TextView mAlert;

    private Activity mActivity;
    private Account mAccount;
    /**
     * Filled in onCreateView; list positions index straight into this array, so the adapter must
     * be built from it in the same order.
     */
    private Account mAccounts[];

    /**
     * Shown by GooglePlusAuthTask.onPreExecute and dismissed by the connection callbacks, onStop
     * and task failure.
     */
    private ProgressDialog mConnectionProgressDialog;
    /**
     * Replaced by a newly built client on every connectClient call.
     */
    private PlusClient mPlusClient;

    /**
     * Key under which onSaveInstanceState stores mAccount.
     */
    private static final String EXTRA_ACCOUNT = "Account";
    /**
     * Request code for startResolutionForResult; onActivityResult here only forwards to super.
     */
    public static final int REQUEST_CODE_RESOLVE_ERR = 9000;
    /**
     * When non-null, connectClient launches this result's resolution instead of connecting.
     */
    private ConnectionResult mConnectionResult;

    /**
     * Read from the connected client in onConnected and sent as the email parameter.
     */
    private String accountName;
    /**
     * Set once a resolution activity has been started; onResume then reconnects with the stored
     * account when the user returns.
     */
    private boolean hasResolution = false;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Kept because connectClient builds the client from this activity's application
            // context.
            mActivity = getActivity();
        } catch (NullPointerException e) {
        }

        View view = inflater.inflate(R.layout.dornetor_googleplus_auth, container, false);
        mList = (ListView) view.findViewById(R.id.dornetor_googleplus_auth_list);
        mProgress = view.findViewById(R.id.dornetor_googleplus_auth_progress);
        // Progress and alert start hidden; one of the show helpers below then picks the single
        // visible view.
        mProgress.setVisibility(View.GONE);

        mAlertLayout = view.findViewById(R.id.dornetor_googleplus_auth_alert_layout);
        mAlert = (TextView) view.findViewById(R.id.dornetor_facebook_auth_alert);
        mAlertLayout.setVisibility(View.GONE);

        if (savedInstanceState != null) {
            Account savedAccount = getArguments().getParcelable("plus_account");
        }

        // The number of accounts picks the branch: none shows an alert, two or more show the list,
        // and exactly one connects at once.
        mAccounts = GooglePlusAuthFragment.getAccountNames(getActivity().getApplicationContext());

        if (mAccounts == null || mAccounts.length== 0) {
            showAlert("裝置上沒有 Google 帳號");
        }
        else if(mAccounts.length != 1){
            // Names are copied in array order, so with three accounts, tapping row 1 selects
            // mAccounts[1].
            String[] accountStrings = new String[mAccounts.length];
            for (int i=0; i<mAccounts.length; i++) accountStrings[i] = mAccounts[i].name;

            ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>(getActivity(), R.layout.dornetor_google_auth_list_item, accountStrings);
            mList.setAdapter(adapter);
            mList.setOnItemClickListener(this);

            showList();
        }
        else {
            // A single Google account is used directly without showing the list
            this.showProgress();
            mAccount = mAccounts[0];
            // Kept in the static field so onResume can reconnect with it after a resolution
            // activity.
            DornetorSDK.GOOGLE_PLUS_ACCOUNT = mAccount;
            connectClient(mAccount);
        }

        // Created after the branches; only GooglePlusAuthTask shows it.
        mConnectionProgressDialog = new ProgressDialog(getActivity());
        mConnectionProgressDialog.setMessage("認證中...");

        return view;
    }

    /**
     * Makes the alert the only visible view; used for no accounts, failed sign-in or profile load,
     * and PlayerTask failure.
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

    /**
     * Returns Account objects of type "com.google", not names, and the array may be empty; it is
     * static so it needs only a Context.
     */
    public static Account[] getAccountNames(Context context) {

        AccountManager mAccountManager = AccountManager.get(context);
        Account[] accounts = mAccountManager.getAccountsByType("com.google");

        return accounts;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position maps directly to mAccounts because the adapter was built from it in the
        // same order.
        mAccount = mAccounts[position];

        // The account is stored and connected only at API level 8 or higher.
        if(Build.VERSION.SDK_INT >= 8){
            DornetorSDK.GOOGLE_PLUS_ACCOUNT = mAccount;
            connectClient(mAccount);
        }

        mPlusClient.connect();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the selected account, which is null if none was picked yet.
        outState.putParcelable(EXTRA_ACCOUNT, mAccount);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With a resolution, its activity is started, hasResolution is set so onResume reconnects, and
     * the host switches to its progress fragment; if the intent can't be sent, the same client
     * reconnects; without a resolution an alert is shown.
     */
    public void onConnectionFailed(ConnectionResult result) {
        mConnectionProgressDialog.dismiss();
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(getActivity(), REQUEST_CODE_RESOLVE_ERR);
                hasResolution = true;
                ((DornetorSdkActivity) getActivity()).toProgressFragment();

            } catch (IntentSender.SendIntentException e) {

                mPlusClient.disconnect();
                mPlusClient.connect();
            }
        } else {
            showAlert("登入失敗, 請重新再試");
        }
    }

    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both the flag and the static account are needed; with no stored account nothing is
        // reconnected.
        if(this.hasResolution && DornetorSDK.GOOGLE_PLUS_ACCOUNT != null) {
            mAccount = DornetorSDK.GOOGLE_PLUS_ACCOUNT;
            connectClient(mAccount);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the default account before disconnecting means the next sign-in does not reuse
        // it. A NullPointerException, for example when no client was built because no account was
        // picked, pops this fragment off the back stack.
        try {
            mConnectionProgressDialog.dismiss();
            if (mPlusClient.isConnected()) {
                mPlusClient.clearDefaultAccount();
                mPlusClient.disconnect();
            }
        } catch (NullPointerException e) {

            getFragmentManager().popBackStack();
        }
    }

    public void onConnected(Bundle connectionHint) {
        mConnectionProgressDialog.dismiss();
        if (mPlusClient.isConnected()) {
            // Requests the signed-in user's own profile; the answer arrives in onPeopleLoaded on
            // this fragment.
            mPlusClient.loadPeople(this, "me");
            accountName = mPlusClient.getAccountName();
        }
    }

    public void onDisconnected() {
    }

    @Override
    public void onPeopleLoaded(ConnectionResult status, PersonBuffer personBuffer, String nextPageToken) {

        // On success the first person in the buffer supplies gender and display name, which are
        // read before the buffer is closed.
        if (status.getErrorCode() == ConnectionResult.SUCCESS) {

            new GooglePlusAuthTask(getActivity(), accountName, personBuffer.get(0).getGender(), personBuffer.get(0).getDisplayName())
                    .execute();
            personBuffer.close();
        } else {
            showAlert("登入失敗, 請重新再試");
        }
    }

    public void connectClient(Account mAccount) {
        // Builds a new client for this account with the plus.login scope and two visible activity
        // types, with this fragment as both the connection and failure listener.
        mPlusClient = new PlusClient.Builder(mActivity.getApplicationContext(), this, this)
                .setScopes("https://www.googleapis.com/auth/plus.login")
                .setAccountName(mAccount.name)
                .setVisibleActivities("http://schemas.google.com/AddActivity", "http://schemas.google.com/BuyActivity")
                .build();

        if (!mPlusClient.isConnected()) {

            // A stored connection result has its resolution launched first; if that intent can't
            // be sent, the result is cleared and a plain connect is used.
            if (mConnectionResult == null) {

                mPlusClient.connect();
            } else {

                try {
                    mConnectionResult.startResolutionForResult(getActivity(), REQUEST_CODE_RESOLVE_ERR);
                } catch (IntentSender.SendIntentException e) {

                    mConnectionResult = null;
                    mPlusClient.connect();
                }
            }

        } else {
            mPlusClient.getAccountName();
        }
    }

    /**
     * First backend call: posts the Google account name, gender label and display name, and stores
     * the internal id that PlayerTask later reads. onResponse throws ApiException when the server
     * reports failure.
     */
    private class GooglePlusAuthTask extends BaseApiAsyncTask {
        private String mAccount;
        private String mGender;
        private String mName;
        private GoogleProfileVO mProfileVo = null;
        private String mInternalId = null;
        private String mAdUrl = null;

        GooglePlusAuthTask(Context context, String account, int gender, String name){
            super(context);

            mAccount = account;
            // toGender stores its label in mGender.
            toGender(gender);
            mName = name;
        }

        /**
         * Maps Person.Gender MALE and FEMALE to labels; any other value becomes an empty string.
         */
        private String toGender(int gender) {

            if (gender == Person.Gender.MALE) {
                mGender = "男";
            } else if (gender == Person.Gender.FEMALE) {
                mGender = "女";
            } else {
                mGender = "";
            }

            return mGender;
        }

        @Override
        protected void onPreExecute() {
            mConnectionProgressDialog.show();
        }

        @Override
        protected List<Pair<String, String>> getParameters() {
            String timestamp = String.valueOf(System.currentTimeMillis());
            String email = mAccount;
            String gender = mGender;
            String name = mName;
            // The key comes from ConvertUtils.doReverse on a fixed constant. toSIG receives
            // client, email, gender, name, timestamp and key in that order, and the same timestamp
            // string is also posted, so both must match.
            String hashKey = ConvertUtils.doReverse("494745524844484693448690394082843980303628763475");
            String sig = toSIG("pgmobile", email, gender, name, timestamp, hashKey);

            List<Pair<String, String>> Parameters = new ArrayList<Pair<String, String>>();
            Parameters.add(Pair.create("client", "pgmobile"));
            Parameters.add(Pair.create("timestamp", timestamp));
            Parameters.add(Pair.create("email", email));
            Parameters.add(Pair.create("gender", gender));
            Parameters.add(Pair.create("name", name));
            Parameters.add(Pair.create("sig", sig));

            return Parameters;
        }

        @Override
        protected String getApiURL() {
            // The endpoint is appended to the base URL that SDKUtils returns for this context.
            return SDKUtils.getApiURL(getContext()) + "gauth/mof.do";
        }

        @Override
        protected void onResponse(String responseString) throws Exception {

            // A failed result becomes an ApiException carrying the server's code and message;
            // otherwise the internal id is saved so PlayerTask.getParameters can read it back.
            GoogleAuthResultVO grVo = GoogleAuthResultVO.fromJson(responseString);

            if (!grVo.isSuccess()) {
                throw new ApiException(grVo.getCode(), grVo.getMessage());
            }

            mInternalId = grVo.getInternalId();
            mAdUrl = grVo.getAdUrl();
            SDKUtils.saveInternalID(getContext(), mInternalId);
        }

        @Override
        protected void onSuccess() {
            // Does nothing if the fragment is no longer attached. A null or empty ad URL goes
            // straight to PlayerTask with the default server; otherwise an AdFragment gets the URL
            // under "Url".
            if  (getActivity() != null) {
                if (TextUtils.isEmpty(mAdUrl)) {
                    new PlayerTask(getActivity().getApplicationContext()).execute();
                } else {

                    Fragment adFragment = new AdFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("Url", mAdUrl);
                    adFragment.setArguments(bundle);
                    ((DornetorSdkActivity) getActivity()).toFragment(adFragment);
                }
            }
        }

        @Override
        protected void onFailure(ApiException e) {
            // Shows "(code) text" as a toast, pops this fragment and closes the dialog.
            Toast.makeText(getActivity(), "(" + e.getErrorCode()+ ") " + e.getErrorText(), Toast.LENGTH_LONG).show();
            getFragmentManager().popBackStack();
            mConnectionProgressDialog.dismiss();
        }
    }

    /**
     * Second backend call: fetches the player for the stored internal id. The one-argument
     * constructor uses "1" for the internal server id, game server id and server name; the other
     * takes code, code2 and name from a ServerVO.
     */
    private class PlayerTask extends BaseApiAsyncTask {

        private String mPlayerId;
        private String mLoginToken;
        private final String mInternalServerId;
        private final String mGameServerId;
        private final String mServerName;

        public PlayerTask(Context context) {
            super(context);
            this.mInternalServerId = "1";
            this.mGameServerId = "1";
            this.mServerName = "1";
        }

        public PlayerTask(Context context, ServerVO sVo) {
            super(context);
            this.mInternalServerId = sVo.getCode();
            this.mGameServerId = sVo.getCode2();
            this.mServerName = sVo.getName();
        }

        @Override
        protected void onPreExecute() {
            GooglePlusAuthFragment.this.showProgress();
        }

        @Override
        protected List<Pair<String, String>> getParameters() {
            String timestamp = String.valueOf(System.currentTimeMillis());
            // Reads the id saved by GooglePlusAuthTask.onResponse, so this task must run after
            // that response was stored. The signature covers client, internalId, serverId,
            // timestamp and key in that order.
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

            return SDKUtils.getApiURL(getContext()) + "qplayer/mof.do";
        }

        @Override
        protected void onResponse(String responseString) throws Exception {

            // A failed result becomes an ApiException; otherwise the player id, internal server
            // code and server name are saved.
            PlayerResultVO pVo = PlayerResultVO.fromJson_2(responseString);

            if(!pVo.isSuccess()) {
                throw new ApiException(pVo.getCode(), pVo.getMessage());
            }

            mPlayerId = pVo.getPlayerId();
            mLoginToken = pVo.getLoginToken();

            SDKUtils.savePlayerID(getContext(), mPlayerId);

            SDKUtils.saveServerCode(getContext(), mInternalServerId);
            SDKUtils.saveServerName(getContext(), mServerName);
        }

        @Override
        protected void onSuccess() {
            // The ServerID extra carries mGameServerId, while the saved server code is
            // mInternalServerId; with the default constructor both are "1". The intent goes to the
            // host only while the fragment is attached.
            mProgress.setVisibility(View.GONE);
            Intent i = new Intent();
            i.putExtra("PlayerID", mPlayerId);
            i.putExtra("LoginToken", mLoginToken);
            i.putExtra("ServerID", mGameServerId);
            i.putExtra("ServerName", mServerName);

            if (getActivity() != null) {
                ((DornetorSdkActivity) getActivity()).myAuthFinish(Consts.State.Success, i);
            }
        }

        @Override
        protected void onFailure(ApiException e) {

            // A failure stays on this fragment as an "(code) text" alert instead of popping it.
            showAlert("(" + e.getErrorCode() + ") " + e.getErrorText());
        }
    }
}
