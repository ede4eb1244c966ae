package com.rensavo.wurrd.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.rensavo.wurrd.R;
import com.rensavo.wurrd.core.ChatProvider;
import com.rensavo.wurrd.core.ChatProviderManager;
import com.rensavo.wurrd.core.ServerWebAccess;
import com.rensavo.wurrd.databinding.ServerSummaryResponse;
import com.rensavo.wurrd.livehelperchat.LHCServerWebAccess;
import com.rensavo.wurrd.livehelperchat.LHCwithPostSWA;
import com.rensavo.wurrd.mibew2.Mibew2ServerWebAccess;
import com.rensavo.wurrd.mibew2.Mibew2withPostSWA;
import com.rensavo.wurrd.persistence.DaoSession;
import com.rensavo.wurrd.persistence.Operator;
import com.rensavo.wurrd.persistence.Server;
import com.rensavo.wurrd.persistence.ServerDao;
import com.rensavo.wurrd.util.DBHelper;
import com.rensavo.wurrd.util.WurrdSLF4AFactoryWrapper;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * A screen with a UI to add a new server.
 * Activities that include this fragment must implement {@link OnAddServerInteractionListener}
 * interface to handle interaction events.
 */
public class AddServerFragment extends Fragment implements View.OnClickListener {

    private OnAddServerInteractionListener m_listener;
    private Context m_applicationContext;

    private EditText m_chatURLView;
    private EditText m_usernameView;
    private EditText m_passwordView;
    private Button m_loginBtn;

    private String m_serverURL;
    private String m_username;
    private String m_password;
    private boolean m_supportsFullRest;
    private Logger m_logger;

    private ServerWebAccess.Listener m_serverWebAccessListener;

