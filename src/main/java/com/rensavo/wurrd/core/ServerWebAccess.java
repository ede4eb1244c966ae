/*
 * Wraps each chat-server call of an operator client in a Volley JSON request and reports the
 * outcome to one Listener as a RequestStatus plus a result map keyed by the SWA_ constants.
 * Subclasses supply a RequestBuilder (method, URL, body, headers) for each operation and parse the
 * server-specific parts of responses. This class queues the request, moves most response handling
 * onto a shared pool of ten threads and maps Volley failures to statuses. Token-protected calls
 * first ask the AccessTokenCurator whether a refresh is needed. If so, the operation and its
 * arguments go to the refresh operation, which lets one refresh request per instance run at a time
 * and then replays the operation.
 */
package com.rensavo.wurrd.core;

import android.content.Context;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.rensavo.wurrd.databinding.CannedResponseResponse;
import com.rensavo.wurrd.databinding.CloseChatResponse;
import com.rensavo.wurrd.databinding.GetNewMessagesResponse;
import com.rensavo.wurrd.databinding.LoginResponse;
import com.rensavo.wurrd.databinding.LogoutResponse;
import com.rensavo.wurrd.databinding.Operator;
import com.rensavo.wurrd.databinding.PingThreadResponse;
import com.rensavo.wurrd.databinding.PollUpdatesResponse;
import com.rensavo.wurrd.databinding.PostMessagesResponse;
import com.rensavo.wurrd.databinding.RefreshAccessResponse;
import com.rensavo.wurrd.databinding.Server;
import com.rensavo.wurrd.databinding.ServerSummaryResponse;
import com.rensavo.wurrd.databinding.StartChatResponse;
import com.rensavo.wurrd.databinding.UpdateThreadsResponse;
import com.rensavo.wurrd.interfaces.MessageBubbleContent;
import com.rensavo.wurrd.util.Constants;
import com.rensavo.wurrd.util.DBHelper;
import com.rensavo.wurrd.util.DeviceUtil;
import com.rensavo.wurrd.util.JSONUtil;
import com.rensavo.wurrd.util.NetworkingUtil;
import com.rensavo.wurrd.util.TimedProgressSynchronizer;
import com.rensavo.wurrd.util.WurrdSLF4AFactoryWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Abstract class for facilitating communication with a server.
 * <p/>
 * The communication is served through request builders and listener interfaces, each server
 * needs to implement.
 * <p/>
 * There are some complex operations in this class that are used by multiple servers. This class
 * implements those and exposes the required abstract functions that help in implementing the
 * complex functionality.
 */
public abstract class ServerWebAccess {
    /**********************
     * Input argument keys for Operations of this class
     **********************/

    //operator related keys
    public static final String SWA_USERNAME_KEY = "swa.username.key";
    public static final String SWA_PASSWORD_KEY = "swa.password.key";
    /**
     * SWA_CLIENT_ID_KEY and the device keys below are written by loginOperator into the caller's
     * own map before getLoginRequestBuilder runs, so callers supply only the username and
     * password.
     */
    public static final String SWA_CLIENT_ID_KEY = "swa.client.id.key";
    public static final String SWA_DEVICE_UUID_KEY = "swa.device.uuid.key";
    public static final String SWA_DEVICE_NAME_KEY = "swa.device.name.key";
    public static final String SWA_PLATFORM_KEY = "swa.platform.key";
    public static final String SWA_TYPE_KEY = "swa.type.key";
    public static final String SWA_DEVICE_OS_KEY = "swa.device.os.key";
    public static final String SWA_DEVICE_OS_VERSION_KEY = "swa.device.os.version.key";

    //server, thread and other keys
    public static final String SWA_AUTHORIZATION_KEY = "swa.authorization.key";
    /**
     * executePollForUpdates copies this entry unchanged from its arguments into its result map, so
     * the listener gets back whatever state the caller attached to the poll.
     */
    public static final String SWA_PROVIDER_STATE_KEY = "swa.provider.state.key";
    /**
     * Start chat and close chat copy this value from their arguments into their result maps, so
     * the listener can tell which thread a reply belongs to.
     */
    public static final String SWA_CHAT_THREAD_KEY = "swa.chat.thread.key";
    public static final String SWA_THREAD_MESSAGES_TO_POST_KEY = "swa.thread.messages.to.post.key";
    /**
     * Used as an output key: update threads stores the revision read through getLastrevison() of
     * the parsed response under it.
     */
    public static final String SWA_LAST_REVISION_KEY = "swa.last.revision.key";
    public static final String SWA_FORCE_TAKE_OVER_KEY = "swa.force.take.over.key";

    //request data
    /**
     * The requested operation to be executed after refreshing the access token
     */
    public static final String SWA_NEXT_OPERATION_KEY = "swa.next.operation.key";

    /**
     * The arguments for the next operation to be executed after refreshing the access token
     */
    public static final String SWA_NEXT_OPERATION_ARGS_KEY = "swa.next.operation.args.key";
    /**
     * Whatever the caller stores under this key is copied untouched into the result of server
     * summary, logout, start chat, post messages, ping, server details, operator details and
     * canned responses, on both success and error. Login, update threads, get new messages, poll
     * for updates and the close-chat error path do not carry it.
     */
    public static final String SWA_ON_ACTION_COMPLETE_KEY = "swa.on.action.complete.key";

    /**********************
     * Output argument keys for Operations of this class
     **********************/

    //generic parameters for all requests
    /**
     * The status of a request operation.
     * @see ServerWebAccess.RequestStatus
     */
    public static final String SWA_REQUEST_STATUS_KEY = "swa.request.status.key";

    /**
     * The error returned from the volley library
     * @see com.android.volley.VolleyError
     */
    public static final String SWA_VOLLEY_ERROR_KEY = "swa.volley.error.key";

    /**
     * The HTTP status code returned from the server as an integer. This is only set when the
     * volley error carries a network response.
     */
    public static final String SWA_HTTP_STATUS_CODE_KEY = "swa.http.status.code.key";

    /**
     * This key is set on the arguments of an operation that was queued behind a request to
     * refresh the access token when that refresh failed. We need that information to stop
     * execution of the client request operation.
     */
    public static final String SWA_REFRESH_REQUEST_STATUS_KEY = "swa.refresh.request.status.key";

    //get new messages parameters
    public static final String SWA_ISSUE_NEW_MESSAGE_NOTIFICATION
            = "swa.issue.new.message.notification.key";
    /**
     * Filled from m_threadManagerLocal.getLastRevisionUpdatedThreadMap(), read only after that
     * manager has processed a get-new-messages response.
     */
    public static final String SWA_REVISION_UPDATED_MAP_KEY = "swa.revision.updated.map.key";

    //Operation specific parameters
    public static final String SWA_SERVER_SUMMARY_KEY = "swa.server.summary.key";
    /**
     * After login this holds a persistence Server, but after a server details update it holds a
     * databinding Server, so readers must cast according to the operation that produced the map.
     */
    public static final String SWA_SERVER_KEY = "swa.server.key";
    /**
     * Likewise a persistence Operator after login, and the databinding Operator returned by
     * getOperatorFromDetailsResponse after an operator details update.
     */
    public static final String SWA_OPERATOR_KEY = "swa.operator.key";

    /**
     * A list of persistence Thread objects from which threads in the left or invited state have
     * already been removed by convertThreadJSONToDAO.
     */
    public static final String SWA_UPDATED_THREADS_KEY = "swa.updated.threads.key";
    public static final String SWA_NEW_MESSAGES_KEY = "swa.new.messages.key";
    /**
     * Holds exactly the list returned by the subclass's getThreadConfirmationsFromResponse for the
     * posted messages.
     */
    public static final String SWA_POSTED_MESSAGES_ACK_KEY = "swa.posted.messages.ack.key";

    /**
     * The whole parsed PollUpdatesResponse is stored, not a subset, so the listener reads whatever
     * fields it needs from it.
     */
    public static final String SWA_POLL_UPDATES_RESPONSE_KEY = "swa.poll.updates.response.key";
    public static final String SWA_PING_THREAD_RESPONSE_KEY = "swa.ping.thread.response.key";

    /**
     * Holds the value of getCannedresponses() taken from the object that the subclass parsed from
     * the raw response.
     */
    public static final String SWA_CANNED_RESPONSES_KEY = "swa.canned.responses.key";

    /**
     * Static, so all ServerWebAccess instances share these ten threads. Most response and error
     * callbacks are resubmitted here, and every refresh runs here. A refresh that waits on another
     * one occupies its thread for up to ten seconds per wait, so many simultaneous waiters reduce
     * the threads left for response handling.
     */
    private final static ExecutorService m_SWAThreadPool = Executors.newFixedThreadPool(10);

    protected Context m_context;
    protected String m_chatServerURL;
    /**
     * Created in the constructor from getClass(), so log lines carry the concrete subclass name
     * rather than this abstract class.
     */
    protected Logger m_logger;

    /**
     * Null until setAccessTokenCurator is called. Each public token-protected method dereferences
     * it first, and executeRefreshAccess asks it again after every wait.
     */
    protected AccessTokenCurator m_accessTokenCurator;
    /**
     * Null until setThreadManagerLocal is called. It turns ThreadJSON entries into persistence
     * threads and processes get-new-messages responses, in both cases on a pool thread.
     */
    protected ThreadManagerLocal m_threadManagerLocal;
    /**
     * May be null. Requests are still sent and most parsing still happens, but each report to the
     * listener is guarded and skipped.
     */
    private Listener m_listener;

    /**
     * Coordinates refresh access. Its monitor serializes the in-progress check against the
     * response handlers, its in-progress flag marks a refresh request in flight, and its
     * getDuration() value bounds how many waits a caller makes.
     */
    private TimedProgressSynchronizer m_refreshAccessProgressSynchronizer;

