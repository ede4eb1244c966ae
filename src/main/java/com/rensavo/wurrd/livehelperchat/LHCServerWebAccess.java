/*
 * Builds the request descriptions (HTTP method, URL, headers, JSON body) that the ServerWebAccess
 * base class sends to a chat server's client interface, and pulls servers, operators, threads,
 * confirmations and canned responses out of the parsed replies. Every URL is built from
 * m_chatServerURL through fixed prefix fields, and each builder except login and poll-for-updates
 * adds an X-Auth-Token header made from the device UUID and the current access token held by
 * m_accessTokenCurator. The HTTP verb for each operation comes from getHTTPMethod, which a
 * subclass may override. Capability checks on the server's API version and interface version are
 * computed on first use, cached in fields, and cleared by onServerDetailsUpdated so they are
 * recomputed from the new server details.
 */
package com.rensavo.wurrd.livehelperchat;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.rensavo.wurrd.core.ServerWebAccess;
import com.rensavo.wurrd.databinding.CannedResponseResponse;
import com.rensavo.wurrd.databinding.LoginResponse;
import com.rensavo.wurrd.databinding.Operator;
import com.rensavo.wurrd.databinding.PMThreadConfirmation;
import com.rensavo.wurrd.databinding.PUReqProviderState;
import com.rensavo.wurrd.databinding.PostMessageParamJSON;
import com.rensavo.wurrd.databinding.PostMessagesResponse;
import com.rensavo.wurrd.databinding.PostedThreadMessageJSON;
import com.rensavo.wurrd.databinding.Server;
import com.rensavo.wurrd.databinding.ThreadJSON;
import com.rensavo.wurrd.databinding.UpdateThreadsResponse;
import com.rensavo.wurrd.persistence.Thread;
import com.rensavo.wurrd.util.DeviceUtil;
import com.rensavo.wurrd.util.JSONUtil;
import com.rensavo.wurrd.util.Version;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LHCServerWebAccess extends ServerWebAccess {
    private static final String INDEX_PATH = "/index.php";
    private static final String CLIENT_INTERFACE_PATH = "/wurrd/clientinterface";
    private static final String SERVER_INFO_PATH = "/serverinfo";
    private static final String DETAILS_PATH = "/details";
    private static final String WEB_OPERATOR_PATH = "/operator";
    private static final String LOGIN_PATH = "/login";
    private static final String POLL_UPDATES_PATH = "/bulkcheckforupdates";
    private static final String X_AUTH_TOKEN_HEADER_KEY = "X-Auth-Token";
    private static final String UPDATE_THREADS_PATH = "/users/updatethreads";
    private static final String START_THREAD_PATH = "/threads/start";
    private static final String CLOSE_THREAD_PATH = "/threads/close";
    private static final String POST_MESSAGES_PATH = "/threads/post";
    private static final String UPDATE_MESSAGES_PATH = "/threads/bulkupdatemessages";
    private static final String LOGOUT_PATH = "/logout";
    private static final String PING_THREAD_PATH = "/threads/ping";
    private static final String CANNED_RESPONSES_PATH = "/cannedresponses";
    private static final String REFRESH_ACCESS_PATH = "/refreshaccess";
    private static final String NOTIFICATION_PATH = "/notification";

    /**
     * Lowest client interface version the server must report; hasMinimumPlugins compares against
     * it and puts it in the update message.
     */
    private static final String CLIENT_INTERFACE_VERSION = "1.0.3";

    /**
     * Field initializers run after the superclass constructor returns, so these prefixes take
     * m_chatServerURL as that constructor left it; for example the operator prefix is
     * <server>/index.php/wurrd/clientinterface/operator.
     */
    private String m_clientIntefacePrefix = m_chatServerURL + INDEX_PATH + CLIENT_INTERFACE_PATH;
    private String m_webOperatorURLPrefix = m_clientIntefacePrefix + WEB_OPERATOR_PATH;
    private String m_notificationURLPrefix = m_clientIntefacePrefix + NOTIFICATION_PATH;
    /**
     * Read once per instance; it is the part before the colon in every X-Auth-Token header.
     */
    private String m_deviceUUID = DeviceUtil.getInstance(m_context).getDeviceuuid();

    /**
     * Lazily filled caches: null means not yet computed for the current server details, and
     * onServerDetailsUpdated sets all three back to null.
     */
    private Boolean m_hasMinimumPlugins;
    private Integer m_apiVersion;
    private String m_updatePluginMessage;

    public LHCServerWebAccess(Context context, String serverURL, Listener serverListener) {
        super(context, serverURL, serverListener);
    }

    @Override
    protected RequestBuilder getServerSummaryRequestBuilder(Map<String, Object> args) {

        // The summary request carries no auth header, unlike the details request below.
        String url = m_clientIntefacePrefix + SERVER_INFO_PATH;

        return new RequestBuilder()
                .setMethod(getHTTPMethod(Operation.SERVER_INFO))
                .setUrl(url);
    }

    @Override
    protected RequestBuilder getServerDetailsRequestBuilder(Map<String, Object> args) {

        StringBuilder sbUrl = new StringBuilder();
        sbUrl.append(m_clientIntefacePrefix)
                .append(SERVER_INFO_PATH)
                .append(DETAILS_PATH);

        Map<String, String> headers = new HashMap<>();
        // Header value is "<device uuid>:<access token>", read fresh from the curator each time a
        // builder runs.
        headers.put(X_AUTH_TOKEN_HEADER_KEY, m_deviceUUID + ":" + m_accessTokenCurator.getAccessToken());

        return new RequestBuilder()
                .setMethod(getHTTPMethod(Operation.SERVER_INFO))
                .setUrl(sbUrl.toString())
                .setHeaders(headers);
    }

    @Override
    protected RequestBuilder getOperatorDetailsRequestBuilder(Map<String, Object> args) {

        StringBuilder sbUrl = new StringBuilder();
        sbUrl.append(m_webOperatorURLPrefix)
                .append(DETAILS_PATH);

        Map<String, String> headers = new HashMap<>();
        headers.put(X_AUTH_TOKEN_HEADER_KEY, m_deviceUUID + ":" + m_accessTokenCurator.getAccessToken());

        return new RequestBuilder()
                .setMethod(getHTTPMethod(Operation.OPERATOR_INFO))
                .setUrl(sbUrl.toString())
                .setHeaders(headers);
    }

    @Override
    protected RequestBuilder getLoginRequestBuilder(Map<String, Object> args) {

        // Renames the caller's swa.* keys to the field names the server expects in the JSON body;
        // a key missing from args puts a null value under its field name.
        HashMap<String, Object> loginArgs = new HashMap<>();
        loginArgs.put("username", args.get("swa.username.key"));
        loginArgs.put("password", args.get("swa.password.key"));
        loginArgs.put("deviceuuid", args.get("swa.device.uuid.key"));
        loginArgs.put("platform", args.get("swa.platform.key"));
        loginArgs.put("type", args.get("swa.type.key"));
        loginArgs.put("devicename", args.get("swa.device.name.key"));
        loginArgs.put("os", args.get("swa.device.os.key"));
        loginArgs.put("osversion", args.get("swa.device.os.version.key"));
        loginArgs.put("clientid", args.get("swa.client.id.key"));

        JSONObject jArgs = JSONUtil.mapToJSON(loginArgs);

        String url = m_webOperatorURLPrefix + LOGIN_PATH;

        return new RequestBuilder()
                .setMethod(getHTTPMethod(Operation.LOGIN))
                .setUrl(url)
                .setParameters(jArgs);
    }

    @Override
    protected RequestBuilder getUpdateThreadsRequestBuilder(Map<String, Object> args) {
        StringBuilder sbUrl = new StringBuilder();

        // A missing thread revision becomes 0 so the URL always ends in a number, e.g.
        // .../operator/users/updatethreads/0 for an operator with no revision yet.
        Long threadRevision = m_accessTokenCurator.getOperator().getThreadRevision() == null ? new Long(0) : m_accessTokenCurator.getOperator().getThreadRevision();

        sbUrl.append(m_webOperatorURLPrefix)
                .append(UPDATE_THREADS_PATH)
                .append("/")
                .append(threadRevision);

        Map<String, String> headers = new HashMap<>();
        headers.put(X_AUTH_TOKEN_HEADER_KEY, m_deviceUUID + ":" + m_accessTokenCurator.getAccessToken());

        return new RequestBuilder()
                .setMethod(getHTTPMethod(Operation.UPDATE_THREADS))
                .setUrl(sbUrl.toString())
                .setHeaders(headers);
    }

    @Override
    protected RequestBuilder getRefreshAccessRequestBuilder(Map<String, Object> args) {
        StringBuilder sbUrl = new StringBuilder();

        sbUrl.append(m_webOperatorURLPrefix).append(REFRESH_ACCESS_PATH);

        // The refresh token goes in the JSON body, while the header still carries the current
        // access token.
        Map<String, Object> refreshTokenMap = new HashMap<>();
        refreshTokenMap.put("refreshtoken", m_accessTokenCurator.getRefreshToken());
        JSONObject jArgs = JSONUtil.mapToJSON(refreshTokenMap);

        Map<String, String> headers = new HashMap<>();
        headers.put(X_AUTH_TOKEN_HEADER_KEY, m_deviceUUID + ":" + m_accessTokenCurator.getAccessToken());

        return new RequestBuilder()
                .setMethod(getHTTPMethod(Operation.REFRESH_ACCESS))
                .setUrl(sbUrl.toString())
                .setParameters(jArgs)
                .setHeaders(headers);
    }

    @Override
    protected RequestBuilder getStartChatRequestBuilder(Map<String, Object> args) {

        // The thread must be present, since its SID becomes the last path segment; the force flag
        // may be absent.
        Thread chatThread = (Thread) args.get("swa.chat.thread.key");
        Boolean force = ((Boolean) args.get("swa.force.take.over.key"));

        StringBuilder sbUrl = new StringBuilder();

        sbUrl.append(m_webOperatorURLPrefix)
                .append(START_THREAD_PATH)
                .append("/")
                .append(chatThread.getThreadSID());

        // The query string is added only for an explicit TRUE; null or FALSE leave the plain start
        // URL.
        if (force != null && force.booleanValue()) {
            sbUrl.append("?force=true");
        }

        Map<String, String> headers = new HashMap<>();
        headers.put(X_AUTH_TOKEN_HEADER_KEY, m_deviceUUID + ":" + m_accessTokenCurator.getAccessToken());

        return new RequestBuilder()
                .setMethod(getHTTPMethod(Operation.START_CHAT))
                .setUrl(sbUrl.toString())
                .setHeaders(headers);
    }

    @Override
    protected RequestBuilder getCloseChatRequestBuilder(Map<String, Object> args) {

        Thread chatThread = (Thread) args.get("swa.chat.thread.key");

        StringBuilder sbUrl = new StringBuilder();

        sbUrl.append(m_webOperatorURLPrefix)
                .append(CLOSE_THREAD_PATH)
                .append("/")
                .append(chatThread.getThreadSID());

        Map<String, String> headers = new HashMap<>();
        headers.put(X_AUTH_TOKEN_HEADER_KEY, m_deviceUUID + ":" + m_accessTokenCurator.getAccessToken());

        return new RequestBuilder()
                .setMethod(getHTTPMethod(Operation.CLOSE_CHAT))
                .setUrl(sbUrl.toString())
                .setHeaders(headers);
    }

    @Override
    protected RequestBuilder getPostMessagesRequestBuilder(Map<String, Object> args) {

        // The caller's list is wrapped in a PostMessageParamJSON under threadmessages and
        // serialized as the whole request body.
        List<PostedThreadMessageJSON> threadMessagesToPost = (List<PostedThreadMessageJSON>) args.get("swa.thread.messages.to.post.key");

        StringBuilder sbUrl = new StringBuilder();

        sbUrl.append(m_webOperatorURLPrefix)
                .append(POST_MESSAGES_PATH);

        Map<String, String> headers = new HashMap<>();
        headers.put(X_AUTH_TOKEN_HEADER_KEY, m_deviceUUID + ":" + m_accessTokenCurator.getAccessToken());

        PostMessageParamJSON param = new PostMessageParamJSON();
        param.setThreadmessages(threadMessagesToPost);

        JSONObject jArgs = JSONUtil.postMessageParamToJSON(param);

        return new RequestBuilder()
                .setMethod(getHTTPMethod(Operation.POST_MESSAGES))
                .setUrl(sbUrl.toString())
                .setParameters(jArgs)
                .setHeaders(headers);

    }

    @Override
    protected RequestBuilder getGetNewMessagesRequestBuilder(Map<String, Object> args) {

        StringBuilder sbUrl = new StringBuilder();

        sbUrl.append(m_webOperatorURLPrefix)
                .append(UPDATE_MESSAGES_PATH);

        // The body is the thread manager's current request list; visitor footprint data is
        // requested only when the server API version is at least 1003.
        JSONObject jArgs = JSONUtil.getNewMessageParamToJSON(m_threadManagerLocal.getRequestForNewMessagesList(supportsVisitorFootPrint()));

        Map<String, String> headers = new HashMap<>();
        headers.put(X_AUTH_TOKEN_HEADER_KEY, m_deviceUUID + ":" + m_accessTokenCurator.getAccessToken());

        return new RequestBuilder()
                .setMethod(getHTTPMethod(Operation.GET_NEW_MESSAGES))
                .setUrl(sbUrl.toString())
                .setParameters(jArgs)
                .setHeaders(headers);

    }

    @Override
    protected RequestBuilder getLogoutOperatorRequestBuilder(Map<String, Object> args) {

        StringBuilder sbUrl = new StringBuilder();

        sbUrl.append(m_webOperatorURLPrefix)
                .append(LOGOUT_PATH);

        Map<String, String> headers = new HashMap<>();
        headers.put(X_AUTH_TOKEN_HEADER_KEY, m_deviceUUID + ":" + m_accessTokenCurator.getAccessToken());

        return new RequestBuilder()
                .setMethod(getHTTPMethod(Operation.LOGOUT))
                .setUrl(sbUrl.toString())
                .setHeaders(headers);

    }

    @Override
    protected RequestBuilder getPollForUpdatesRequestBuilder(Map<String, Object> args) {

        // The serializer takes a list of provider states, so the single state is wrapped in a
        // one-element list.
        PUReqProviderState providerState = (PUReqProviderState) args.get("swa.provider.state.key");

        List<PUReqProviderState> providerStateList = new ArrayList<>();
        providerStateList.add(providerState);

        JSONObject jArgs = JSONUtil.providerStateListAsClientStates(providerStateList);

        StringBuilder sbUrl = new StringBuilder();
        // Polling goes under the notification prefix rather than the operator prefix, and the
        // builder sets no auth header.
        sbUrl.append(m_notificationURLPrefix)
                .append(POLL_UPDATES_PATH);

        return new RequestBuilder()
                .setMethod(getHTTPMethod(Operation.POLL_FOR_UPDATES))
                .setUrl(sbUrl.toString())
                .setParameters(jArgs);
    }

    @Override
    protected Request getPollForUpdatesRequest(final RequestBuilder builder, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {

        // Volley asks the request for headers through getHeaders, so this override forwards
        // whatever headers the builder holds.
        return new JsonObjectRequest(builder.getMethod(), builder.getUrl(), (JSONObject) builder.getParameters(), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return builder.getHeaders();
            }
        };
    }

    @Override
    protected RequestBuilder getPingThreadRequestBuilder(Map<String, Object> args) {

        Thread chatThread = (Thread) args.get("swa.chat.thread.key");
        // Typing state travels as a literal path segment, e.g. .../threads/ping/<sid>/true while
        // the operator is typing.
        String typing = chatThread.isOperatorTyping() ? "true" : "false";

        StringBuilder sbUrl = new StringBuilder();

        sbUrl.append(m_webOperatorURLPrefix)
                .append(PING_THREAD_PATH)
                .append("/")
                .append(chatThread.getThreadSID())
                .append("/")
                .append(typing);

        Map<String, String> headers = new HashMap<>();
        headers.put(X_AUTH_TOKEN_HEADER_KEY, m_deviceUUID + ":" + m_accessTokenCurator.getAccessToken());

        return new RequestBuilder()
                .setMethod(getHTTPMethod(Operation.PING_THREAD))
                .setUrl(sbUrl.toString())
                .setHeaders(headers);
    }

    @Override
    protected RequestBuilder getCannedResponsesRequestBuilder(Map<String, Object> args) {

        StringBuilder sbUrl = new StringBuilder();

        sbUrl.append(m_webOperatorURLPrefix)
                .append(CANNED_RESPONSES_PATH);

        Map<String, String> headers = new HashMap<>();
        headers.put(X_AUTH_TOKEN_HEADER_KEY, m_deviceUUID + ":" + m_accessTokenCurator.getAccessToken());

        return new RequestBuilder()
                .setMethod(getHTTPMethod(Operation.UPDATE_CANNED_RESPONSES))
                .setUrl(sbUrl.toString())
                .setHeaders(headers);

    }

    @Override
    protected Server getServerFromResponse(LoginResponse response) {

        return response.getServer();
    }

    @Override
    protected Operator getOperatorFromResponse(LoginResponse response) {
        // The operator in the login response is changed in place: it receives the authorization
        // info and a possibly rewritten avatar URL.
        Operator theOperator = response.getOperator();

        theOperator.setTokenInfo(response.getAuthorization());

        fixAvatarURL(theOperator);

        return theOperator;
    }

    @Override
    protected Operator getOperatorFromDetailsResponse(JSONObject response) {
        Operator theOperator = JSONUtil.parseOperatorDetailsResponse(response);

        fixAvatarURL(theOperator);

        return theOperator;
    }

    /**
     * Turns a relative avatar path into an absolute one using only the protocol, host and explicit
     * port of the chat server URL; any path in the server URL is dropped, so server port 8080 with
     * path /lhc and avatar /img/a.png gives <protocol>://<host>:8080/img/a.png.
     */
    private void fixAvatarURL(Operator theOperator) {
        // Anything already containing "://" is treated as absolute and left alone; the avatar URL
        // must be non-null here.
        if (!theOperator.getAvatarURL().contains("://")) {
            // If the server URL cannot be parsed, the catch leaves the avatar URL unchanged.
            try {
                URL url = new URL(m_chatServerURL);
                StringBuilder serverDomain = new StringBuilder();
                serverDomain.append(url.getProtocol()).append("://").append(url.getHost());
                // URL.getPort returns -1 when no port is written, so a default port is left out of
                // the result.
                if (url.getPort() != -1) {
                    serverDomain.append(":").append(url.getPort());
                }

                theOperator.setAvatarURL(serverDomain.append(theOperator.getAvatarURL()).toString());
            } catch (MalformedURLException e) {
                // Ignore
            }
        }
    }

    @Override
    protected List<ThreadJSON> getThreadsFromResponse(UpdateThreadsResponse response) {
        return response.getThreads();
    }

    @Override
    protected List<PMThreadConfirmation> getThreadConfirmationsFromResponse(PostMessagesResponse responseObj) {

        return responseObj.getThreadconfirmations();
    }

    @Override
    protected CannedResponseResponse getCannedResponsesFromResponse(JSONObject response) {
        return JSONUtil.parseCannedResponsesResponse(response);
    }

    @Override
    protected boolean supportsTypingNotifications() {
        return true;
    }

    @Override
    protected boolean supportsServerDetailsUpdate() {
        return true;
    }

    @Override
    protected boolean supportsOperatorDetailsUpdate() {
        return true;
    }

    @Override
    protected boolean supportsCannedResponses() {
        return true;
    }

    @Override
    protected boolean supportsVisitorFootPrint() {
        // getAPIVersion yields -1 for an unparsable version, so such servers report no footprint
        // support.
        return getAPIVersion() >= 1003;
    }

    @Override
    protected boolean hasMinimumPlugins() {
        // Compares the server's interface version with CLIENT_INTERFACE_VERSION once per set of
        // server details and caches the outcome.
        boolean supported = true;
        if (m_hasMinimumPlugins == null) {
            // Starts at -1 so that a version string Version rejects with IllegalArgumentException
            // counts as below the minimum.
            int result = -1;
            try {
                result = new Version(m_accessTokenCurator.getOperator().getServer().getInterfaceVersion())
                        .compareTo(new Version(CLIENT_INTERFACE_VERSION));
            } catch (IllegalArgumentException ex) {
                m_logger.error("hasMinimumPlugins exception: Message = {}", ex.getMessage());
            }
            m_logger.debug("hasMinimumPlugins(): App supported version = {}, server version = {}, result = {}",
                    CLIENT_INTERFACE_VERSION, m_accessTokenCurator.getOperator().getServer().getInterfaceVersion(), result);
            // A negative comparison means the server is older than required; an equal or newer
            // version passes.
            m_hasMinimumPlugins = result < 0 ? false : supported;
            // The update message is built only on failure, so it stays null while the server meets
            // the minimum.
            if (!m_hasMinimumPlugins) {
                StringBuilder sb = new StringBuilder();
                sb.append("\"Wurrd Client Interface\": ").append(CLIENT_INTERFACE_VERSION);
                m_updatePluginMessage = sb.toString();
            }
        }

        return m_hasMinimumPlugins;
    }

    @Override
    protected boolean hasLatestPlugins() {
        // Latest plugin versions are not checked.
        return true;
    }

    @Override
    protected String getUpdatePluginsMessage() {
        // Calling the check first fills the message when needed; the result is null when the
        // server meets the minimum.
        hasMinimumPlugins();    // Ensure the update message is set
        return m_updatePluginMessage;
    }

    @Override
    protected void onServerDetailsUpdated() {
        // Clears the cached checks so the next capability query re-reads the updated server
        // details.
        m_apiVersion = null;
        m_hasMinimumPlugins = null;
        m_updatePluginMessage = null;
    }

    @Override
    protected void onOperatorDetailsUpdated() {

    }

    /**
     * Maps each operation to a Volley method constant; any operation not listed keeps the GET
     * default. LHCwithPostSWA overrides this mapping.
     */
    protected int getHTTPMethod(Operation operation) {
        int method = Request.Method.GET;

        switch (operation) {
            case LOGIN:
            case REFRESH_ACCESS:
                method = Request.Method.PUT;
                break;
            case SERVER_INFO:
            case OPERATOR_INFO:
            case UPDATE_THREADS:
            case UPDATE_CANNED_RESPONSES:
                method = Request.Method.GET;
                break;
            case START_CHAT:
                method = Request.Method.PUT;
                break;
            case CLOSE_CHAT:
                method = Request.Method.PUT;
                break;
            case PING_THREAD:
                method = Request.Method.PUT;
                break;
            case GET_NEW_MESSAGES:
            case POST_MESSAGES:
                method = Request.Method.POST;
                break;
            case POLL_FOR_UPDATES:
                method = Request.Method.POST;
                break;
            case LOGOUT:
                method = Request.Method.DELETE;
                break;
            default:
                break;
        }

        return method;
    }

    private int getAPIVersion() {
        // Parsed only on first use; the cached value, including -1, is kept until
        // onServerDetailsUpdated clears it.
        if (m_apiVersion == null) {
            try {
                // Integer.parseInt throws NumberFormatException for null as well as for
                // non-numeric text, so both end up as -1.
                m_apiVersion = Integer.parseInt(m_accessTokenCurator.getOperator().getServer().getApiVersion());
            } catch (NumberFormatException e) {
                m_logger.debug("NumberFormatException getting api version for " + m_accessTokenCurator.getOperator().getServer().getServerURL());
                m_apiVersion = -1;
            }
        }

        return m_apiVersion;
    }
}