    public AddServerFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_add_server, container, false);

        // Each field lookup assumes the layout defines the view; a missing id would fail on first
        // use.
        m_chatURLView = (EditText) rootView.findViewById(R.id.chatServerURL);
        m_usernameView = (EditText) rootView.findViewById(R.id.username);
        m_passwordView = (EditText) rootView.findViewById(R.id.password);
        m_loginBtn = (Button) rootView.findViewById(R.id.login);
        m_loginBtn.setOnClickListener(this);

        // The application context is kept, not the activity, because it is handed to web access
        // objects and providers that can outlive this fragment.
        m_applicationContext = getActivity().getApplicationContext();

        // If the server supports full REST API or not.
        m_supportsFullRest = true;

        // If the user doesn't specify HTTP or HTTPS explicitly, default to HTTPS.
        // A trailing slash is removed.
        m_chatURLView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The URL is normalised only when focus leaves the field, so the user can type
                // freely.
                if (!hasFocus) {
                    String url = m_chatURLView.getText().toString().trim();
                    // A URL without "://" gets https as its scheme. An empty field stays empty so
                    // the required-field check still catches it.
                    if (!url.isEmpty() && !url.contains("://")) {
                        url = "https://" + url;
                    }
                    if (url.length() > 8 && url.endsWith("/")) {
                        url = url.substring(0, url.length()-1);
                    }
                    m_chatURLView.setText(url);
                }
            }
        });

        // If we have no providers (or servers) associated with this client, set some default
        // look for the activity.
        if (ChatProviderManager.getInstance(getActivity()).getProviders().size() == 0) {
            rootView.setBackgroundResource(R.drawable.welcome_bkgnd);

            // Let the activity set its title.
            if (m_listener != null) {
                m_listener.onSetActivityTitle(getActivity().getString(R.string.app_name));
            }
        }

        // Setup the call back that is meant for us.
        m_serverWebAccessListener = createListener();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The logger is fetched here, while a context is at hand. Login helpers use it only after
        // this point.
        try {
            m_listener = (OnAddServerInteractionListener) context;
            m_logger = WurrdSLF4AFactoryWrapper.getInstance(context).
                    getLogger(getClass());
        } catch (ClassCastException e) {
            // The cast error is rethrown with a message naming the interface the host activity is
            // missing.
            throw new ClassCastException(context.toString()
                    + " must implement OnAddServerInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        m_listener = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login:
                loginToServer();
                break;
        }
    }

    // Attempts to sign in with the account specified by the login form.
    // If there are form errors (missing fields, malformed url), the
    // errors are presented and no actual login attempt is made.
    private void loginToServer() {

        // Reset errors.
        m_usernameView.setError(null);
        // Errors are cleared first so a message from an earlier attempt does not stay on a field
        // that is now valid.
        m_passwordView.setError(null);
        m_chatURLView.setError(null);

        // Store values at the time of the login attempt.
        m_serverURL = m_chatURLView.getText().toString().trim();
        m_username = m_usernameView.getText().toString().trim();
        // The password is not trimmed, because leading or trailing spaces may belong to it.
        m_password = m_passwordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(m_password)) {
            m_passwordView.setError(getString(R.string.error_field_required));
            focusView = m_passwordView;
            cancel = true;
        }

        // Check for a valid username.
        if (TextUtils.isEmpty(m_username)) {
            m_usernameView.setError(getString(R.string.error_field_required));
            focusView = m_usernameView;
            cancel = true;
        }

        // Check for a valid server url.
        if (TextUtils.isEmpty(m_serverURL)) {
            m_chatURLView.setError(getString(R.string.error_field_required));
            focusView = m_chatURLView;
            cancel = true;
        } else {
            // Validate that it is a well formed URL.
            try {
                // This only checks URI syntax. It makes no network access and does not prove the
                // server exists.
                new URI(m_serverURL);
            } catch (URISyntaxException e) {
                m_chatURLView.setError(getString(R.string.error_malformed_url));
                focusView = m_chatURLView;
                cancel = true;
            }
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Disable the form and first request the server summary, which decides
            // how the login is done.
            enableViews(false);
            m_listener.onPreAddServer();

            // The summary is always requested through the Mibew2 full REST implementation,
            // whatever the platform. Its answer decides which implementation performs the login.
            ServerWebAccess serverWebAccess =
                    new Mibew2ServerWebAccess(m_applicationContext, m_serverURL,
                            m_serverWebAccessListener);

            serverWebAccess.serverSummary(new HashMap<String, Object>());
        }
    }

    /**
     * Updates are posted to the UI thread, so this can be called from the web access callbacks
     * whatever thread they run on.
     */
    private void enableViews(final boolean enabled) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_chatURLView.setEnabled(enabled);
                m_usernameView.setEnabled(enabled);
                m_passwordView.setEnabled(enabled);
                m_loginBtn.setEnabled(enabled);
            }
        });
    }

    /**
     * Only the server summary and login callbacks do any work. The rest are required by the
     * interface and are left empty.
     */
    private ServerWebAccess.Listener createListener() {
        return new ServerWebAccess.Listener() {
            @Override
            public void onServerSummaryComplete(ServerWebAccess.RequestStatus requestStatus,
                                                Object results) {
                // requestStatus is not checked here. A failed summary falls through to the
                // defaults below.
                ServerSummaryResponse serverSummaryResponse =
                        (ServerSummaryResponse) ((Map<String, Object>) results)
                                .get("swa.server.summary.key");

                /*
                 * Based on the above server summary response we need to
                 * determine which chat platform and which login method to use.
                 */

                // Treat a missing summary as supporting the full REST interface.
                m_supportsFullRest = true;
                String chatPlatform = null;
                if (serverSummaryResponse != null) {
                    // "usepost" means the server accepts only HTTP POST, so full REST support is
                    // its negation.
                    m_supportsFullRest = !serverSummaryResponse.getUsepost();
                    chatPlatform = serverSummaryResponse.getChatplatform();
                }
                // Any platform other than "livehelperchat", including a missing one, is treated as
                // Mibew.
                if (chatPlatform != null && chatPlatform.equals("livehelperchat")) {
                    loginWithLHC();
                } else {
                    loginWithMibew();
                }
            }

            @Override
            public void onLoginComplete(ServerWebAccess.RequestStatus requestStatus, Object results) {
                if (requestStatus == ServerWebAccess.RequestStatus.SUCCESS) {
                    // After success the login button is hidden, not re-enabled, because the form
                    // is done.
                    m_loginBtn.setVisibility(View.INVISIBLE);
                    Map<String, Object> loginResults = (Map<String, Object>) results;

                    // Retrieve Server object and Operator object from the results.
                    Server server = (Server) loginResults.get("swa.server.key");
                    Operator theOperator = (Operator) loginResults.get("swa.operator.key");
                    // The operator is marked logged in before it is saved, so the stored row
                    // reflects the session that was just made.
                    theOperator.setLoggedIn(true);

                    // Get a DAO session.
                    DBHelper helper = DBHelper.getInstance(m_applicationContext);
                    DaoSession daoSession = helper.getDaoSession();

                    ServerDao serverDao = daoSession.getServerDao();

                    // Persist the Server and Operator into the backing db.
                    serverDao.insert(server);

                    // An Operator belongs to a single Server so there is a foreign key
                    // relationship.
                    theOperator.setServer(server);
                    daoSession.getOperatorDao().insert(theOperator);

                    ChatProvider provider = new ChatProvider(theOperator, m_applicationContext,
                                ChatProviderManager.getInstance(m_applicationContext).getSAManager());

                    // The schedule and notification registration are set up before the provider is
                    // added to the manager.
                    provider.loadDefaultSchedule();
                    provider.registerToNotificationServer();

                    ChatProviderManager.getInstance(m_applicationContext).addProvider(provider);

                    // Canned responses are fetched only once the provider is registered with the
                    // manager.
                    provider.updateCannedResponses(null);

                    // Notify our listener, pass it the newly added provider. A detached
                    // fragment has none; the server is stored all the same.
                    if (m_listener != null) {
                        m_listener.onAddServer(true, provider);
                    }
                } else if (m_listener != null) {
                    // Notify our listener, pass it the failure.
                    m_listener.onAddServer(false, null);

                    // And re-enable all views
                    enableViews(true);

                    String alertMessage;

                    if (requestStatus == ServerWebAccess.RequestStatus.BAD_USERNAME_PASSWROD) {
                        alertMessage = "Incorrect username or password";
                    } else if (requestStatus == ServerWebAccess.RequestStatus.SERVER_UNREACHABLE) {
                        alertMessage = "Couldn't reach the server";
                    } else {
                        if (requestStatus == ServerWebAccess.RequestStatus.SERVER_ALREADY_EXISTS) {
                            alertMessage = "This server already exists and cannot be added again";
                        } else {
                            // Both branches read results as a map, so a failing implementation
                            // must still pass a map here.
                            Integer httpStatusCode = (Integer) ((Map<String, Object>) results)
                                    .get("swa.http.status.code.key");
                            // A 404 or 405 means the endpoint was not found or did not accept the
                            // method, which points to the plugin being absent.
                            if (httpStatusCode != null &&
                                    (httpStatusCode.intValue() == HttpURLConnection.HTTP_NOT_FOUND || httpStatusCode.intValue() == HttpURLConnection.HTTP_BAD_METHOD)) {
                                // This likely implies that the Wurrd Client Interface plugin isn't installed.
                                alertMessage = "The Wurrd Client Interface plugin may not be installed on your server";
                            } else {
                                // If no status code was supplied, the message reads "Code = null".
                                alertMessage = "Unknown error: Code = " + httpStatusCode;
                            }
                        }
                    }

                    new AlertDialog.Builder(getActivity())
                            .setMessage(alertMessage)
                            .setPositiveButton(R.string.ok, null)
                            .create()
                            .show();
                }
            }

            @Override
            public void onServerDetailsComplete(ServerWebAccess.RequestStatus requestStatus, Object results) {

            }

            @Override
            public void onOperatorDetailsComplete(ServerWebAccess.RequestStatus requestStatus, Object results) {

            }

            @Override
            public void onCannedResponsesComplete(ServerWebAccess.RequestStatus requestStatus, Object results) {

            }

            @Override
            public void onUpdateThreadsComplete(ServerWebAccess.RequestStatus requestStatus, Object results) {

            }

            @Override
            public void onRefeshAccessComplete(ServerWebAccess.RequestStatus requestStatus, Object results) {

            }

            @Override
            public void onLogoutComplete(ServerWebAccess.RequestStatus requestStatus, Object results) {

            }

            @Override
            public void onPollForUpdatesComplete(ServerWebAccess.RequestStatus requestStatus, Object results) {

            }

            @Override
            public void onStartChatComplete(ServerWebAccess.RequestStatus requestStatus, Object results) {

            }

            @Override
            public void onCloseChatComplete(ServerWebAccess.RequestStatus requestStatus, Object results) {

            }

            @Override
            public void onPostMessagesComplete(ServerWebAccess.RequestStatus requestStatus, Object results) {

            }

            @Override
            public void onGetNewMessagesComplete(ServerWebAccess.RequestStatus requestStatus, Object results) {

            }

            @Override
            public void onPingThreadComplete(ServerWebAccess.RequestStatus requestStatus, Object results) {

            }
        };
    }

    /**
     * Logs in against Mibew, choosing the full REST or POST-only implementation from the last
     * summary.
     */
    private void loginWithMibew() {
        ServerWebAccess serverWebAccess;
        // m_supportsFullRest must have been set by onServerSummaryComplete before this runs.
        if (m_supportsFullRest) {
            // Server in question supports the full REST API so go ahead and use the
            // implementation which is based on that.
            m_logger.info("Creating Mibew2ServerWebAccess object which supports full REST API");
            serverWebAccess =
                    new Mibew2ServerWebAccess(m_applicationContext, m_serverURL,
                            m_serverWebAccessListener);
        } else {
            // The server in question supports ONLY basic HTTP POST. Use the implementation
            // which is based on that.
            m_logger.info("Creating Mibew2withPostSWA object which supports only HTTP POST");
            serverWebAccess =
                    new Mibew2withPostSWA(m_applicationContext, m_serverURL,
                            m_serverWebAccessListener);
        }

        // LHC login below builds the same argument keys, so both implementations expect them.
        Map<String, Object> loginArgs = new HashMap<String, Object>();
        loginArgs.put("swa.username.key", m_username);
        loginArgs.put("swa.password.key", m_password);
        serverWebAccess.loginOperator(loginArgs);
    }

    /**
     * Logs in against Live Helper Chat, with the same REST-or-POST choice as loginWithMibew.
     */
    private void loginWithLHC() {
        ServerWebAccess serverWebAccess;

        if (m_supportsFullRest) {
            // Server in question supports the full REST API so go ahead and use the
            // implementation which is based on that.
            m_logger.info("Creating LHCServerWebAccess object which supports full REST API");
            serverWebAccess =
                    new LHCServerWebAccess(m_applicationContext, m_serverURL,
                            m_serverWebAccessListener);
        } else {
            // The server in question supports ONLY basic HTTP POST. Use the implementation
            // which is based on that.
            m_logger.info("Creating LHCwithPostSWA object which supports only HTTP POST");
            serverWebAccess =
                    new LHCwithPostSWA(m_applicationContext, m_serverURL,
                            m_serverWebAccessListener);
        }

        Map<String, Object> loginArgs = new HashMap<String, Object>();
        loginArgs.put("swa.username.key", m_username);
        loginArgs.put("swa.password.key", m_password);
        serverWebAccess.loginOperator(loginArgs);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnAddServerInteractionListener {
        /**
         * Called once validation passes, just before the network requests start.
         */
        void onPreAddServer();
        /**
         * On success, provider is the newly added, already persisted provider. On failure it is
         * null.
         */
        void onAddServer(boolean success, ChatProvider provider);
        void onSetActivityTitle(String title);
    }
}