    /**
     * The curator and the thread manager start out null. They must be injected through their
     * setters before token-protected operations are called or thread and message responses arrive.
     */
    public ServerWebAccess(Context context, String chatServerURL, Listener listener){
        m_context = context;
        m_logger = WurrdSLF4AFactoryWrapper.getInstance(m_context).getLogger(getClass());
        m_chatServerURL = chatServerURL;
        m_listener = listener;

        m_accessTokenCurator = null;
        m_threadManagerLocal = null;

        // There is one synchronizer per instance, so refreshes on different ServerWebAccess
        // instances never wait on each other.
        m_refreshAccessProgressSynchronizer = new TimedProgressSynchronizer();

        //since the operations in this class request for refresh access and the refresh access can
        //also be invoked from different services at the same time, we need a synchronized
        //operation to ensure only one thread of execution is launching the refresh token request.
        m_refreshAccessOperation = new RequestOperation() {
            @Override
            public void execute(Map<String, Object> args) {
                // Submitted to the pool rather than run inline because executeRefreshAccess may
                // block in wait(). Running it on the caller's thread would stall that caller for
                // up to ten seconds per wait.
                m_SWAThreadPool.submit(new SWAThreadPoolTask(args) {
                    @Override
                    public void run() {
                        // The cast is unchecked: m_argument is the args map captured when this
                        // task was created.
                        executeRefreshAccess((Map<String, Object>) m_argument);
                    }
                });
            }
        };


        // Every operation other than refresh runs on the calling thread. It only builds and queues
        // a Volley request, so it returns at once. When replayed after a refresh, it runs on the
        // pool thread that handled that refresh.
        m_updateThreadsOperation = new RequestOperation() {
            @Override
            public void execute(Map<String, Object> args) {
                executeUpdateThreads(args);
            }
        };

        m_startChatOperation = new RequestOperation() {
            @Override
            public void execute(Map<String, Object> args) {
                executeStartChat(args);
            }
        };

        m_closeChatOperation = new RequestOperation() {
            @Override
            public void execute(Map<String, Object> args) {
                executeCloseChat(args);
            }
        };

        m_postMessagesOperation = new RequestOperation() {
            @Override
            public void execute(Map<String, Object> args) {
                executePostMessages(args);
            }
        };

        m_getNewMessagesOperation = new RequestOperation() {
            @Override
            public void execute(Map<String, Object> args) {
                executeGetNewMessages(args);
            }
        };

        // Logout is reached only from logoutOperator and never through the refresh path, which is
        // why its executor has no refresh-failure check.
        m_logoutOperation = new RequestOperation() {
            @Override
            public void execute(Map<String, Object> args) {
                executeLogoutOperator(args);
            }
        };

        m_pollForUpdatesOperation = new RequestOperation() {
            @Override
            public void execute(Map<String, Object> args) {
                executePollForUpdates(args);
            }
        };

        m_pingThreadOperation = new RequestOperation() {
            @Override
            public void execute(Map<String, Object> args) {
                executePingThread(args);
            }
        };

        m_serverDetailsOperation = new RequestOperation() {
            @Override
            public void execute(Map<String, Object> args) {
                executeServerDetails(args);
            }
        };

        m_operatorDetailsOperation = new RequestOperation() {
            @Override
            public void execute(Map<String, Object> args) {
                executeOperatorDetails(args);
            }
        };

        m_updateCannedResponsesOperation = new RequestOperation() {
            @Override
            public void execute(Map<String, Object> args) {
                executeCannedResponses(args);
            }
        };

    }

    /************************************************************************
     *
     *
     *                  *** Parameters ***
     *
     * All input parameters of operations exposed by this class are passed as Map<String, Object>.
     * The keys of this map were listed and explained above.
     *
     * ...
     * Map<String, Object> args = new HashMap<>();
     * args.put(SWA_USERNAME_KEY, username);
     * args.put(SWA_PASSWORD_KEY, password);
     * ...
     * chatServer.loginOperator(args);
     *
     * After the completion of the operation, the listener is invoked and the result or status passed
     * onto it as a Map<String, Object>. The keys of this map were listed and explained above and the
     * implementation of the listener can extract the result and status for manipulation, as follows:
     *
     * @Override
     * public void onLoginComplete(RequestStatus status, Object result) {
     *      ServerWebAccess.RequestStatus requestStatus = status;
     *      Map<String, Object> resultMap = (Map<String, Object>) result;
     *      com.rensavo.wurrd.persistence.Operator operator =
     *              (com.rensavo.wurrd.persistence.Operator) resultMap.get(ServerWebAccess.SWA_OPERATOR_KEY);
     *      ...
     * }
     *
     *
     *
     */

