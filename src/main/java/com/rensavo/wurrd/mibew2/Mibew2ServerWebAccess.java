/*
 * Builds, for each operation the base ServerWebAccess runs, a RequestBuilder with an HTTP method,
 * a URL and an optional JSON body aimed at the chat server's client-interface endpoints, and pulls
 * the results out of parsed responses. Every URL starts from one of three prefixes fixed in the
 * constructor from the chat server URL. Most URLs embed the current access token read from
 * m_accessTokenCurator when the builder runs, so those builders need a logged-in operator first.
 * getHTTPMethod maps each operation to a verb, and a subclass overrides it. Capability checks read
 * the server's API version and interface version, which are cached lazily and cleared by
 * onServerDetailsUpdated.
 */
package com.rensavo.wurrd.mibew2;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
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
import com.rensavo.wurrd.util.JsonArrayToObjectRequest;
import com.rensavo.wurrd.util.Version;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Mibew2ServerWebAccess extends ServerWebAccess {

  /**
   * Minimum client-interface plugin version this client needs; hasMinimumPlugins compares the
   * server's reported interface version against it.
   */
  private static final String CLIENT_INTERFACE_VERSION = "1.0.5";

  private static final String INDEX_PATH = "/index.php";
  private static final String CLIENT_INTERFACE_PATH = "/wurrd/clientinterface";
  private static final String SERVER_INFO_PATH = "/serverinfo";
  private static final String DETAILS_PATH = "/details";
  private static final String NOTIFICATION_PATH = "/notification";
  private static final String LOGIN_PATH = "/login";
  private static final String LOGOUT_PATH = "/logout";
  private static final String REFRESH_ACCESS_PATH = "/refreshaccess";
  private static final String UPDATE_THREADS_PATH = "/users/updatethreads";
  private static final String START_THREAD_PATH = "/threads/start";
  private static final String CLOSE_THREAD_PATH = "/threads/close";
  private static final String PING_THREAD_PATH = "/threads/ping";
  private static final String POST_MESSAGES_PATH = "/threads/post";
  private static final String UPDATE_MESSAGES_PATH = "/threads/updatemessages";
  private static final String POLL_UPDATES_PATH = "/bulkcheckforupdates";
  private static final String CANNED_RESPONSES_PATH = "/cannedresponses";
  private static final String WEB_OPERATOR_PATH = "/operator";

  /**
   * The chat server URL plus "/index.php/wurrd/clientinterface"; the operator and notification
   * prefixes below extend it, so all three must be set in this order.
   */
  private String m_clientIntefacePrefix;
  private String m_webOperatorURLPrefix;
  private String m_notificationURLPrefix;

  /**
   * Lazily parsed API version: null means not read yet, and -1 means the server's value was not an
   * integer.
   */
  private Integer m_apiVersion;
  /**
   * Cached result of hasMinimumPlugins; null forces a recompute on the next call.
   */
  private Boolean m_hasMinimumPlugins;
  /**
   * Set only when the server's plugin is older than CLIENT_INTERFACE_VERSION, and otherwise left
   * null.
   */
  private String m_updatePluginMessage;

  public Mibew2ServerWebAccess(Context context, String chatServerURL, Listener listener) {
    super(context, chatServerURL, listener);

    m_clientIntefacePrefix = m_chatServerURL + INDEX_PATH + CLIENT_INTERFACE_PATH;
    m_webOperatorURLPrefix = m_clientIntefacePrefix + WEB_OPERATOR_PATH;
    m_notificationURLPrefix = m_clientIntefacePrefix + NOTIFICATION_PATH;

  }

  /**
   * Needs no access token, so it can run before login; the arguments are ignored.
   */
  protected RequestBuilder getServerSummaryRequestBuilder(Map<String, Object> arguments) {

    String url = m_clientIntefacePrefix + SERVER_INFO_PATH;

    return new RequestBuilder()
            .setMethod(getHTTPMethod(ServerWebAccess.Operation.SERVER_INFO))
            .setUrl(url);
  }

  /**
   * The token is read at build time, so a request built before a token refresh still carries the
   * old token.
   */
  protected RequestBuilder getServerDetailsRequestBuilder(Map<String, Object> arguments) {

    // clientinterface/serverinfo/details/<accesstoken>
    StringBuilder sbUrl = new StringBuilder();
    sbUrl.append(m_clientIntefacePrefix).append(SERVER_INFO_PATH).append(DETAILS_PATH).append("/")
            .append(m_accessTokenCurator.getAccessToken());

    return new RequestBuilder()
            .setMethod(getHTTPMethod(ServerWebAccess.Operation.SERVER_INFO))
            .setUrl(sbUrl.toString());
  }

  protected RequestBuilder getOperatorDetailsRequestBuilder(Map<String, Object> arguments) {

    // clientinterface/operator/details/<accesstoken>
    StringBuilder sbUrl = new StringBuilder();
    sbUrl.append(m_webOperatorURLPrefix).append(DETAILS_PATH).append("/")
            .append(m_accessTokenCurator.getAccessToken());

    return new RequestBuilder()
            .setMethod(getHTTPMethod(ServerWebAccess.Operation.OPERATOR_INFO))
            .setUrl(sbUrl.toString());
  }

  /**
   * Copies nine values from the base class's "swa.*" argument keys into the field names the login
   * endpoint expects; the result goes out as a JSON body rather than in the URL.
   */
  protected RequestBuilder getLoginRequestBuilder(Map<String, Object> arguments) {

    HashMap<String, Object> loginArgs = new HashMap<>();
    loginArgs.put("username", arguments.get("swa.username.key"));
    loginArgs.put("password", arguments.get("swa.password.key"));
    loginArgs.put("deviceuuid", arguments.get("swa.device.uuid.key"));
    loginArgs.put("platform", arguments.get("swa.platform.key"));
    loginArgs.put("type", arguments.get("swa.type.key"));
    loginArgs.put("devicename", arguments.get("swa.device.name.key"));
    loginArgs.put("os", arguments.get("swa.device.os.key"));
    loginArgs.put("osversion", arguments.get("swa.device.os.version.key"));
    loginArgs.put("clientid", arguments.get("swa.client.id.key"));

    JSONObject jArgs = JSONUtil.mapToJSON(loginArgs);

    // clientinterface/operator/login
    String url = m_webOperatorURLPrefix + LOGIN_PATH;

    return new RequestBuilder()
            .setMethod(getHTTPMethod(ServerWebAccess.Operation.LOGIN))
            .setUrl(url)
            .setParameters(jArgs);
  }

  protected RequestBuilder getUpdateThreadsRequestBuilder(Map<String, Object> arguments) {

    // clientinterface/operator/users/updatethreads/<threadrevision>/<accesstoken>
    StringBuilder sbUrl = new StringBuilder();
    // A null thread revision is sent as 0, so the path segment never becomes the text "null", e.g.
    // ".../users/updatethreads/0/<token>"; getOperator() must not be null here.
    Long threadRevision = m_accessTokenCurator.getOperator().getThreadRevision() == null ?
            new Long(0) : m_accessTokenCurator.getOperator().getThreadRevision();
    sbUrl.append(m_webOperatorURLPrefix).append(UPDATE_THREADS_PATH).append("/")
            .append(threadRevision).append("/")
            .append(m_accessTokenCurator.getAccessToken());

    return new RequestBuilder()
            .setMethod(getHTTPMethod(ServerWebAccess.Operation.UPDATE_THREADS))
            .setUrl(sbUrl.toString());
  }

  protected RequestBuilder getRefreshAccessRequestBuilder(Map<String, Object> arguments) {

    // clientinterface/operator/refreshaccess/<accesstoken>/<refreshtoken>
    StringBuilder sbUrl = new StringBuilder();
    // Both the current access token and the refresh token go into the path, so both must already
    // be held by the curator.
    sbUrl.append(m_webOperatorURLPrefix).append(REFRESH_ACCESS_PATH).append("/")
            .append(m_accessTokenCurator.getAccessToken()).append("/")
            .append(m_accessTokenCurator.getRefreshToken());

    return new RequestBuilder()
            .setMethod(getHTTPMethod(ServerWebAccess.Operation.REFRESH_ACCESS))
            .setUrl(sbUrl.toString());
  }

  protected RequestBuilder getStartChatRequestBuilder(Map<String, Object> arguments) {

    // Unchecked casts: a missing thread argument gives a NullPointerException when its ID is read
    // below.
    Thread chatThread = (Thread) arguments.get("swa.chat.thread.key");
    Boolean force = (Boolean) arguments.get("swa.force.take.over.key");

    // clientinterface/operator/threads/start/<mibewThreadId>/<mibewToken>/<accesstoken>
    StringBuilder sbUrl = new StringBuilder();
    sbUrl.append(m_webOperatorURLPrefix).append(START_THREAD_PATH).append("/")
            .append(chatThread.getThreadSID()).append("/").append(chatThread.getToken())
            .append("/").append(m_accessTokenCurator.getAccessToken());
    // Only a Boolean true adds the query; null or false leaves the URL without "?force=true".
    if (force != null && force) {
      sbUrl.append("?force=true");
    }

    return new RequestBuilder()
            .setMethod(getHTTPMethod(ServerWebAccess.Operation.START_CHAT))
            .setUrl(sbUrl.toString());
  }

  protected RequestBuilder getCloseChatRequestBuilder(Map<String, Object> arguments) {

    Thread chatThread = (Thread) arguments.get("swa.chat.thread.key");

    // clientinterface/operator/threads/close/<mibewThreadId>/<mibewToken>/<accesstoken>
    StringBuilder sbUrl = new StringBuilder();
    sbUrl.append(m_webOperatorURLPrefix).append(CLOSE_THREAD_PATH).append("/")
            .append(chatThread.getThreadSID()).append("/").append(chatThread.getToken())
            .append("/").append(m_accessTokenCurator.getAccessToken());

    return new RequestBuilder()
            .setMethod(getHTTPMethod(ServerWebAccess.Operation.CLOSE_CHAT))
            .setUrl(sbUrl.toString());
  }

  protected RequestBuilder getPostMessagesRequestBuilder(Map<String, Object> arguments) {

    // The list is wrapped in a PostMessageParamJSON so JSONUtil can serialize it as the request
    // body; the token goes in the path.
    List<PostedThreadMessageJSON> threadMessagesToPost =
            (List<PostedThreadMessageJSON>) arguments.get("swa.thread.messages.to.post.key");

    // clientinterface/operator/threads/post/<accesstoken>
    StringBuilder sbUrl = new StringBuilder();
    sbUrl.append(m_webOperatorURLPrefix).append(POST_MESSAGES_PATH).append("/")
            .append(m_accessTokenCurator.getAccessToken());

    PostMessageParamJSON param = new PostMessageParamJSON();
    param.setThreadmessages(threadMessagesToPost);

    JSONObject jArgs = JSONUtil.postMessageParamToJSON(param);

    return new RequestBuilder()
            .setMethod(getHTTPMethod(ServerWebAccess.Operation.POST_MESSAGES))
            .setUrl(sbUrl.toString())
            .setParameters(jArgs);
  }

  protected RequestBuilder getGetNewMessagesRequestBuilder(Map<String, Object> arguments) {

    // clientinterface/operator/threads/updatemessages/<accesstoken>/?threads=[array of thread ids and lastmessageids in JSON format]
    StringBuilder sbUrl = new StringBuilder();
    // The thread list and last message IDs come from m_threadManagerLocal as JSON text and are
    // appended after "threads=" as returned.
    sbUrl.append(m_webOperatorURLPrefix).append(UPDATE_MESSAGES_PATH).append("/")
            .append(m_accessTokenCurator.getAccessToken())
            .append("/?threads=")
            .append(m_threadManagerLocal.getJSONRequestForNewMessages());

    return new RequestBuilder()
            .setMethod(getHTTPMethod(ServerWebAccess.Operation.GET_NEW_MESSAGES))
            .setUrl(sbUrl.toString());
  }

  protected RequestBuilder getLogoutOperatorRequestBuilder(Map<String, Object> arguments) {

    // clientinterface/operator/logout/<accesstoken>/<deviceuuid>
    StringBuilder sbUrl = new StringBuilder();
    // Besides the token, the path carries this device's UUID from DeviceUtil. This class sends the
    // request as DELETE, and the POST variant sends it as POST.
    sbUrl.append(m_webOperatorURLPrefix).append(LOGOUT_PATH).append("/")
            .append(m_accessTokenCurator.getAccessToken()).append("/")
            .append(DeviceUtil.getInstance(m_context).getDeviceuuid());

    return new RequestBuilder()
            .setMethod(getHTTPMethod(ServerWebAccess.Operation.LOGOUT))
            .setUrl(sbUrl.toString());
  }

  protected RequestBuilder getPollForUpdatesRequestBuilder(Map<String, Object> arguments) {

    // clientinterface/notification/bulkcheckforupdates
    PUReqProviderState providerState = (PUReqProviderState) arguments.get("swa.provider.state.key");
    // The bulk endpoint takes a JSON array, so the single provider state is wrapped in a
    // one-element list. This URL uses the notification prefix and carries no access token.
    List<PUReqProviderState> providerStateList = new ArrayList<>();
    providerStateList.add(providerState);

    JSONArray jArgs = JSONUtil.providerStateListToJSON(providerStateList);

    StringBuilder sbUrl = new StringBuilder();
    sbUrl.append(m_notificationURLPrefix).append(POLL_UPDATES_PATH);

    return new RequestBuilder()
            .setMethod(getHTTPMethod(ServerWebAccess.Operation.POLL_FOR_UPDATES))
            .setUrl(sbUrl.toString())
            .setParameters(jArgs);
  }

  protected Request getPollForUpdatesRequest(final RequestBuilder builder,
                           final Response.Listener<JSONObject> responseListener,
                           final Response.ErrorListener errorListener) {

    // The body here is a JSONArray and the reply a JSONObject, so JsonArrayToObjectRequest is
    // used. The cast needs a builder from getPollForUpdatesRequestBuilder, and any other builder's
    // parameters would throw ClassCastException.
    return new JsonArrayToObjectRequest(builder.getMethod(),
            builder.getUrl(), (JSONArray) builder.getParameters(), responseListener, errorListener) {

      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        // The headers come from the builder so this request sends what the base class set on it.
        return builder.getHeaders();
      }
    };
  }

  protected RequestBuilder getPingThreadRequestBuilder(Map<String, Object> arguments) {

    Thread chatThread = (Thread) arguments.get("swa.chat.thread.key");

    // The typing state travels as a literal "true" or "false" path segment between the token and
    // the access token.
    String operatorTyping = chatThread.isOperatorTyping() ? "true" : "false";

    // clientinterface/operator/threads/ping/<mibewThreadId>/<mibewToken>/<typingflag>/<accesstoken>
    StringBuilder sbUrl = new StringBuilder();
    sbUrl.append(m_webOperatorURLPrefix).append(PING_THREAD_PATH).append("/")
            .append(chatThread.getThreadSID()).append("/").append(chatThread.getToken()).append("/")
            .append(operatorTyping).append("/").append(m_accessTokenCurator.getAccessToken());

    return new RequestBuilder()
            .setMethod(getHTTPMethod(ServerWebAccess.Operation.PING_THREAD))
            .setUrl(sbUrl.toString());
  }

  protected RequestBuilder getCannedResponsesRequestBuilder(Map<String, Object> arguments) {

    // clientinterface/operator/cannedresponses/<accesstoken>
    StringBuilder sbUrl = new StringBuilder();
    sbUrl.append(m_webOperatorURLPrefix).append(CANNED_RESPONSES_PATH).append("/")
            .append(m_accessTokenCurator.getAccessToken());

    return new RequestBuilder()
            .setMethod(getHTTPMethod(ServerWebAccess.Operation.UPDATE_CANNED_RESPONSES))
            .setUrl(sbUrl.toString());
  }

  protected Server getServerFromResponse(LoginResponse response) {
    return response.getServer();
  }

  /**
   * Mutates the operator held by the response: it attaches the authorization as token info and
   * makes the avatar URL absolute before returning it.
   */
  protected Operator getOperatorFromResponse(LoginResponse response) {
    Operator theOperator = response.getOperator();
    theOperator.setTokenInfo(response.getAuthorization());

    fixAvatarURL(theOperator);

    return theOperator;
  }

  protected Operator getOperatorFromDetailsResponse(JSONObject response) {
    Operator theOperator = JSONUtil.parseOperatorDetailsResponse(response);

    fixAvatarURL(theOperator);

    return theOperator;
  }

  private void fixAvatarURL(Operator theOperator) {
    // If the valid URL contains "://", assume it is a valid url and no need to modify it further
    if (!theOperator.getAvatarURL().contains("://")) {
      try {
        URL url = new URL(m_chatServerURL);
        StringBuilder serverDomain = new StringBuilder();
        serverDomain.append(url.getProtocol()).append("://").append(url.getHost());
        // URL.getPort returns -1 when no port is written, so default ports are not added.
        if (url.getPort() != -1) {
          serverDomain.append(":").append(url.getPort());
        }

        theOperator.setAvatarURL(serverDomain.append(theOperator.getAvatarURL()).toString());
      } catch (MalformedURLException ex) {
        // just use the existing url
      }
    }
  }


  protected List<ThreadJSON> getThreadsFromResponse(UpdateThreadsResponse response) {
    return response.getThreads();
  }

  protected List<PMThreadConfirmation> getThreadConfirmationsFromResponse(PostMessagesResponse responseObj) {
    return responseObj.getThreadconfirmations();
  }

  protected CannedResponseResponse getCannedResponsesFromResponse(JSONObject response) {
    return JSONUtil.parseCannedResponsesResponse(response);
  }

  protected boolean supportsTypingNotifications() {
    // The thresholds compare the parsed API version as one integer. For example, "1004" gives
    // 1004, which enables typing, server-details and operator-details updates but not canned
    // responses (1005). An unparseable version gives -1 and turns every check off.
    return (getAPIVersion() >= 1001) ? true : false;
  }

  protected boolean supportsServerDetailsUpdate() {
    return (getAPIVersion() >= 1004) ? true : false;
  }

  protected boolean supportsOperatorDetailsUpdate() {
    return (getAPIVersion() >= 1004) ? true : false;
  }

  protected boolean supportsCannedResponses() {
    return (getAPIVersion() >= 1005) ? true : false;
  }

  protected boolean supportsVisitorFootPrint() {
    // Footprints are reported as unsupported whatever the server version.
    return false;
  }

  protected boolean hasMinimumPlugins() {

    // Computed once and reused until onServerDetailsUpdated clears it.
    if (m_hasMinimumPlugins == null) {
      // Stays -1 if either version string makes Version throw IllegalArgumentException, so a bad
      // version counts as below the minimum.
      int comparisonResult = -1;
      try {
        Version appVersion = new Version(CLIENT_INTERFACE_VERSION);
        Version serverVersion =
                new Version(m_accessTokenCurator.getOperator().getServer().getInterfaceVersion());
        comparisonResult = serverVersion.compareTo(appVersion);
      } catch (IllegalArgumentException ex) {
        m_logger.error("hasMinimumPlugins exception: Message = {}", ex.getMessage());
      }

      m_logger.debug("hasMinimumPlugins(): App supported version = {}, server version = {}, result = {}", CLIENT_INTERFACE_VERSION, m_accessTokenCurator.getOperator().getServer().getInterfaceVersion(), comparisonResult);

      // Passes when the server version compares equal to or above CLIENT_INTERFACE_VERSION; for
      // example, a server reporting "1.0.4" compares below "1.0.5" and fails.
      m_hasMinimumPlugins = (comparisonResult >= 0) ? true : false;

      if (!m_hasMinimumPlugins) {

        StringBuilder sb = new StringBuilder();
        sb.append("\"Wurrd Client Interface\": ").append(CLIENT_INTERFACE_VERSION);
        m_updatePluginMessage = sb.toString();
      }
    }

    return m_hasMinimumPlugins;
  }

  protected boolean hasLatestPlugins() {
    return true; // TODO: Implement!!
  }

  protected String getUpdatePluginsMessage() {
    // Runs the check first so the message is filled on a first call; it returns null when the
    // server meets the minimum.
    hasMinimumPlugins();
    return m_updatePluginMessage;
  }

  protected void onServerDetailsUpdated() {

    // reset cached values depending on server version data since it may have changed
    m_apiVersion = null;
    m_hasMinimumPlugins = null;
    m_updatePluginMessage = null;
  }

  protected void onOperatorDetailsUpdated() {
    // Nothing to do.
  }

  protected int getHTTPMethod(ServerWebAccess.Operation operation) {

    // Defaults to GET, so an operation missing from the switch is sent as GET.
    int method = Request.Method.GET;
    switch (operation) {
      case LOGIN:
      case REFRESH_ACCESS:
      case START_CHAT:
      case CLOSE_CHAT:
      case PING_THREAD:
        method = Request.Method.PUT;
        break;

      case POST_MESSAGES:
      case POLL_FOR_UPDATES:
        method = Request.Method.POST;
        break;

      case LOGOUT:
        method = Request.Method.DELETE;
        break;

      case SERVER_INFO:
      case OPERATOR_INFO:
      case UPDATE_THREADS:
      case GET_NEW_MESSAGES:
      case UPDATE_CANNED_RESPONSES:
        method = Request.Method.GET;
        break;
    }
    return method;
  }

  private int getAPIVersion() {
    // Parsed lazily from the operator's server data, which must already be present.
    // Integer.parseInt also throws NumberFormatException on null, so a missing version ends up as
    // -1.
    if (m_apiVersion == null) {
      try {
        m_apiVersion = Integer.parseInt(m_accessTokenCurator.getOperator().getServer().getApiVersion());
      } catch (java.lang.NumberFormatException e) {
        // For debugging problems in server.
        m_logger.debug("NumberFormatException getting api version for " + m_accessTokenCurator.getOperator().getServer().getServerURL());
        // Caching -1 stops later calls from reparsing and logging again until
        // onServerDetailsUpdated resets the cache.
        m_apiVersion = -1;
      }
    }
    return m_apiVersion.intValue();
  }

}