    /****************************
     *
     *
     * Server summary given a server URL. No server data needs to be passed except the URL, which
     * is passed in the constructor.
     *
     * parameters : none
     *
     * result : Positive result as an instance of ServerSummaryResponse in result
     * Map<String, Object> keyed by SWA_SERVER_SUMMARY_KEY
     *
     * status : SUCCESS, FAILED, SERVER_UNREACHABLE
     *
     * @param arguments
     */
    public void serverSummary(final Map<String, Object> arguments) {
        // A null map is rejected immediately. An empty map is accepted, since nothing from the
        // arguments is read here except the optional completion entry.
        if (arguments == null)
            throw new IllegalArgumentException("arguments cannot be null");

        // No token check is made here. Server summary is sent without consulting the curator, so
        // it can run before setAccessTokenCurator has been called.
        final RequestBuilder builder = getServerSummaryRequestBuilder(arguments);
        // This request does not override getHeaders, so headers placed on the builder are not
        // sent. Only the method, URL and body from the builder are used.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest (
                builder.getMethod(),
                builder.getUrl(),
                (JSONObject)builder.getParameters(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        m_logger.debug("Server summary success: " + response.toString());
                        if(m_listener != null)
                        {
                            // On an HTTP success the status is always SUCCESS. The body's message
                            // field is not consulted, unlike in several later operations.
                            RequestStatus status = RequestStatus.SUCCESS;

                            ServerSummaryResponse serverSummary = JSONUtil.parseServerSummaryResponse(response);
                            HashMap<String, Object> result = new HashMap<>();
                            result.put(SWA_SERVER_SUMMARY_KEY, serverSummary);
                            result.put(SWA_ON_ACTION_COMPLETE_KEY, arguments.get(SWA_ON_ACTION_COMPLETE_KEY));
                            m_listener.onServerSummaryComplete(status, result);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        m_logger.debug(error.toString());
                        if(m_listener != null) {
                            // Example traces: an HTTP error whose JSON body is
                            // {"message":"ExpiredAccessToken"} yields EXPIRED_ACCESS_TOKEN plus
                            // the HTTP code. A timeout yields SERVER_UNREACHABLE with no code. A
                            // body with no message field makes getString throw, which leaves
                            // FAILED.
                            Map<String, Object> result = generateSWAOperationError(error,
                                    new ProcessResponseError() {
                                        @Override
                                        public RequestStatus getRequestStatus(JSONObject jResponse)
                                                throws JSONException
                                        {
                                            return RequestStatus.mapServerStatus(
                                                jResponse.getString("message"));
                                        }
                                    });
                            result.put(SWA_ON_ACTION_COMPLETE_KEY, arguments.get(SWA_ON_ACTION_COMPLETE_KEY));
                            // The status handed to the listener is the same value stored under
                            // SWA_REQUEST_STATUS_KEY in the result, so both always agree.
                            m_listener.onServerSummaryComplete(
                                (RequestStatus)result.get(SWA_REQUEST_STATUS_KEY), result);
                        }
                    }
                }
        );
        // Add the request to the RequestQueue.
        NetworkingUtil.getInstance(m_context).getRequestQueue().add(jsObjRequest);
    }

    /**
     * Operator login to a given server.
     *
     * Operator parameters: The parameters are assumed to be in the arguments!
     *
     * parameters: username, password
     *
     * result: Positive result as the server and operator data keyed by SWA_SERVER_KEY and
     * SWA_OPERATOR_KEY.
     *
     * status : SUCCESS, FAILED, BAD_USERNAME_PASSWROD, SERVER_UNREACHABLE, SERVER_ALREADY_EXISTS
     *
     * @param arguments
     */
    public void loginOperator(Map<String, Object> arguments) {
        if (arguments == null)
            throw new IllegalArgumentException("arguments cannot be null");

        //add the device info to the arguments map for the login request builder
        DeviceUtil deviceUtil = DeviceUtil.getInstance(m_context);
        // The device fields go into the caller's own map, so they remain there after the call
        // returns. The builder below reads them from that map.
        arguments.put(SWA_DEVICE_UUID_KEY, deviceUtil.getDeviceuuid());
        arguments.put(SWA_PLATFORM_KEY, "android");
        arguments.put(SWA_TYPE_KEY, deviceUtil.getType());
        arguments.put(SWA_DEVICE_NAME_KEY, deviceUtil.getDeviceName());
        arguments.put(SWA_DEVICE_OS_KEY, deviceUtil.getOs());
        arguments.put(SWA_DEVICE_OS_VERSION_KEY, deviceUtil.getOsVersion());
        // The same fixed client id string is sent with every login from this class.
        arguments.put(SWA_CLIENT_ID_KEY, "AABBB-CCCCC-DEFGHIJ");

        final RequestBuilder builder = getLoginRequestBuilder(arguments);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest (
                builder.getMethod(),
                builder.getUrl(),
                (JSONObject)builder.getParameters(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        m_logger.debug("Login success");
                        if(m_listener != null) {
                            RequestStatus status = RequestStatus.SUCCESS;

                            LoginResponse responseBinding = JSONUtil.parseLoginResponse(response);

                            // The subclass extracts the server and operator because response
                            // layouts differ by server. Both are then converted into persistence
                            // objects for the listener.
                            Server server = getServerFromResponse(responseBinding);
                            Operator theOperator = getOperatorFromResponse(responseBinding);

                            com.rensavo.wurrd.persistence.Server serverData
                                    = server.createNewServerDAOFromSelf();
                            com.rensavo.wurrd.persistence.Operator operatorData
                                    = theOperator.createNewOperatorDAOFromSelf();

                            // The URL is set from the constructor argument before the duplicate
                            // check, so the check compares a server record that carries the URL
                            // this instance talks to.
                            serverData.setServerURL(m_chatServerURL);

                            DBHelper dbHelper = DBHelper.getInstance(m_context);
                            // This database lookup runs on the thread Volley delivers the response
                            // on, because login's callback is not moved to the pool. A duplicate
                            // reports SERVER_ALREADY_EXISTS with a null result, so listeners must
                            // test for null before casting.
                            if(dbHelper.isDuplicateServer(serverData)){
                                m_listener.onLoginComplete(RequestStatus.SERVER_ALREADY_EXISTS, null);
                            }
                            else{
                                HashMap<String, Object> result = new HashMap<>();
                                result.put(SWA_SERVER_KEY, serverData);
                                result.put(SWA_OPERATOR_KEY, operatorData);
                                // On success the result holds only the server and the operator. No
                                // completion entry is copied for login.
                                m_listener.onLoginComplete(status, result);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        m_logger.debug(error.toString());
                        if(m_listener != null) {
                            // Errors are mapped the same way as for server summary. For example,
                            // an error body {"message":"BadUsernameOrPassword"} becomes
                            // BAD_USERNAME_PASSWROD.
                            Map<String, Object> result = generateSWAOperationError(error,
                                    new ProcessResponseError() {
                                        @Override
                                        public RequestStatus getRequestStatus(JSONObject jResponse)
                                                throws JSONException
                                        {
                                            return RequestStatus.mapServerStatus(
                                                jResponse.getString("message"));
                                        }
                                    });
                            m_listener.onLoginComplete(
                                (RequestStatus)result.get(SWA_REQUEST_STATUS_KEY), result);
                        }
                    }
                }
        ){
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                // Headers are fetched from the builder each time Volley asks for them. The result
                // is never null, because the builder creates an empty map on first access.
                return builder.getHeaders();
            }
        };

        // Access the RequestQueue through your singleton class.
        NetworkingUtil.getInstance(m_context).getRequestQueue().add(jsObjRequest);
    }

    /****************************
     *
     * Operator logout from a given server.
     *
     * No Parameters
     *
     * result : Only the SWA_ON_ACTION_COMPLETE_KEY entry of the arguments
     *
     * status : SUCCESS, FAILED
     *
     * @param arguments
     */
    public void logoutOperator(Map<String, Object> arguments) {
        // Logout skips the access-token check and goes straight to its executor on the calling
        // thread.
        m_logoutOperation.execute(arguments);
    }

    /****************************
     *
     * Given a refresh token from the parameters, it requests a new access token.
     *
     * parameters : none
     *
     * result : Positive Result as a single record Map<String, Object> keyed by
     * SWA_AUTHORIZATION_KEY
     *
     * status : SUCCESS, FAILED
     *
     * @param arguments
     */
    public void refreshOperatorAccessToken(Map<String, Object> arguments) {
        // Here the caller's own map is given to the refresh operation. Without
        // SWA_NEXT_OPERATION_KEY nothing is replayed, and only onRefeshAccessComplete reports the
        // outcome. The call returns at once because the refresh runs on the pool.
        m_refreshAccessOperation.execute(arguments);
    }

    /****************************
     *
     * Update threads associated with an operator.
     *
     *
     * parameters : none
     *
     * result : Positive Result as the list of threads keyed by SWA_UPDATED_THREADS_KEY and the
     * last revision keyed by SWA_LAST_REVISION_KEY
     *
     * status : SUCCESS, FAILED, REFRESH_TOKEN_FAILED, RESPONSE_PARSE_ERROR,
     * SERVER_UNREACHABLE, EXPIRED_ACCESS_TOKEN
     *
     * @param arguments
     */
    public void updateThreads(Map<String, Object> arguments) {
        // Throws NullPointerException if setAccessTokenCurator was never called. When no refresh
        // is needed, the operation runs right away. Otherwise it is handed to the refresh
        // operation to be replayed after the refresh.
        if(!m_accessTokenCurator.accessTokenRefeshNeeded()) {
            m_updateThreadsOperation.execute(arguments);
        }
        else{
            // A new wrapper map is built each time, so the refresh keys never land in the caller's
            // map. The caller's map travels as SWA_NEXT_OPERATION_ARGS_KEY and receives
            // SWA_REFRESH_REQUEST_STATUS_KEY if the refresh fails.
            HashMap<String, Object> refreshArgs = new HashMap<>();
            refreshArgs.put(SWA_NEXT_OPERATION_KEY, m_updateThreadsOperation);
            refreshArgs.put(SWA_NEXT_OPERATION_ARGS_KEY, arguments);
            m_refreshAccessOperation.execute(refreshArgs);
        }
    }

    /********************************
     *
     * Start a chat on a thread.
     *
     * parameters : the chat thread keyed by SWA_CHAT_THREAD_KEY
     *
     * result : The chat thread keyed by SWA_CHAT_THREAD_KEY.
     *
     * status : SUCCESS, FAILED, REFRESH_TOKEN_FAILED, EXPIRED_ACCESS_TOKEN, SERVER_UNREACHABLE
     *
     * @param arguments
     */
    public void startChat(Map<String, Object> arguments) {
        // Same refresh-gated dispatch as updateThreads. A failed refresh comes back through
        // onStartChatComplete with REFRESH_TOKEN_FAILED and the original arguments as the result.
        if(!m_accessTokenCurator.accessTokenRefeshNeeded()) {
            m_startChatOperation.execute(arguments);
        }
        else{
            HashMap<String, Object> refreshArgs = new HashMap<>();
            refreshArgs.put(SWA_NEXT_OPERATION_KEY, m_startChatOperation);
            refreshArgs.put(SWA_NEXT_OPERATION_ARGS_KEY, arguments);
            m_refreshAccessOperation.execute(refreshArgs);
        }
    }

    /********************************
     *
     * Close a chat given a thread
     *
     * parameters : the chat thread keyed by SWA_CHAT_THREAD_KEY
     *
     * result : The chat thread keyed by SWA_CHAT_THREAD_KEY.
     *
     * status : SUCCESS, FAILED, REFRESH_TOKEN_FAILED, EXPIRED_ACCESS_TOKEN, SERVER_UNREACHABLE
     *
     * @param arguments
     */
    public void closeChat(Map<String, Object> arguments) {
        // A failed refresh reaches onCloseChatComplete as REFRESH_TOKEN_FAILED, and no close
        // request is sent.
        if(!m_accessTokenCurator.accessTokenRefeshNeeded()) {
            m_closeChatOperation.execute(arguments);
        }
        else{
            HashMap<String, Object> refreshArgs = new HashMap<>();
            refreshArgs.put(SWA_NEXT_OPERATION_KEY, m_closeChatOperation);
            refreshArgs.put(SWA_NEXT_OPERATION_ARGS_KEY, arguments);
            m_refreshAccessOperation.execute(refreshArgs);
        }
    }

    /**************************************
     *
     * Post new messages to a given server.
     *
     *
     * parameters: the messages keyed by SWA_THREAD_MESSAGES_TO_POST_KEY
     *
     * result: Positive Result as the list of PMThreadConfirmation keyed by
     * SWA_POSTED_MESSAGES_ACK_KEY.
     *
     * status : SUCCESS, FAILED, REFRESH_TOKEN_FAILED, EXPIRED_ACCESS_TOKEN, SERVER_UNREACHABLE,
     * RESPONSE_PARSE_ERROR
     *
     * @param arguments
     */
    public void postMessages(Map<String, Object> arguments) {
        // If a refresh is needed, the messages are not posted until it completes. If the refresh
        // fails they are never sent, and onPostMessagesComplete reports REFRESH_TOKEN_FAILED.
        if(!m_accessTokenCurator.accessTokenRefeshNeeded()) {
            m_postMessagesOperation.execute(arguments);
        }
        else{
            HashMap<String, Object> refreshArgs = new HashMap<>();
            refreshArgs.put(SWA_NEXT_OPERATION_KEY, m_postMessagesOperation);
            refreshArgs.put(SWA_NEXT_OPERATION_ARGS_KEY, arguments);
            m_refreshAccessOperation.execute(refreshArgs);
        }
    }
    /********************************
     *
     * Get new incoming messages for a thread given a server.
     *
     * parameters: thread ID
     *
     * result : Positive result as the list of new messages keyed by SWA_NEW_MESSAGES_KEY
     *
     * status : SUCCESS, FAILED, REFRESH_TOKEN_FAILED, EXPIRED_ACCESS_TOKEN,
     * SERVER_UNREACHABLE, RESPONSE_PARSE_ERROR
     *
     * @param arguments
     */
    public void getNewMessages(Map<String, Object> arguments) {
        // Same pattern. After a failed refresh the result handed to onGetNewMessagesComplete is
        // the caller's own arguments map, not a map of messages.
        if(!m_accessTokenCurator.accessTokenRefeshNeeded()) {
            m_getNewMessagesOperation.execute(arguments);
        }
        else{
            HashMap<String, Object> refreshArgs = new HashMap<>();
            refreshArgs.put(SWA_NEXT_OPERATION_KEY, m_getNewMessagesOperation);
            refreshArgs.put(SWA_NEXT_OPERATION_ARGS_KEY, arguments);
            m_refreshAccessOperation.execute(refreshArgs);
        }
    }

    /*******************************
     *
     * Poll for updates from server.
     *
     * result: PollUpdatesResponse - the raw response from the server
     *
     * status : SUCCESS, FAILED, REFRESH_TOKEN_FAILED, EXPIRED_ACCESS_TOKEN, RESPONSE_PARSE_ERROR
     * SERVER_UNREACHABLE
     *
     * @param arguments
     */
    public void pollForUpdates(Map<String, Object> arguments) {
        // If the access token needs a refresh, the poll waits for the refresh operation and is
        // then replayed on a pool thread.
        if(!m_accessTokenCurator.accessTokenRefeshNeeded()) {
            m_pollForUpdatesOperation.execute(arguments);
        }
        else{
            HashMap<String, Object> refreshArgs = new HashMap<>();
            refreshArgs.put(SWA_NEXT_OPERATION_KEY, m_pollForUpdatesOperation);
            refreshArgs.put(SWA_NEXT_OPERATION_ARGS_KEY, arguments);
            m_refreshAccessOperation.execute(refreshArgs);
        }
    }

    /*******************************
     *
     * Ping an active thread on the server.
     *
     * result: PingThreadResponse keyed by SWA_PING_THREAD_RESPONSE_KEY
     *
     * status: SUCCESS, FAILED, REFRESH_TOKEN_FAILED, EXPIRED_ACCESS_TOKEN, SERVER_UNREACHABLE
     *
     * @param arguments
     */
    public void pingThread(Map<String, Object> arguments) {
        // A ping that has to wait for a refresh is sent only after that refresh has finished, or
        // is reported as REFRESH_TOKEN_FAILED.
        if(!m_accessTokenCurator.accessTokenRefeshNeeded()) {
            m_pingThreadOperation.execute(arguments);
        }
        else{
            HashMap<String, Object> refreshArgs = new HashMap<>();
            refreshArgs.put(SWA_NEXT_OPERATION_KEY, m_pingThreadOperation);
            refreshArgs.put(SWA_NEXT_OPERATION_ARGS_KEY, arguments);
            m_refreshAccessOperation.execute(refreshArgs);
        }
    }

    /********************************
     *
     * Get an update chat server information for a given server.
     *
     * result : Positive Result as an instance of Server keyed by SWA_SERVER_KEY
     *
     * status : SUCCESS, FAILED, REFRESH_TOKEN_FAILED, EXPIRED_ACCESS_TOKEN, SERVER_UNREACHABLE
     *
     * @param arguments - argument for the chat server details
     */
    public void updateServerDetails(Map<String, Object> arguments) {
        // Same dispatch as the other token-protected operations, with failures reported through
        // onServerDetailsComplete.
        if(!m_accessTokenCurator.accessTokenRefeshNeeded()) {
            m_serverDetailsOperation.execute(arguments);
        }
        else{
            HashMap<String, Object> refreshArgs = new HashMap<>();
            refreshArgs.put(SWA_NEXT_OPERATION_KEY, m_serverDetailsOperation);
            refreshArgs.put(SWA_NEXT_OPERATION_ARGS_KEY, arguments);
            m_refreshAccessOperation.execute(refreshArgs);
        }
    }

    /********************************
     *
     * Get operator details from the chat server.
     *
     * parameters : None.
     *
     * result : Positive Result as an instance of Operator result
     *
     * status : SUCCESS, FAILED, REFRESH_TOKEN_FAILED, EXPIRED_ACCESS_TOKEN, SERVER_UNREACHABLE
     *
     * @param arguments - argument for the operator details
     */
    public void updateOperatorDetails(Map<String, Object> arguments) {
        // Same dispatch, with failures reported through onOperatorDetailsComplete.
        if(!m_accessTokenCurator.accessTokenRefeshNeeded()) {
            m_operatorDetailsOperation.execute(arguments);
        }
        else{
            HashMap<String, Object> refreshArgs = new HashMap<>();
            refreshArgs.put(SWA_NEXT_OPERATION_KEY, m_operatorDetailsOperation);
            refreshArgs.put(SWA_NEXT_OPERATION_ARGS_KEY, arguments);
            m_refreshAccessOperation.execute(refreshArgs);
        }
    }

    /********************************
     *
     * Update canned responses from server.
     *
     * parameters: None.
     *
     * result : Positive Result as the canned responses keyed by SWA_CANNED_RESPONSES_KEY
     *
     * status : SUCCESS, FAILED, REFRESH_TOKEN_FAILED, EXPIRED_ACCESS_TOKEN, SERVER_UNREACHABLE
     *
     * @param arguments - argument for the canned responses
     */
    public void updateCannedResponses(Map<String, Object> arguments) {
        // Same dispatch, with failures reported through onCannedResponsesComplete.
        if(!m_accessTokenCurator.accessTokenRefeshNeeded()) {
            m_updateCannedResponsesOperation.execute(arguments);
        }
        else{
            HashMap<String, Object> refreshArgs = new HashMap<>();
            refreshArgs.put(SWA_NEXT_OPERATION_KEY, m_updateCannedResponsesOperation);
            refreshArgs.put(SWA_NEXT_OPERATION_ARGS_KEY, arguments);
            m_refreshAccessOperation.execute(refreshArgs);
        }
    }

    /********************************
     *
     * Set the access token curator for this server web access.
     *
     * @param accessTokenCurator
     */
    public void setAccessTokenCurator(AccessTokenCurator accessTokenCurator)
    {
        // Must be called before any token-protected public method, because the constructor leaves
        // the curator null and those methods dereference it immediately.
        m_accessTokenCurator = accessTokenCurator;
    }

    /********************************
     *
     * Set the thread manager for this server web access.
     *
     * @param threadManagerLocal
     */
    public void setThreadManagerLocal(ThreadManagerLocal threadManagerLocal)
    {
        // Must be set before update-threads or get-new-messages responses arrive, since both
        // dereference it on a pool thread.
        m_threadManagerLocal = threadManagerLocal;
    }

    ///////////////////////////////////
    /// subclass implementations
    //////////////////////////////////
    protected abstract RequestBuilder getServerSummaryRequestBuilder(Map<String, Object> arguments);

    /**
     * Receives the caller's map with the device keys and client id already added.
     */
    protected abstract RequestBuilder getLoginRequestBuilder(Map<String, Object> arguments);

    /**
     * Receives the map that reached executeRefreshAccess. That is the wrapper map holding the
     * next-operation entries, or the caller's map when refreshOperatorAccessToken was used.
     */
    protected abstract RequestBuilder getRefreshAccessRequestBuilder(Map<String, Object> arguments);

    /**
     * Callers cast getParameters() to JSONObject for every builder returned by these getters, so
     * the parameters must be a JSONObject or null.
     */
    protected abstract RequestBuilder getUpdateThreadsRequestBuilder(Map<String, Object> arguments);

    protected abstract RequestBuilder getStartChatRequestBuilder(Map<String, Object> arguments);

    protected abstract RequestBuilder getCloseChatRequestBuilder(Map<String, Object> arguments);

    protected abstract RequestBuilder getPostMessagesRequestBuilder(Map<String, Object> arguments);

    protected abstract RequestBuilder getGetNewMessagesRequestBuilder(Map<String, Object> arguments);

    /**
     * Poll is the only operation whose Volley request object is built by the subclass. This class
     * supplies the two listeners, which must be wired into the returned request for the poll to
     * report anything.
     */
    protected abstract Request getPollForUpdatesRequest(RequestBuilder builder,
                                                        Response.Listener<JSONObject>  responseListener,
                                                        Response.ErrorListener errorListener);

    protected abstract RequestBuilder getPollForUpdatesRequestBuilder(Map<String, Object> arguments);

    protected abstract RequestBuilder getPingThreadRequestBuilder(Map<String, Object> arguments);

    protected abstract RequestBuilder getServerDetailsRequestBuilder(Map<String, Object> arguments);

    protected abstract RequestBuilder getOperatorDetailsRequestBuilder(Map<String, Object> arguments);

    protected abstract RequestBuilder getCannedResponsesRequestBuilder(Map<String, Object> arguments);

    protected abstract RequestBuilder getLogoutOperatorRequestBuilder(Map<String, Object> arguments);

    protected abstract void onServerDetailsUpdated();

    protected abstract void onOperatorDetailsUpdated();

    /**
     * Called on a pool thread with the parsed update-threads response. The list it returns is
     * filtered by convertThreadJSONToDAO before it reaches the listener.
     */
    protected abstract List<com.rensavo.wurrd.databinding.ThreadJSON> getThreadsFromResponse(UpdateThreadsResponse response);

    protected abstract List<com.rensavo.wurrd.databinding.PMThreadConfirmation> getThreadConfirmationsFromResponse(PostMessagesResponse response);

    /**
     * Called on Volley's delivery thread during login. createNewServerDAOFromSelf is then called
     * on the returned value.
     */
    protected abstract Server getServerFromResponse(LoginResponse loginResponse);

    protected abstract Operator getOperatorFromResponse(LoginResponse loginResponse);

    /**
     * Receives the raw JSON response, not a JSONUtil-parsed binding as the login variants do.
     */
    protected abstract Operator getOperatorFromDetailsResponse(JSONObject response);

    /**
     * Must return an object whose getMessage() decides the canned-responses status and whose
     * getCannedresponses() becomes the result entry.
     */
    protected abstract CannedResponseResponse getCannedResponsesFromResponse(JSONObject response);

    protected abstract String getUpdatePluginsMessage();

    protected abstract boolean hasMinimumPlugins();

    protected abstract boolean hasLatestPlugins();

    protected abstract boolean supportsTypingNotifications();

    protected abstract boolean supportsVisitorFootPrint();

    protected abstract boolean supportsServerDetailsUpdate();

    protected abstract boolean supportsOperatorDetailsUpdate();

    protected abstract boolean supportsCannedResponses();

    /******************************************************************
     *
     *                 *** Operation List ***
     *
     ******************************************************************/

    /**
     * The operations exposed publicly by the methods of this class.
     */
    public static enum Operation{
        SERVER_INFO,
        LOGIN,
        LOGOUT,
        REFRESH_ACCESS,
        UPDATE_THREADS,
        GET_NEW_MESSAGES,
        POST_MESSAGES,
        START_CHAT,
        CLOSE_CHAT,
        PING_THREAD,
        POLL_FOR_UPDATES,
        OPERATOR_INFO,
        UPDATE_CANNED_RESPONSES
    }
    /**
     * The implementations behind the operations exposed publicly via the methods of this class.
     * An operation is handed to the refresh access operation when it has to run after the
     * access token is refreshed.
     */
    private RequestOperation m_refreshAccessOperation;

    //update threads
    private RequestOperation m_updateThreadsOperation;

    //start chat
    private RequestOperation m_startChatOperation;

    //close chat
    private RequestOperation m_closeChatOperation;

    //post messages
    private RequestOperation m_postMessagesOperation;

    //get new messages
    private RequestOperation m_getNewMessagesOperation;

    //logout operator
    private RequestOperation m_logoutOperation;

    //poll for updates
    private RequestOperation m_pollForUpdatesOperation;

    //ping thread
    private RequestOperation m_pingThreadOperation;

    //server details
    private RequestOperation m_serverDetailsOperation;

    //operator details
    private RequestOperation m_operatorDetailsOperation;

    //canned responses
    private  RequestOperation m_updateCannedResponsesOperation;

    /**********************************************************************
     *
     *                     *** Listener ***
     *
     *
     **********************************************************************/
    public interface Listener{
        /**
         * The result is always a Map<String,Object>, except for login's SERVER_ALREADY_EXISTS
         * case, which passes null. After a failed refresh, the result is the operation's own
         * arguments map.
         */
        public abstract void onServerSummaryComplete(RequestStatus status, Object result);
        /**
         * Callbacks for most operations run on the shared pool threads. Server summary, login and
         * the poll-for-updates error run on the thread Volley delivers on, so implementations must
         * not assume any particular thread.
         */
        public abstract void onLoginComplete(RequestStatus status, Object result);
        public abstract void onLogoutComplete(RequestStatus status, Object result);
        /**
         * Receives SWA_AUTHORIZATION_KEY on success, or the error map on failure. It is called
         * while the refresh synchronizer's monitor is held, so a slow implementation delays every
         * caller waiting on a refresh.
         */
        public abstract void onRefeshAccessComplete(RequestStatus status, Object result);
        public abstract void onUpdateThreadsComplete(RequestStatus status, Object result);
        public abstract void onStartChatComplete(RequestStatus status, Object result);
        public abstract void onCloseChatComplete(RequestStatus status, Object result);
        public abstract void onPostMessagesComplete(RequestStatus status, Object result);
        public abstract void onGetNewMessagesComplete(RequestStatus status, Object result);
        public abstract void onPingThreadComplete(RequestStatus status, Object result);
        /**
         * Receives the parsed response and the echoed provider state on success. No completion
         * entry is included.
         */
        public abstract void onPollForUpdatesComplete(RequestStatus status, Object result);
        public abstract void onServerDetailsComplete(RequestStatus status, Object result);
        public abstract void onOperatorDetailsComplete(RequestStatus status, Object result);
        public abstract void onCannedResponsesComplete(RequestStatus status, Object result);
    }

    /**********************************************************************
     *
     *                     *** Enumeration and Helper Classes ***
     *
     *
     **********************************************************************/
    /**
     * Enumeration that represents the result (or status) from each operation request.
     */
    public static enum RequestStatus{
        /**
         * Statuses come from three places: mapServerStatus on the server's message text,
         * generateSWAOperationError for Volley failures, and fixed values set by this class such
         * as SUCCESS, SERVER_ALREADY_EXISTS and REFRESH_TOKEN_FAILED.
         */
        SUCCESS,
        SERVER_UNREACHABLE,
        EXPIRED_ACCESS_TOKEN,
        NEW_TOKEN_GENERATED,
        FAILED,
        BAD_USERNAME_PASSWROD,
        RESPONSE_PARSE_ERROR,
        SERVER_ALREADY_EXISTS,
        CONFIRM_TAKE_OVER,
        CANNOT_TAKE_OVER,
        CANNOT_VIEW_THREAD,
        CANNOT_TAKE_THREAD,
        REFRESH_TOKEN_FAILED; //used by methods when the refresh token operation failed for any reason

        /**
         *
         * @param status The status reported by the web service in JSON format
         */
        public static RequestStatus mapServerStatus(String status){
            // Matching is exact and case-sensitive. "Success" gives SUCCESS, while "success" falls
            // through to FAILED, as does any unrecognised text. A null status throws
            // NullPointerException from equals. SERVER_UNREACHABLE, RESPONSE_PARSE_ERROR,
            // SERVER_ALREADY_EXISTS and REFRESH_TOKEN_FAILED are never produced here.
            return status.equals("Success") ? RequestStatus.SUCCESS :
                   status.equals("BadUsernameOrPassword") ? RequestStatus.BAD_USERNAME_PASSWROD :
                   status.equals("ExpiredAccessToken") ? RequestStatus.EXPIRED_ACCESS_TOKEN :
                   status.equals("NewTokenGenerated") ? RequestStatus.NEW_TOKEN_GENERATED :
                   status.equals("ConfirmTakeover") ? RequestStatus.CONFIRM_TAKE_OVER :
                   status.equals("CannotTakeover") ? RequestStatus.CANNOT_TAKE_OVER :
                   status.equals("CannotViewThreads") ? RequestStatus.CANNOT_VIEW_THREAD :
                   status.equals("CannotTakeThread") ? RequestStatus.CANNOT_TAKE_THREAD :
                   FAILED;
        }
    }

    /**
     * Starts from FAILED and refines it by the Volley error class. Only errors that reach the last
     * branch and carry a network response get an HTTP code and have their body handed to
     * processError. The returned map is new and mutable, so callers add their own entries before
     * notifying the listener.
     */
    private Map<String, Object> generateSWAOperationError(VolleyError volleyError, ProcessResponseError processError){
        RequestStatus requestStatus = RequestStatus.FAILED;
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put(SWA_VOLLEY_ERROR_KEY, volleyError);
        // Timeouts and connection failures mean no usable reply, hence SERVER_UNREACHABLE. They
        // are tested before the response branch, so they never carry an HTTP code.
        if(volleyError instanceof TimeoutError
           || volleyError instanceof NoConnectionError
           || volleyError instanceof NetworkError) {
            requestStatus = RequestStatus.SERVER_UNREACHABLE;
        }
        else if (volleyError instanceof ParseError) {
            // Volley raises ParseError when a reply arrived but could not be turned into a JSON
            // object.
            requestStatus = RequestStatus.RESPONSE_PARSE_ERROR;
        }
        else {
            // Any other VolleyError, such as a server or authentication error, is inspected
            // through its network response here.
            NetworkResponse response = volleyError.networkResponse;
            if (response != null) {
                // Stored autoboxed as an Integer, so readers must unbox it from that type.
                resultMap.put(SWA_HTTP_STATUS_CODE_KEY, response.statusCode);
                if (processError != null) {
                    try {
                        // The body bytes are decoded with the platform default charset and must
                        // form a JSON object. A non-JSON body, such as an HTML error page, throws
                        // JSONException and leaves FAILED.
                        String body = new String(response.data);
                        JSONObject bodyJSON = new JSONObject(body);
                        // Most callers map the body's message field through mapServerStatus. The
                        // refresh caller returns EXPIRED_ACCESS_TOKEN for any JSON body.
                        requestStatus = processError.getRequestStatus(bodyJSON);
                    } catch (JSONException jsonError) {
                        //the status stays FAILED when the body cannot be read
                    }
                }
            }
            else
            {
                //the network response is null. something is going wrong here.
                m_logger.warn("generateSWAOperationError(): Network response is null in volley error.");
            }
        }
        // The status key is set on every path, so callers can cast its value without a null check.
        resultMap.put(SWA_REQUEST_STATUS_KEY, requestStatus);
        return resultMap;
    }

    /**
     * Keeps the response order and drops threads whose state equals CHAT_STATE_LEFT or
     * CHAT_STATE_INVITED, so those states never reach the listener. An empty input gives an empty
     * list.
     */
    private List<com.rensavo.wurrd.persistence.Thread> convertThreadJSONToDAO(List<com.rensavo.wurrd.databinding.ThreadJSON> threadJSONList) {
        List<com.rensavo.wurrd.persistence.Thread> threadDataList = new ArrayList<>();
        for(com.rensavo.wurrd.databinding.ThreadJSON threadJSON : threadJSONList){
            if(threadJSON.getState() != Constants.CHAT_STATE_LEFT && threadJSON.getState() != Constants.CHAT_STATE_INVITED){
                // Conversion is delegated to m_threadManagerLocal, so it must have been set before
                // an update-threads response arrives.
                threadDataList.add(m_threadManagerLocal.getThreadFromResponse(threadJSON));
            }
        }

        return threadDataList;
    }

    /**********************************************************************
     *
     *
     *                 *** Implementations ***
     *
     *
     **********************************************************************/
    private void executeRefreshAccess(final Map<String, Object> arguments) {

        // Both are null when refreshOperatorAccessToken gets a map without these keys. Every use
        // below checks nextOperation first, and the args map is only touched when an operation
        // exists.
        final RequestOperation nextOperation = (RequestOperation)arguments.get(SWA_NEXT_OPERATION_KEY);
        final Map<String, Object> nextOperationArgs = (Map<String, Object>)arguments.get(SWA_NEXT_OPERATION_ARGS_KEY);

        // checkCount counts completed waits. timeToSleep is in milliseconds, so one wait lasts at
        // most ten seconds unless notifyAll wakes it earlier.
        int checkCount = 0;
        int timeToSleep = 10000;
        // Records whether this call ever found another refresh in flight, which distinguishes a
        // waiter from the caller that sends the request.
        boolean inProgressChecked = false;

        //only one refresh request may be in flight; other callers wait for it to complete and
        //then run their next operation with the new access token.
        m_logger.debug("Synchronizing m_refreshAccessProgressSynchronizer ({}) in executeRefreshAccess",
                m_refreshAccessProgressSynchronizer.hashCode());
        // The in-progress check and the flag set further down happen under one monitor, so two
        // callers cannot both see no refresh running and both send one.
        synchronized(m_refreshAccessProgressSynchronizer) {
            // A loop rather than an if, because wait() can return on timeout or spuriously while
            // the refresh is still running. The flag is rechecked every time.
            while (m_refreshAccessProgressSynchronizer.isInProgress()) {

                inProgressChecked = true;

                ++checkCount;
                try {
                    m_logger.debug("Waiting on m_refreshAccessProgressSynchronizer ({}), count = {}",
                            m_refreshAccessProgressSynchronizer.hashCode(), checkCount);
                    // wait releases the monitor. That lets the in-flight response handler enter
                    // its synchronized block, clear the flag and call notifyAll.
                    m_refreshAccessProgressSynchronizer.wait(timeToSleep);
                    m_logger.debug("Done waiting on m_refreshAccessProgressSynchronizer ({})", m_refreshAccessProgressSynchronizer.hashCode());
                    //execute the next operation if the request for new access token has already been completed and succeeded
                    if (!m_accessTokenCurator.accessTokenRefeshNeeded()) {
                        if (nextOperation != null) {
                            nextOperation.execute(nextOperationArgs);
                        }
                        return;
                    }
                } catch (InterruptedException e) {
                    //nothing to do, the wait was interrupted by another thread of execution
                }
            }

            //if the inProgress was ever checked, then this method is not the first attempt and a
            //new access token was not obtained
            if (inProgressChecked && checkCount >= (m_refreshAccessProgressSynchronizer.getDuration() / timeToSleep)) {
                //we have tried enough times
                if (nextOperation != null) {
                    // Worked example: if getDuration() returns 30000, the threshold is 30000 /
                    // 10000 = 3, so a caller that waited three or more times stops and its
                    // operation reports REFRESH_TOKEN_FAILED. With integer division, a duration
                    // under 10000 gives 0, so any caller that waited at all stops here.
                    nextOperationArgs.put(SWA_REFRESH_REQUEST_STATUS_KEY, RequestStatus.REFRESH_TOKEN_FAILED);
                    nextOperation.execute(nextOperationArgs);
                }
                m_logger.warn("Exiting synchronize m_refreshAccessProgressSynchronizer ({}) on inProgress timeout", m_refreshAccessProgressSynchronizer.hashCode());
                return;
            }

            // Reached by a caller that found no refresh running. It is also reached by a waiter
            // whose earlier refresh ended without the curator being satisfied, before the wait
            // threshold was met. In both cases this thread sends the next refresh.
            m_logger.debug("Setting m_refreshAccessProgressSynchronizer to true");
            // Set before the request is queued and cleared only in the success and error handlers
            // below. Every queued refresh must therefore end in one of them, or later callers keep
            // waiting in ten-second steps.
            m_refreshAccessProgressSynchronizer.inProgress(true);

            // The builder sees the full map given to this method, including the next-operation
            // entries.
            final RequestBuilder builder = getRefreshAccessRequestBuilder(arguments);
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                    builder.getMethod(),
                    builder.getUrl(),
                    (JSONObject) builder.getParameters(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The handler moves to the pool because it must take the
                            // synchronizer's monitor. Blocking Volley's delivery thread on that
                            // monitor would hold up other deliveries.
                            m_SWAThreadPool.submit(new SWAThreadPoolTask(response) {
                                @Override
                                public void run() {
                                    JSONObject response = (JSONObject) m_argument;

                                    m_logger.debug("Synchronizing on m_refreshAccessProgressSynchronizer ({}} in success",
                                            m_refreshAccessProgressSynchronizer.hashCode());
                                    // The launching thread keeps the monitor until its request is
                                    // queued, so this block starts only after it has left. A
                                    // waiter either sees the flag cleared or is already inside
                                    // wait() when notifyAll is called, so no wake-up is lost.
                                    synchronized (m_refreshAccessProgressSynchronizer) {
                                        m_logger.debug("RefreshAccess success");
                                        // On an HTTP success the status is always SUCCESS. The
                                        // response message is not consulted.
                                        RequestStatus status = RequestStatus.SUCCESS;

                                        if (m_listener != null) {
                                            // Waiters decide whether to replay by asking the
                                            // curator. They can only resume after this whole block
                                            // has exited, so whatever onRefeshAccessComplete does
                                            // with the new authorization is in place by then.
                                            RefreshAccessResponse responseObj = JSONUtil.parseRefreshAccessResponse(response);

                                            HashMap<String, Object> result = new HashMap<String, Object>();
                                            result.put(SWA_AUTHORIZATION_KEY, responseObj.getAuthorization());

                                            m_listener.onRefeshAccessComplete(status, result);
                                        }

                                        m_logger.debug("Setting m_refreshAccesInProgress to false and notifying m_refreshAccessProgressSynchronizer ({})",
                                                m_refreshAccessProgressSynchronizer.hashCode());
                                        m_refreshAccessProgressSynchronizer.inProgress(false);
                                        // notifyAll rather than notify, because several callers
                                        // may be waiting, each with its own operation to replay.
                                        m_refreshAccessProgressSynchronizer.notifyAll();

                                        if (nextOperation != null) {
                                            // The replayed operation runs on this pool thread
                                            // while the monitor is still held. It only queues a
                                            // request, so the monitor is held only briefly.
                                            nextOperation.execute(nextOperationArgs);
                                            return;
                                        }
                                    }
                                }
                            });
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Moved to the pool for the same reason as the success handler: it
                            // must take the synchronizer's monitor.
                            m_SWAThreadPool.submit(new SWAThreadPoolTask(error) {
                                @Override
                                public void run() {
                                    VolleyError error = (VolleyError) m_argument;

                                    m_logger.debug("Synchronizing on m_refreshAccessProgressSynchronizer ({}) in failure",
                                            m_refreshAccessProgressSynchronizer.hashCode());
                                    synchronized (m_refreshAccessProgressSynchronizer) {
                                        // status stays FAILED when there is no listener, because
                                        // the error map is only built inside the listener check.
                                        RequestStatus status = RequestStatus.FAILED;
                                        m_logger.debug(error.toString());
                                        if (m_listener != null) {
                                            // The refresh maps any HTTP error with a JSON body to
                                            // EXPIRED_ACCESS_TOKEN, whatever its message. Network
                                            // failures still give SERVER_UNREACHABLE, and
                                            // unreadable bodies give FAILED.
                                            Map<String, Object> result = generateSWAOperationError(error,
                                                    new ProcessResponseError() {
                                                        @Override
                                                        public RequestStatus getRequestStatus(JSONObject jResponse)
                                                                throws JSONException {
                                                            return RequestStatus.EXPIRED_ACCESS_TOKEN;
                                                        }
                                                    });
                                            status = (RequestStatus) result.get(SWA_REQUEST_STATUS_KEY);
                                            m_listener.onRefeshAccessComplete(status, result);
                                        }

                                        m_logger.debug("Setting m_refreshAccesInProgress to false and notifying m_refreshAccessProgressSynchronizer ({})",
                                                m_refreshAccessProgressSynchronizer.hashCode());
                                        m_refreshAccessProgressSynchronizer.inProgress(false);
                                        m_refreshAccessProgressSynchronizer.notifyAll();

                                        if (nextOperation != null) {
                                            // The presence of this key, whatever its value, makes
                                            // the replayed executor report REFRESH_TOKEN_FAILED
                                            // instead of sending its request. The key is written
                                            // into the caller's own map, so reusing that map makes
                                            // later calls of the same operation report failure
                                            // without contacting the server.
                                            nextOperationArgs.put(SWA_REFRESH_REQUEST_STATUS_KEY, status);
                                            nextOperation.execute(nextOperationArgs);
                                        }
                                    }
                                }
                            });
                        }
                    }
            ) {
                /**
                 * Passing some request headers
                 */
                @Override
                public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                    return builder.getHeaders();
                }
            };

            // Access the RequestQueue through your singleton class.
            NetworkingUtil.getInstance(m_context).getRequestQueue().add(jsObjRequest);
        }

    }

    private void executeUpdateThreads(Map<String, Object> arguments) {
        if(arguments == null)
            throw new IllegalArgumentException("arguments cannot be null");

        // A refresh failure is reported without contacting the server, and the arguments map
        // itself becomes the result. The check runs only when a listener is present; without one
        // the request is sent.
        if(m_listener != null
           && arguments.containsKey(SWA_REFRESH_REQUEST_STATUS_KEY))
        {
            m_listener.onUpdateThreadsComplete(RequestStatus.REFRESH_TOKEN_FAILED, arguments);
            return;
        }

        final RequestBuilder builder = getUpdateThreadsRequestBuilder(arguments);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest (
                builder.getMethod(),
                builder.getUrl(),
                (JSONObject)builder.getParameters(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Parsing and thread conversion run on a pool thread rather than on
                        // Volley's delivery thread.
                        m_SWAThreadPool.submit(new SWAThreadPoolTask(response) {
                            @Override
                            public void run() {
                                JSONObject response = (JSONObject)m_argument;

                                m_logger.debug("UpdateThreads success: " + response.toString());
                                // On an HTTP success the status is always SUCCESS. The response
                                // message is not mapped here.
                                RequestStatus status = RequestStatus.SUCCESS;

                                UpdateThreadsResponse responseObj = JSONUtil.parseUpdateThreadsResponse(response);
                                List<com.rensavo.wurrd.databinding.ThreadJSON> threadJSONList = getThreadsFromResponse(responseObj);

                                // Left and invited threads are removed here, so the listener only
                                // receives threads in other states.
                                List<com.rensavo.wurrd.persistence.Thread> threadDataList = convertThreadJSONToDAO(threadJSONList);

                                HashMap<String, Object> result = new HashMap<String, Object>();
                                result.put(SWA_UPDATED_THREADS_KEY, threadDataList);
                                result.put(SWA_LAST_REVISION_KEY, responseObj.getLastrevison());

                                // The parsing and conversion above happen even without a listener;
                                // only the report is skipped.
                                if(m_listener != null)
                                    m_listener.onUpdateThreadsComplete(status, result);
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        m_SWAThreadPool.submit(new SWAThreadPoolTask(error) {
                            @Override
                            public void run() {
                                VolleyError error = (VolleyError)m_argument;

                                m_logger.debug(error.toString());
                                if(m_listener != null) {
                                    // Error bodies are mapped through their message field, as in
                                    // the other operations.
                                    Map<String, Object> result = generateSWAOperationError(error,
                                            new ProcessResponseError() {
                                                @Override
                                                public RequestStatus getRequestStatus(JSONObject jResponse)
                                                        throws JSONException
                                                {
                                                    return RequestStatus.mapServerStatus(
                                                        jResponse.getString("message"));
                                                }
                                            });
                                    m_listener.onUpdateThreadsComplete(
                                        (RequestStatus)result.get(SWA_REQUEST_STATUS_KEY), result);
                                }
                            }
                        });
                    }
                }
        ){
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                return builder.getHeaders();
            }
        };
        // Access the RequestQueue through your singleton class.
        NetworkingUtil.getInstance(m_context).getRequestQueue().add(jsObjRequest);
    }

    private void executeStartChat(final Map<String, Object> arguments) {
        if(arguments == null)
            throw new IllegalArgumentException("arguments cannot be null");

        if(m_listener != null
           && arguments.containsKey(SWA_REFRESH_REQUEST_STATUS_KEY))
        {
            m_listener.onStartChatComplete(RequestStatus.REFRESH_TOKEN_FAILED, arguments);
            return;
        }

        final RequestBuilder builder = getStartChatRequestBuilder(arguments);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest (
                builder.getMethod(),
                builder.getUrl(),
                (JSONObject)builder.getParameters(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        m_SWAThreadPool.submit(new SWAThreadPoolTask(response) {
                            @Override
                            public void run() {
                                JSONObject response = (JSONObject) m_argument;

                                m_logger.debug("Start chat success: " + response.toString());
                                RequestStatus status = RequestStatus.SUCCESS;

                                StartChatResponse responseObj = JSONUtil.parseStartChatResponse(response);
                                // Unlike update threads, the outcome comes from the body's message
                                // even on HTTP success. "ConfirmTakeover" yields
                                // CONFIRM_TAKE_OVER, "CannotTakeover" yields CANNOT_TAKE_OVER, and
                                // any unrecognised text yields FAILED.
                                RequestStatus mappedStatus = RequestStatus.mapServerStatus(responseObj.getMessage());

                                HashMap<String, Object> result = new HashMap<String, Object>();
                                // The thread comes from the arguments, not from the response, so
                                // the listener learns which thread the reply belongs to.
                                result.put(SWA_CHAT_THREAD_KEY, arguments.get(SWA_CHAT_THREAD_KEY));
                                result.put(SWA_ON_ACTION_COMPLETE_KEY, arguments.get(SWA_ON_ACTION_COMPLETE_KEY));

                                if (m_listener != null)
                                    m_listener.onStartChatComplete(mappedStatus, result);
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        m_SWAThreadPool.submit(new SWAThreadPoolTask(error) {
                            @Override
                            public void run() {
                                VolleyError error = (VolleyError) m_argument;

                                m_logger.debug(error.toString());
                                if (m_listener != null) {
                                    Map<String, Object> result = generateSWAOperationError(error,
                                            new ProcessResponseError() {
                                                @Override
                                                public RequestStatus getRequestStatus(JSONObject jResponse)
                                                        throws JSONException
                                                {
                                                    return RequestStatus.mapServerStatus(
                                                        jResponse.getString("message"));
                                                }
                                            });
                                    // The thread and the completion entry are copied on error too,
                                    // so the listener can tie a failed start to its thread.
                                    result.put(SWA_CHAT_THREAD_KEY, arguments.get(SWA_CHAT_THREAD_KEY));
                                    result.put(SWA_ON_ACTION_COMPLETE_KEY, arguments.get(SWA_ON_ACTION_COMPLETE_KEY));
                                    m_listener.onStartChatComplete(
                                        (RequestStatus)result.get(SWA_REQUEST_STATUS_KEY), result);
                                }
                            }
                        });
                    }
                }
        ){
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                return builder.getHeaders();
            }
        };
        // Access the RequestQueue through your singleton class.
        NetworkingUtil.getInstance(m_context).getRequestQueue().add(jsObjRequest);
    }

    private void executeCloseChat(final Map<String, Object> arguments) {
        if(arguments == null)
            throw new IllegalArgumentException("arguments cannot be null");

        if(m_listener != null
           && arguments.containsKey(SWA_REFRESH_REQUEST_STATUS_KEY))
        {
            m_listener.onCloseChatComplete(RequestStatus.REFRESH_TOKEN_FAILED, arguments);
            return;
        }

        final RequestBuilder builder = getCloseChatRequestBuilder(arguments);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest (
                builder.getMethod(),
                builder.getUrl(),
                (JSONObject)builder.getParameters(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        m_SWAThreadPool.submit(new SWAThreadPoolTask(response) {
                            @Override
                            public void run() {
                                JSONObject response = (JSONObject) m_argument;

                                m_logger.debug("Close chat success: " + response.toString());

                                CloseChatResponse responseObj = JSONUtil.parseCloseChatResponse(response);
                                // The status comes from the message text, mapped the same way as
                                // for start chat, even though the HTTP call succeeded.
                                RequestStatus status = RequestStatus.mapServerStatus(responseObj.getMessage());

                                HashMap<String, Object> result = new HashMap<String, Object>();
                                // The thread is echoed from the arguments, so the listener knows
                                // which chat the close applies to.
                                result.put(SWA_CHAT_THREAD_KEY, arguments.get(SWA_CHAT_THREAD_KEY));
                                result.put(SWA_ON_ACTION_COMPLETE_KEY, arguments.get(SWA_ON_ACTION_COMPLETE_KEY));

                                if (m_listener != null)
                                    m_listener.onCloseChatComplete(status, result);
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        m_SWAThreadPool.submit(new SWAThreadPoolTask(error) {
                            @Override
                            public void run() {
                                VolleyError error = (VolleyError) m_argument;

                                m_logger.debug(error.toString());
                                if (m_listener != null) {
                                    Map<String, Object> result = generateSWAOperationError(error,
                                            new ProcessResponseError() {
                                                @Override
                                                public RequestStatus getRequestStatus(JSONObject jResponse)
                                                        throws JSONException
                                                {
                                                    return RequestStatus.mapServerStatus(
                                                        jResponse.getString("message"));
                                                }
                                            });
                                    // This error result carries only the error entries, not the
                                    // thread or the completion object that the success path adds.
                                    m_listener.onCloseChatComplete(
                                        (RequestStatus)result.get(SWA_REQUEST_STATUS_KEY), result);
                                }
                            }
                        });
                    }
                }
        ){
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                return builder.getHeaders();
            }
        };
        // Access the RequestQueue through your singleton class.
        NetworkingUtil.getInstance(m_context).getRequestQueue().add(jsObjRequest);
    }

    private void executePostMessages(final Map<String, Object> arguments)
    {
        if(arguments == null)
            throw new IllegalArgumentException("arguments cannot be null");

        if(m_listener != null
           && arguments.containsKey(SWA_REFRESH_REQUEST_STATUS_KEY))
        {
            m_listener.onPostMessagesComplete(RequestStatus.REFRESH_TOKEN_FAILED, arguments);
            return;
        }

        final RequestBuilder builder = getPostMessagesRequestBuilder(arguments);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest (
                builder.getMethod(),
                builder.getUrl(),
                (JSONObject)builder.getParameters(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        m_SWAThreadPool.submit(new SWAThreadPoolTask(response) {
                            @Override
                            public void run() {
                                JSONObject response = (JSONObject) m_argument;

                                m_logger.debug("Post messagessuccess: " + response.toString());
                                PostMessagesResponse responseObj = JSONUtil.parsePostMessagesResponse(response);

                                // The acknowledgements and the status are both taken from the same
                                // parsed response.
                                List<com.rensavo.wurrd.databinding.PMThreadConfirmation> postedMessageAcks = getThreadConfirmationsFromResponse(responseObj);

                                // A message other than a recognised text yields FAILED, yet the
                                // acknowledgements are still included in the result.
                                RequestStatus status = RequestStatus.mapServerStatus(responseObj.getMessage());
                                HashMap<String, Object> result = new HashMap<String, Object>();
                                result.put(SWA_POSTED_MESSAGES_ACK_KEY, postedMessageAcks);
                                result.put(SWA_ON_ACTION_COMPLETE_KEY, arguments.get(SWA_ON_ACTION_COMPLETE_KEY));

                                if (m_listener != null)
                                    m_listener.onPostMessagesComplete(status, result);
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        m_SWAThreadPool.submit(new SWAThreadPoolTask(error) {
                            @Override
                            public void run() {
                                VolleyError error = (VolleyError) m_argument;

                                m_logger.debug(error.toString());
                                if (m_listener != null) {
                                    Map<String, Object> result = generateSWAOperationError(error,
                                            new ProcessResponseError() {
                                                @Override
                                                public RequestStatus getRequestStatus(JSONObject jResponse)
                                                        throws JSONException
                                                {
                                                    return RequestStatus.mapServerStatus(
                                                        jResponse.getString("message"));
                                                }
                                            });
                                    result.put(SWA_ON_ACTION_COMPLETE_KEY, arguments.get(SWA_ON_ACTION_COMPLETE_KEY));
                                    m_listener.onPostMessagesComplete(
                                        (RequestStatus)result.get(SWA_REQUEST_STATUS_KEY), result);
                                }
                            }
                        });
                    }
                }
        ){
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                return builder.getHeaders();
            }
        };
        // Access the RequestQueue through your singleton class.
        NetworkingUtil.getInstance(m_context).getRequestQueue().add(jsObjRequest);
    }

    private void executeGetNewMessages(Map<String, Object> arguments) {
        if(arguments == null)
            throw new IllegalArgumentException("arguments cannot be null");

        if(m_listener != null
           && arguments.containsKey(SWA_REFRESH_REQUEST_STATUS_KEY))
        {
            m_listener.onGetNewMessagesComplete(RequestStatus.REFRESH_TOKEN_FAILED, arguments);
            return;
        }

        final RequestBuilder builder = getGetNewMessagesRequestBuilder(arguments);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest (
                builder.getMethod(),
                builder.getUrl(),
                (JSONObject)builder.getParameters(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        m_SWAThreadPool.submit(new SWAThreadPoolTask(response) {
                            @Override
                            public void run() {
                                JSONObject response = (JSONObject) m_argument;

                                m_logger.debug("Get New Messages success: " + response.toString());
                                GetNewMessagesResponse responseObj = JSONUtil.parseGetNewtMessagesResponse(response);

                                // m_threadManagerLocal processes the response first. The
                                // notification flag and the revision map below are read from it
                                // only afterwards, in this order.
                                List<MessageBubbleContent> newMessages = m_threadManagerLocal.processGetNewMessagesResponse(responseObj);
                                HashMap<String, Object> result = new HashMap<String, Object>();
                                result.put(SWA_NEW_MESSAGES_KEY, newMessages);
                                result.put(SWA_ISSUE_NEW_MESSAGE_NOTIFICATION, m_threadManagerLocal.issueNewMessageNotification());
                                result.put(SWA_REVISION_UPDATED_MAP_KEY, m_threadManagerLocal.getLastRevisionUpdatedThreadMap());

                                // The status comes from the message text. The processing above has
                                // already run whatever the status turns out to be.
                                RequestStatus status = RequestStatus.mapServerStatus(responseObj.getMessage());

                                if (m_listener != null)
                                    m_listener.onGetNewMessagesComplete(status, result);
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        m_SWAThreadPool.submit(new SWAThreadPoolTask(error) {
                            @Override
                            public void run() {
                                VolleyError error = (VolleyError) m_argument;

                                m_logger.debug(error.toString());
                                if (m_listener != null) {
                                    Map<String, Object> result = generateSWAOperationError(error,
                                            new ProcessResponseError() {
                                                @Override
                                                public RequestStatus getRequestStatus(JSONObject jResponse)
                                                        throws JSONException
                                                {
                                                    return RequestStatus.mapServerStatus(
                                                        jResponse.getString("message"));
                                                }
                                            });
                                    m_listener.onGetNewMessagesComplete(
                                        (RequestStatus)result.get(SWA_REQUEST_STATUS_KEY), result);
                                }
                            }
                        });
                    }
                }
        ){
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                return builder.getHeaders();
            }
        };
        // Access the RequestQueue through your singleton class.
        NetworkingUtil.getInstance(m_context).getRequestQueue().add(jsObjRequest);
    }

    private void executeLogoutOperator(final Map<String, Object> arguments) {
        if(arguments == null)
            throw new IllegalArgumentException("arguments cannot be null");

        // There is no refresh-failure check here, since logout is never routed through the refresh
        // operation.
        final RequestBuilder builder = getLogoutOperatorRequestBuilder(arguments);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest (
                builder.getMethod(),
                builder.getUrl(),
                (JSONObject)builder.getParameters(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        m_SWAThreadPool.submit(new SWAThreadPoolTask(response) {
                            @Override
                            public void run() {
                                JSONObject response = (JSONObject) m_argument;

                                m_logger.debug("Logout success: " + response.toString());
                                if(m_listener != null) {
                                    // The response is parsed only when a listener exists to
                                    // receive the result.
                                    LogoutResponse responseObj = JSONUtil.parseLogoutResponse(response);
                                    RequestStatus status = RequestStatus.mapServerStatus(responseObj.getMessage());
                                    HashMap<String, Object> result = new HashMap<String, Object>();
                                    result.put(SWA_ON_ACTION_COMPLETE_KEY, arguments.get(SWA_ON_ACTION_COMPLETE_KEY));
                                    m_listener.onLogoutComplete(status, result);
                                }
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        m_SWAThreadPool.submit(new SWAThreadPoolTask(error) {
                            @Override
                            public void run() {
                                VolleyError error = (VolleyError) m_argument;

                                m_logger.debug(error.toString());
                                if (m_listener != null) {
                                    Map<String, Object> result = generateSWAOperationError(error,
                                            new ProcessResponseError() {
                                                @Override
                                                public RequestStatus getRequestStatus(JSONObject jResponse)
                                                        throws JSONException
                                                {
                                                    return RequestStatus.mapServerStatus(
                                                        jResponse.getString("message"));
                                                }
                                            });
                                    result.put(SWA_ON_ACTION_COMPLETE_KEY, arguments.get(SWA_ON_ACTION_COMPLETE_KEY));
                                    m_listener.onLogoutComplete(
                                        (RequestStatus)result.get(SWA_REQUEST_STATUS_KEY), result);
                                }
                            }
                        });
                    }
                }
        ){
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                return builder.getHeaders();
            }
        };
        // Access the RequestQueue through your singleton class.
        NetworkingUtil.getInstance(m_context).getRequestQueue().add(jsObjRequest);
    }

    private void executePollForUpdates(final Map<String, Object> arguments) {
        if(arguments == null)
            throw new IllegalArgumentException("arguments cannot be null");

        if(m_listener != null
           && arguments.containsKey(SWA_REFRESH_REQUEST_STATUS_KEY))
        {
            m_listener.onPollForUpdatesComplete(RequestStatus.REFRESH_TOKEN_FAILED, arguments);
            return;
        }

        final RequestBuilder builder = getPollForUpdatesRequestBuilder(arguments);

        // The subclass builds the request object from the builder and the two listeners below, so
        // timeout, retry and headers are set in its getPollForUpdatesRequest.
        Request pollForUpdatesRequest = getPollForUpdatesRequest(builder,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    m_SWAThreadPool.submit(new SWAThreadPoolTask(response) {
                        @Override
                        public void run() {
                            JSONObject response = (JSONObject) m_argument;

                            m_logger.debug("Poll for updates success: " + response.toString());
                            PollUpdatesResponse responseObj = JSONUtil.parsePollForUpdatesResponse(response);

                            // The status comes from the message text, and the full parsed response
                            // is kept for the listener.
                            RequestStatus status = RequestStatus.mapServerStatus(responseObj.getMessage());
                            HashMap<String, Object> result = new HashMap<String, Object>();
                            result.put(SWA_POLL_UPDATES_RESPONSE_KEY, responseObj);
                            // The caller's provider state is echoed back, rather than the
                            // completion entry.
                            result.put(SWA_PROVIDER_STATE_KEY,
                                    arguments.get(SWA_PROVIDER_STATE_KEY));

                            if (m_listener != null)
                                m_listener.onPollForUpdatesComplete(status, result);
                        }
                    });
                }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // This error path is not moved to the pool, so it runs on whatever thread delivers
                // the error.
                m_logger.debug(error.toString());
                if(m_listener != null) {
                    Map<String, Object> result = generateSWAOperationError(error,
                            new ProcessResponseError() {
                                @Override
                                public RequestStatus getRequestStatus(JSONObject jResponse)
                                        throws JSONException
                                {
                                    return RequestStatus.mapServerStatus(
                                        jResponse.getString("message"));
                                }
                            });
                    m_listener.onPollForUpdatesComplete(
                        (RequestStatus)result.get(SWA_REQUEST_STATUS_KEY), result);
                }
            }
        });

        // Access the RequestQueue through your singleton class.
        NetworkingUtil.getInstance(m_context).getRequestQueue().add(pollForUpdatesRequest);
    }

    private void executePingThread(final Map<String, Object> arguments) {
        if(arguments == null)
            throw new IllegalArgumentException("arguments cannot be null");

        if(m_listener != null
           && arguments.containsKey(SWA_REFRESH_REQUEST_STATUS_KEY))
        {
            m_listener.onPingThreadComplete(RequestStatus.REFRESH_TOKEN_FAILED, arguments);
            return;
        }

        final RequestBuilder builder = getPingThreadRequestBuilder(arguments);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest (
                builder.getMethod(),
                builder.getUrl(),
                (JSONObject)builder.getParameters(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        m_SWAThreadPool.submit(new SWAThreadPoolTask(response) {
                            @Override
                            public void run() {
                                JSONObject response = (JSONObject) m_argument;

                                m_logger.debug("Ping thread success: " + response.toString());
                                PingThreadResponse responseObj = JSONUtil.parsePingThreadResponse(response);

                                // Mapped from the message text, while the whole parsed ping
                                // response is returned beside it.
                                RequestStatus status = RequestStatus.mapServerStatus(responseObj.getMessage());
                                HashMap<String, Object> result = new HashMap<String, Object>();
                                result.put(SWA_ON_ACTION_COMPLETE_KEY, arguments.get(SWA_ON_ACTION_COMPLETE_KEY));
                                result.put(SWA_PING_THREAD_RESPONSE_KEY, responseObj);

                                if (m_listener != null)
                                    m_listener.onPingThreadComplete(status, result);
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        m_SWAThreadPool.submit(new SWAThreadPoolTask(error) {
                            @Override
                            public void run() {
                                VolleyError error = (VolleyError) m_argument;

                                m_logger.debug(error.toString());
                                if (m_listener != null) {
                                    Map<String, Object> result = generateSWAOperationError(error,
                                            new ProcessResponseError() {
                                                @Override
                                                public RequestStatus getRequestStatus(JSONObject jResponse)
                                                        throws JSONException
                                                {
                                                    return RequestStatus.mapServerStatus(
                                                        jResponse.getString("message"));
                                                }
                                            });
                                    result.put(SWA_ON_ACTION_COMPLETE_KEY,
                                            arguments.get(SWA_ON_ACTION_COMPLETE_KEY));
                                    m_listener.onPingThreadComplete(
                                            (RequestStatus) result.get(SWA_REQUEST_STATUS_KEY), result);
                                }
                            }
                        });
                    }
                }
        ){
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                return builder.getHeaders();
            }
        };
        // Access the RequestQueue through your singleton class.
        NetworkingUtil.getInstance(m_context).getRequestQueue().add(jsObjRequest);
    }

    private void executeServerDetails(final Map<String, Object> arguments) {
        if(arguments == null)
            throw new IllegalArgumentException("arguments cannot be null");

        if(m_listener != null
           && arguments.containsKey(SWA_REFRESH_REQUEST_STATUS_KEY))
        {
            m_listener.onServerDetailsComplete(RequestStatus.REFRESH_TOKEN_FAILED, arguments);
            return;
        }

        final RequestBuilder builder = getServerDetailsRequestBuilder(arguments);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest (
                builder.getMethod(),
                builder.getUrl(),
                (JSONObject)builder.getParameters(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        m_SWAThreadPool.submit(new SWAThreadPoolTask(response) {
                            @Override
                            public void run() {
                                JSONObject response = (JSONObject) m_argument;

                                m_logger.debug("Server details success: " + response.toString());
                                if(m_listener != null) {
                                    // SUCCESS is fixed here. The details are parsed by JSONUtil
                                    // into a databinding Server, not the persistence Server that
                                    // login returns.
                                    RequestStatus status = RequestStatus.SUCCESS;
                                    com.rensavo.wurrd.databinding.Server serverDetails = JSONUtil.parseServerDetailsResponse(response);

                                    HashMap<String, Object> result = new HashMap<String, Object>();
                                    result.put(SWA_SERVER_KEY, serverDetails);
                                    result.put(SWA_ON_ACTION_COMPLETE_KEY, arguments.get(SWA_ON_ACTION_COMPLETE_KEY));

                                    m_listener.onServerDetailsComplete(status, result);
                                }
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        m_SWAThreadPool.submit(new SWAThreadPoolTask(error) {
                            @Override
                            public void run() {
                                VolleyError error = (VolleyError) m_argument;

                                m_logger.debug(error.toString());
                                if (m_listener != null) {
                                    Map<String, Object> result = generateSWAOperationError(error,
                                            new ProcessResponseError() {
                                                @Override
                                                public RequestStatus getRequestStatus(JSONObject jResponse)
                                                        throws JSONException
                                                {
                                                    return RequestStatus.mapServerStatus(
                                                        jResponse.getString("message"));
                                                }
                                            });
                                    result.put(SWA_ON_ACTION_COMPLETE_KEY,
                                            arguments.get(SWA_ON_ACTION_COMPLETE_KEY));
                                    m_listener.onServerDetailsComplete(
                                            (RequestStatus) result.get(SWA_REQUEST_STATUS_KEY), result);
                                }
                            }
                        });
                    }
                }
        ){
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                return builder.getHeaders();
            }
        };
        // Access the RequestQueue through your singleton class.
        NetworkingUtil.getInstance(m_context).getRequestQueue().add(jsObjRequest);
    }

    private void executeOperatorDetails(final Map<String, Object> arguments) {
        if(arguments == null)
            throw new IllegalArgumentException("arguments cannot be null");

        if(m_listener != null
           && arguments.containsKey(SWA_REFRESH_REQUEST_STATUS_KEY))
        {
            m_listener.onOperatorDetailsComplete(RequestStatus.REFRESH_TOKEN_FAILED, arguments);
            return;
        }

        final RequestBuilder builder = getOperatorDetailsRequestBuilder(arguments);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest (
                builder.getMethod(),
                builder.getUrl(),
                (JSONObject)builder.getParameters(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        m_SWAThreadPool.submit(new SWAThreadPoolTask(response) {
                            @Override
                            public void run() {
                                JSONObject response = (JSONObject) m_argument;

                                m_logger.debug("Operator details success: " + response.toString());
                                if(m_listener != null) {
                                    RequestStatus status = RequestStatus.SUCCESS;
                                    // The subclass parses the raw JSON into a databinding
                                    // Operator. The status is always SUCCESS on an HTTP success.
                                    Operator operatorDetails = getOperatorFromDetailsResponse(response);

                                    HashMap<String, Object> result = new HashMap<String, Object>();
                                    result.put(SWA_OPERATOR_KEY, operatorDetails);
                                    result.put(SWA_ON_ACTION_COMPLETE_KEY,
                                            arguments.get(SWA_ON_ACTION_COMPLETE_KEY));
                                    m_listener.onOperatorDetailsComplete(status, result);
                                }
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        m_SWAThreadPool.submit(new SWAThreadPoolTask(error) {
                            @Override
                            public void run() {
                                VolleyError error = (VolleyError) m_argument;

                                m_logger.debug(error.toString());
                                if (m_listener != null) {
                                    Map<String, Object> result = generateSWAOperationError(error,
                                            new ProcessResponseError() {
                                                @Override
                                                public RequestStatus getRequestStatus(JSONObject jResponse)
                                                        throws JSONException
                                                {
                                                    return RequestStatus.mapServerStatus(
                                                            jResponse.getString("message"));
                                                }
                                            });
                                    result.put(SWA_ON_ACTION_COMPLETE_KEY, arguments.get(SWA_ON_ACTION_COMPLETE_KEY));
                                    m_listener.onOperatorDetailsComplete(
                                            (RequestStatus) result.get(SWA_REQUEST_STATUS_KEY), result);
                                }
                            }
                        });
                    }
                }
        ){
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                return builder.getHeaders();
            }
        };
        // Access the RequestQueue through your singleton class.
        NetworkingUtil.getInstance(m_context).getRequestQueue().add(jsObjRequest);
    }

    private void executeCannedResponses(final Map<String, Object> arguments) {
        if(arguments == null)
            throw new IllegalArgumentException("arguments cannot be null");

        if(m_listener != null
           && arguments.containsKey(SWA_REFRESH_REQUEST_STATUS_KEY))
        {
            m_listener.onCannedResponsesComplete(RequestStatus.REFRESH_TOKEN_FAILED, arguments);
            return;
        }

        final RequestBuilder builder = getCannedResponsesRequestBuilder(arguments);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest (
                builder.getMethod(),
                builder.getUrl(),
                (JSONObject)builder.getParameters(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        m_SWAThreadPool.submit(new SWAThreadPoolTask(response) {
                            @Override
                            public void run() {
                                JSONObject response = (JSONObject) m_argument;

                                m_logger.debug("Canned responses success: " + response.toString());
                                if(m_listener != null){
                                    RequestStatus status = RequestStatus.SUCCESS;
                                    CannedResponseResponse responseObj = getCannedResponsesFromResponse(response);
                                    // The initial SUCCESS is replaced by the status mapped from
                                    // the response message. The subclass-parsed object supplies
                                    // both the message and the responses.
                                    status = RequestStatus.mapServerStatus(responseObj.getMessage());
                                    HashMap<String, Object> result = new HashMap<>();
                                    result.put(SWA_CANNED_RESPONSES_KEY, responseObj.getCannedresponses());
                                    result.put(SWA_ON_ACTION_COMPLETE_KEY,
                                            arguments.get(SWA_ON_ACTION_COMPLETE_KEY));
                                    m_listener.onCannedResponsesComplete(status, result);
                                }
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        m_SWAThreadPool.submit(new SWAThreadPoolTask(error) {
                            @Override
                            public void run() {
                                VolleyError error = (VolleyError) m_argument;

                                m_logger.debug(error.toString());
                                if (m_listener != null) {
                                    Map<String, Object> result = generateSWAOperationError(error,
                                            new ProcessResponseError() {
                                                @Override
                                                public RequestStatus getRequestStatus(JSONObject jResponse)
                                                        throws JSONException
                                                {
                                                    return RequestStatus.mapServerStatus(
                                                            jResponse.getString("message"));
                                                }
                                            });
                                    result.put(SWA_ON_ACTION_COMPLETE_KEY,
                                            arguments.get(SWA_ON_ACTION_COMPLETE_KEY));
                                    m_listener.onCannedResponsesComplete(
                                            (RequestStatus) result.get(SWA_REQUEST_STATUS_KEY), result);
                                }
                            }
                        });
                    }
                }
        ){
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                return builder.getHeaders();
            }
        };
        // Access the RequestQueue through your singleton class.
        NetworkingUtil.getInstance(m_context).getRequestQueue().add(jsObjRequest);
    }
    /**********************************************************************************************
     *
     *
     *                               *** Helper Classes ***
     *
     *
     **********************************************************************************************/
    /**
     * Used as a container for the operations implemented by this class so that the methods
     * exposed by this class can hand an operation over to the refresh access operation, which
     * runs it once the access token has been refreshed.
     */
    private static interface RequestOperation{
        /**
         *
         * @param arguments are the arguments keyed by the SWA_ constants
         */
        public void execute(Map<String, Object> arguments);
    }

    /**
     * A mutable holder that subclass builder getters fill through chained setters, for example new
     * RequestBuilder().setMethod(Method.POST).setUrl(url).setParameters(json). This class only
     * reads it.
     */
    public static class RequestBuilder {
        /**
         * These values equal Volley's Request.Method constants, which lets getMethod() be passed
         * straight to JsonObjectRequest as its method.
         */
        public interface Method {
            public static final int GET = 0;
            public static final int POST = 1;
            public static final int PUT = 2;
            public static final int DELETE = 3;
            public static final int HEAD = 4;
            public static final int OPTIONS = 5;
            public static final int TRACE = 6;
            public static final int PATCH = 7;
        }

        private int m_method;
        /**
         * Typed as Object, but every caller in this class casts it to JSONObject, so any other
         * type fails with ClassCastException.
         */
        private Object m_parameters;
        private String m_url;
        private Map<String, String> m_headers;

        public int getMethod() {
            return m_method;
        }

        public RequestBuilder setMethod(int method) {
            this.m_method = method;
            return this;
        }

        public Object getParameters() {
            return m_parameters;
        }

        public RequestBuilder setParameters(Object parameters) {
            this.m_parameters = parameters;
            return this;
        }

        public String getUrl() {
            return m_url;
        }

        public RequestBuilder setUrl(String url) {
            this.m_url = url;
            return this;
        }

        /**
         * Returns a raw Map; the request overrides return it as Map<String,String>, so only String
         * keys and values belong in it. The map is created empty on first access, so callers never
         * get null and can add headers to it directly.
         */
        public Map getHeaders() {
            if (m_headers == null) {
                m_headers = new HashMap<String, String>();
            }
            return m_headers;
        }

        /**
         * Replaces the map wholesale. Passing null makes the next getHeaders() call create a new
         * empty map.
         */
        public RequestBuilder setHeaders(Map<String, String> headers) {
            this.m_headers = headers;
            return this;
        }
    }
    /**********************************************************************************************
     *
     *
     *                               *** Helper Classes [END] ***
     *
     *
     **********************************************************************************************/

    private static interface ProcessResponseError{
        /**
         * Turns a parsed error body into a status. A JSONException thrown here is caught by
         * generateSWAOperationError, which leaves the status FAILED.
         */
        public RequestStatus getRequestStatus(JSONObject jresponse) throws JSONException;
    }

    /**
     * A Runnable carrying one argument, so a Volley callback can hand its response or error to a
     * pool thread, where run() casts m_argument back. Being an inner class, each task also holds a
     * reference to the outer instance.
     */
    private abstract class SWAThreadPoolTask implements Runnable {
        protected Object m_argument;

        public SWAThreadPoolTask(Object argument){
            m_argument = argument;
        }
    }
}
