/*
 * Keeps this device's push-notification entry on a remote notification server in step with each
 * chat provider's operator, and reacts to the push commands that server sends back. Each outgoing
 * call builds a JSON POST body from operator, server and device data, acquires a wake lock, queues
 * a Volley request, and releases the lock in whichever of the success or error listeners runs.
 * Calls that need an existing server entry fall back to registerOperator when the operator has no
 * notification ID, and a successful registration stores the ID the server returns. Incoming pushes
 * enter through processRemoteNotification, which dispatches on the command string. The ping,
 * success, unreachable and intranet timestamps recorded along the way are what
 * isCloudMessagingAvailable checks, and one shared instance holds them together with two
 * in-progress guards.
 */
package com.rensavo.wurrd.core;

import android.content.Context;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.rensavo.wurrd.databinding.VisitorRevisionInfo;
import com.rensavo.wurrd.persistence.Operator;
import com.rensavo.wurrd.persistence.Server;
import com.rensavo.wurrd.util.Constants;
import com.rensavo.wurrd.util.DeviceUtil;
import com.rensavo.wurrd.util.JSONUtil;
import com.rensavo.wurrd.util.NetworkingUtil;
import com.rensavo.wurrd.util.OnActionCompleteListener;
import com.rensavo.wurrd.util.RequestBuilder;
import com.rensavo.wurrd.util.TimedProgressSynchronizer;
import com.rensavo.wurrd.util.WurrdSLF4AFactoryWrapper;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class CloudMessagingManager {

    /**
     * Shared instance holding every timestamp and guard below, so all callers see the same state.
     */
    private static CloudMessagingManager ourInstance;

    /**
     * Application context, used to reach the other shared helpers such as DeviceUtil,
     * NetworkingUtil and ChatProviderManager.
     */
    private Context m_context;
    private Logger m_logger;
    private DeviceUtil m_deviceUtil;

    /**
     * All four thresholds are in milliseconds: 5*60*1000 is 300000 ms. Each pairs with the
     * Calendar declared under it, which stays null until its event first happens.
     */
    private static final long LAST_PING_THRESHOLD = 5*60*1000; // 5 minutes
    /**
     * Set when a ping command arrives; it must be less than 300000 ms old for
     * isCloudMessagingAvailable to return true.
     */
    private Calendar m_lastPingTime;

    private static final long LAST_NOTIF_SUCCESS_THRESHOLD = 5*60*1000; // 5 minutes
    /**
     * Set after a successful register or set-operator-state response; it too must be recent for
     * the messaging server to count as available.
     */
    private Calendar m_lastNotifServerSuccessTime;

    /**
     * 10*60*1000 is 600000 ms, twice the other windows, so an intranet report blocks availability
     * for longer.
     */
    private static final long LAST_INTRANET_SERVER_NOTIF_THRESHOLD = 10*60*1000; // 10 minutes
    /**
     * Set when a server-state push reports unreachable with reason intranetserver; while younger
     * than 600000 ms it keeps availability false.
     */
    private Calendar m_lastIntranetServerNotifTime;

    private static final long LAST_SERVER_UNREACHABLE_THRESHOLD = 5*60*1000; // 5 minutes
    /**
     * Set on every unreachable server-state push, including the intranet case, and blocks
     * availability for 300000 ms.
     */
    private Calendar m_lastServerUnreachableTime;

    /**
     * Guards registerOperator: while it is set, further calls return true without sending a second
     * register request. The register listeners clear it when the response arrives.
     */
    private final TimedProgressSynchronizer m_registrationProgressSynchronizer = new TimedProgressSynchronizer();
    /**
     * The same kind of guard for the unregister request sent by removeNotificationWithID.
     */
    private final TimedProgressSynchronizer m_unregisterProgressSynchronizer = new TimedProgressSynchronizer();

    private CloudMessagingManager(Context context) {
        // Only the application context is kept, so the long-lived singleton does not hold on to an
        // Activity or Service that was passed in.
        m_context = context.getApplicationContext();
        m_logger  = WurrdSLF4AFactoryWrapper.getInstance(m_context).getLogger(getClass());
        m_deviceUtil = DeviceUtil.getInstance(m_context);
    }

    /**
     * Creates the instance on the first call; later calls return it unchanged, and their context
     * argument is not used.
     */
    public static CloudMessagingManager getInstance(final Context context) {
        if (ourInstance == null) {
            ourInstance = new CloudMessagingManager(context);
        }
        return ourInstance;
    }

    //
    // Register the operator to the cloud messaging server
    // @param: chatProvider - the operator's chat provider
    //
    public boolean registerOperator(final ChatProvider chatProvider,
                                    final Map<String, Object> optionalParams) {
        // A register already in flight counts as success for this call, so no duplicate request is
        // queued.
        if (m_registrationProgressSynchronizer.isInProgress()) {
            return true;
        }

        m_registrationProgressSynchronizer.inProgress(true);

        final DeviceUtil deviceUtil = DeviceUtil.getInstance(m_context);

        // Get the registration id
        final String regid = deviceUtil.getStoredGCMToken();
        // Without a stored GCM token there is nothing to register, so false is returned before any
        // request is built.
        if (regid == null) {
            return false;
        }

        // Create POST params

        final Map<String, Object> postParams = new HashMap<>();

        final Operator opr = chatProvider.getOperator();
        final Server server = opr.getServer();

        // The server's contact email wins; if it is empty the operator's own email is sent
        // instead, for example an empty server address yields the operator's address.
        String contactEmail = server.getEmail();
        if (contactEmail.isEmpty()) {
            contactEmail = opr.getEmail();
        }

        // The access token, GCM token and chat server fields identify the operator entry on the
        // notification server; the device fields describe this handset.
        postParams.put("opraccesstoken", opr.getAccessToken());
        postParams.put("regid", regid);
        postParams.put("platform", "android");
        postParams.put("wurrdurl", server.getServerURL());
        postParams.put("chatplatform", server.getServerPlatform());
        postParams.put("chatplatformversion", server.getServerAppVersion());
        postParams.put("apiversion", server.getApiVersion());
        postParams.put("interfaceversion", server.getInterfaceVersion());
        postParams.put("authapiversion", server.getAuthapiversion());
        postParams.put("contactemail", contactEmail);
        postParams.put("clientversion", deviceUtil.getClientVersion());
        postParams.put("devicetype", deviceUtil.getType());
        postParams.put("deviceos", deviceUtil.getOs());
        postParams.put("deviceosversion", deviceUtil.getOsVersion());
        postParams.put("devicename", deviceUtil.getDeviceName());

        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.setMethod(Request.Method.POST)
                .setUrl(Constants.WURRD_NOTIFICATION_SERVER_URL + "/register")
                .setParameters(JSONUtil.mapToJSON(postParams));

        // The access token is kept out of the log
        Map<String, Object> loggedParams = new HashMap<>(postParams);
        // Only the copy is trimmed, so postParams itself keeps the token.
        loggedParams.remove("opraccesstoken");
        m_logger.info("Register operator to CMM POST params: " + loggedParams);

        // Held until one of the two listeners below runs; each listener releases it once for this
        // request.
        m_deviceUtil.acquireWakeLock();

        final JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                requestBuilder.getMethod(),
                requestBuilder.getUrl(),
                (JSONObject)requestBuilder.getParameters(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        m_logger.debug("Register success: " + response.toString());
                        // The server's oprnotificationid is stored on the provider; the update,
                        // state and unregister calls later send it back to address this entry.
                        Map<String, Object> propertyMap = JSONUtil.jsonToMap(response);
                        String oprNotificationId = (String) propertyMap.get("oprnotificationid");
                        chatProvider.updateNotificationID(oprNotificationId);

                        // A successful register counts toward isCloudMessagingAvailable.
                        saveLastNotServerSuccessTime();

                        String registrationIdStatus =
                                (String)propertyMap.get("registrationidstatus");
                        // When the server reports registrationidstatus as invalid, a new GCM token
                        // is forced; a missing or different value leaves the token as it is.
                        if (registrationIdStatus != null &&
                                registrationIdStatus.equals("invalid")) {
                            m_deviceUtil.forceGCMTokenRefresh();
                        }

                        m_deviceUtil.releaseWakeLock();
                        // Clearing the guard only after the response lets the next
                        // registerOperator call send a new request.
                        m_registrationProgressSynchronizer.inProgress(false);
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String logMessage = "Register fail";
                if (error.getMessage() != null) {
                    logMessage += ": Error message = " + error.getMessage();
                }
                m_logger.debug(logMessage);
                m_deviceUtil.releaseWakeLock();
                // A failed register clears the guard too, so a later call can retry; no
                // notification ID is stored in this case.
                m_registrationProgressSynchronizer.inProgress(false);
            }

        });

        // The request runs asynchronously; the true returned below only means the request was
        // queued, not that registration succeeded.
        NetworkingUtil.getInstance(m_context).getRequestQueue().add(jsObjRequest);

        return true;
    }

    //
    // Unregister operator from cloud messaging server
    // @param ChatProvider
    // @param clearNotificationID (boolean)
    public boolean unregisterOperator(final ChatProvider chatProvider,
                                      final boolean clearNotificationID) {

        // Nothing is sent when the operator has no notification ID, and the method still returns
        // true.
        String notificationID = chatProvider.getOperator().getNotificationID();
        if (notificationID != null && notificationID.length() != 0) {
            OnActionCompleteListener callback = new OnActionCompleteListener() {

                @Override
                public void onActionComplete(boolean success, Map<String, Object> info) {

                    // The stored ID is cleared only when the server confirms the unregister and
                    // the caller asked for it; on a failed request this listener is not called at
                    // all.
                    if (success && clearNotificationID) {
                        chatProvider.updateNotificationID(null);
                    }
                }
            };
            // If another unregister is already in flight, this call is dropped and the callback
            // never runs.
            removeNotificationWithID(notificationID, callback);
        }
        return true;
    }

    //
    // Update operator access token of the cloud messaging server entry
    // If the operator has no notification id, the operator is registered instead
    // @param: chatProvider
    //
    public boolean updateOperatorAccessToken(final ChatProvider chatProvider) {

        // With no server entry there is nothing to update, so the operator is registered instead,
        // which posts the current access token as part of registration.
        final String notificationID = chatProvider.getOperator().getNotificationID();
        if (notificationID == null || notificationID.length() == 0) {
            return registerOperator(chatProvider, null);
        }

        final Map<String, Object> postParams = new HashMap<>();

        // Only the entry ID and the current access token are posted, to the same endpoint
        // updateDeviceInfo uses.
        postParams.put("oprnotificationid", notificationID);
        postParams.put("opraccesstoken", chatProvider.getOperator().getAccessToken());

        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.setMethod(Request.Method.POST)
                .setUrl(Constants.WURRD_NOTIFICATION_SERVER_URL + "/updateoperatorinfo")
                .setParameters(JSONUtil.mapToJSON(postParams));

        // Released by whichever listener below runs.
        m_deviceUtil.acquireWakeLock();

        // Request a JSON response from the provided URL.
        final JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                requestBuilder.getMethod(),
                requestBuilder.getUrl(),
                (JSONObject)requestBuilder.getParameters(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        m_logger.debug("Update operator access token success: " + response.toString());
                        m_deviceUtil.releaseWakeLock();
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String logMessage = "Update operator access token fail";
                if (error.getMessage() != null) {
                    logMessage += ": Error message = " + error.getMessage();
                }
                m_logger.debug(logMessage);

                m_deviceUtil.releaseWakeLock();
            }

        });

        NetworkingUtil.getInstance(m_context).getRequestQueue().add(jsObjRequest);

        return true;
    }

    //
    // Update device info of the cloud messaging server entry (this includes GCM token).
    // If the operator has no notification id, the operator is registered instead
    // @param: chatProvider
    //
    public boolean updateDeviceInfo(final ChatProvider chatProvider) {
        // Same fallback as updateOperatorAccessToken: no notification ID means a full registration
        // instead of an update.
        final String notificationID = chatProvider.getOperator().getNotificationID();
        if (notificationID == null || notificationID.length() == 0) {
            return registerOperator(chatProvider, null);
        }

        DeviceUtil deviceUtil = DeviceUtil.getInstance(m_context);
        String regid = deviceUtil.getStoredGCMToken();

        final Map<String, Object> postParams = new HashMap<>();

        // Posts the current GCM token together with the API, client and OS versions, so the entry
        // carries a token refreshed after registration.
        postParams.put("oprnotificationid", notificationID);
        postParams.put("regid", DeviceUtil.getInstance(m_context).getStoredGCMToken());
        postParams.put("apiversion", chatProvider.getOperator().getServer().getApiVersion());
        postParams.put("clientversion", deviceUtil.getClientVersion());
        postParams.put("deviceos", deviceUtil.getOs());
        postParams.put("deviceosversion", deviceUtil.getOsVersion());

        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.setMethod(Request.Method.POST)
                .setUrl(Constants.WURRD_NOTIFICATION_SERVER_URL + "/updateoperatorinfo")
                .setParameters(JSONUtil.mapToJSON(postParams));

        m_deviceUtil.acquireWakeLock();

        // Request a JSON response from the provided URL.
        final JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                requestBuilder.getMethod(),
                requestBuilder.getUrl(),
                (JSONObject)requestBuilder.getParameters(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        m_logger.debug("Update notification device token success: " + response.toString());
                        m_deviceUtil.releaseWakeLock();
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String logMessage = "Update notification device token fail";
                if (error.getMessage() != null) {
                    logMessage += ": Error message = " + error.getMessage();
                }
                m_logger.debug(logMessage);

                m_deviceUtil.releaseWakeLock();
            }

        });

        NetworkingUtil.getInstance(m_context).getRequestQueue().add(jsObjRequest);

        return true;
    }

    //
    // Update device info of cloud messaging server for all chat providers
    //
    public boolean updateGCMTokenForAll() {

        // Calls updateDeviceInfo once per provider; providers with no notification ID are
        // registered instead, and each call's return value is ignored, so this always returns
        // true.
        ChatProviderManager chatManager = ChatProviderManager.getInstance(m_context);

        Iterator<ChatProvider> iterator  = chatManager.getProviders().iterator();
        while(iterator.hasNext()) {
            ChatProvider chatProvider = iterator.next();
            updateDeviceInfo(chatProvider);
        }

        return true;
    }

    //
    // Update operator state
    //
    public boolean updateOperatorState(final ChatProvider chatProvider, boolean pong) {

        // A null provider is rejected before any request is built.
        if (chatProvider == null) {
            return false;
        }

        final String notificationID = chatProvider.getOperator().getNotificationID();
        if (notificationID == null || notificationID.length() == 0) {
            return registerOperator(chatProvider, null);
        }

        // For a pong, computeOperatorScheduleState(true) runs before the online status and next
        // schedule event are read below.
        if (pong) {
            chatProvider.computeOperatorScheduleState(true);
        }

        // Status is the string "1" when the provider reports online and "0" otherwise; only an
        // online operator triggers the access-token refresh check, passing the pong flag through.
        String status = "0";
        if (chatProvider.isOnline()) {
            status = "1";
            if (chatProvider.accessTokenRefeshNeeded()) {
                chatProvider.refreshAccessToken(pong);
            }
        }

        // Next schedule event in whole seconds, or null when none is known; integer division
        // truncates, so 1234567 ms becomes 1234.
        Long nextStatusChangeTime = null;
        if (chatProvider.getLastComputedNextScheduleEvent() != null) {
            nextStatusChangeTime =
                    chatProvider.getLastComputedNextScheduleEvent().getTimeInMillis() / 1000;
        }

        final Map<String, Object> postParams = new HashMap<>();

        postParams.put("oprnotificationid", notificationID);
        postParams.put("oprstatus", status);
        postParams.put("nextstatuschangetime", nextStatusChangeTime);
        // The pong key is present only when replying to a ping; ordinary state updates omit it.
        if (pong) {
            postParams.put("pong", 1);
        }

        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.setMethod(Request.Method.POST).setUrl(
                Constants.WURRD_NOTIFICATION_SERVER_URL + "/setoperatorstate")
                .setParameters(JSONUtil.mapToJSON(postParams));

        m_deviceUtil.acquireWakeLock();

        // Request a JSON response from the provided URL.
        final JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                requestBuilder.getMethod(),
                requestBuilder.getUrl(),
                (JSONObject)requestBuilder.getParameters(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        m_logger.debug("SetOperatorState success: " +
                            response.toString());

                        // A successful state update also refreshes the success timestamp checked
                        // by isCloudMessagingAvailable.
                        saveLastNotServerSuccessTime();

                        m_deviceUtil.releaseWakeLock();
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String logMessage = "SetOperatorState fail";
                if (error.getMessage() != null) {
                    logMessage += ": Error message = " + error.getMessage();
                }
                m_logger.debug(logMessage);

                // A 404 whose JSON body carries message OperatorNotRegistered is answered by
                // registering the operator again; other 404 messages and bodies that fail to parse
                // are ignored.
                if (error instanceof ServerError &&
                        error.networkResponse.statusCode == 404) {

                    try {
                        JSONObject errorObject =
                                new JSONObject(new String(error.networkResponse.data));

                        String message = errorObject.getString("message");
                        if (message.equals("OperatorNotRegistered")) {
                            m_logger.info("Received OperatorNotRegistered. Registering operator...");
                            registerOperator(chatProvider, null);
                        }
                    } catch (JSONException e) {
                    }
                }
                // Released after any re-register call, which takes its own wake lock if it queues
                // a request.
                m_deviceUtil.releaseWakeLock();
            }

        });

        NetworkingUtil.getInstance(m_context).getRequestQueue().add(jsObjRequest);

        return true;
    }

    //
    // Update the visitors revision info on the cloud messaging server
    // If the operator has no notification id, the operator is registered instead
    // @param: chatProvider
    //
    public boolean updateVisitorRevisionInfo(final ChatProvider chatProvider) {
        if (chatProvider == null) {
            return false;
        }

        final String notificationID = chatProvider.getOperator().getNotificationID();
        if (notificationID == null || notificationID.length() == 0) {
            return registerOperator(chatProvider, null);
        }

        // The provider's revision info object is put into the map as is and converted by
        // JSONUtil.mapToJSON along with the ID and access token.
        VisitorRevisionInfo revisionInfo = chatProvider.getVisitorRevisionInfo();

        final Map<String, Object> postParams = new HashMap<>();

        postParams.put("oprnotificationid", notificationID);
        postParams.put("opraccesstoken", chatProvider.getOperator().getAccessToken());
        postParams.put("visitorsrevisioninfo", revisionInfo);

        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.setMethod(Request.Method.POST).setUrl(
                Constants.WURRD_NOTIFICATION_SERVER_URL + "/setactivevisitors")
                .setParameters(JSONUtil.mapToJSON(postParams));

        m_deviceUtil.acquireWakeLock();

        // Request a JSON response from the provided URL.
        final JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                requestBuilder.getMethod(),
                requestBuilder.getUrl(),
                (JSONObject)requestBuilder.getParameters(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        m_logger.debug("SetVisitorRevisionInfo success: " +
                                     response.toString());

                        m_deviceUtil.releaseWakeLock();
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String logMessage = "SetVisitorRevisionInfo fail";
                if (error.getMessage() != null) {
                    logMessage += ": Error message = " + error.getMessage();
                }
                m_logger.debug(logMessage);
                m_deviceUtil.releaseWakeLock();
            }

        });

        NetworkingUtil.getInstance(m_context).getRequestQueue().add(jsObjRequest);

        return true;
    }

    //
    // Process notification received from cloud messaging server
    // Returns false if no chat provider matches the notification id
    // @param: data bundle received from notification
    public boolean processRemoteNotification(Bundle data){

        boolean result = true;

        // The oprnotid value ties the push to a local provider.
        String oprNotificationId = data.getString("oprnotid");
        ChatProviderManager chatProviderManager = ChatProviderManager.getInstance(m_context);
        ChatProvider chatProvider =
                chatProviderManager.getProviderByOperatorNotificationId(oprNotificationId);
        // An ID that matches no local provider is unregistered from the server without a callback,
        // and false is returned.
        if (chatProvider == null) {
            removeNotificationWithID(oprNotificationId, null);
            result = false;
        } else {
            // Commands other than the four below fall through, leaving the result true.
            String command = data.getString("command");
            if (command.equals("ping")) {
                // The ping time is stored before replying, so it counts even if the pong cannot be
                // sent.
                saveLastPingTime();
                result = sendPong(data);
            } else if (command.equals("visitorstatechanged")) {
                result = onVisitorStateChangeNotification(data);
            } else if (command.equals("serverstatechange")) {
                result = onServerStateChange(data);
            } else if (command.equals("accesstokenerror")) {
                result = accessTokenError(data);
            }
        }

        return result;
    }

    //
    // Check if the messaging server is available
    //
    public boolean isCloudMessagingAvailable() {
        boolean result = false;

        // Available needs all four: a ping under 300000 ms old, a success under 300000 ms old, and
        // no unreachable or intranet report inside its window. For example, ping 2 minutes ago and
        // success 1 minute ago give true, but an unreachable report 4 minutes ago makes it false;
        // the comparisons are strict, so a report exactly 300000 ms old still blocks.
        final long now = Calendar.getInstance().getTimeInMillis();

        if ((m_lastPingTime != null &&
            (now - m_lastPingTime.getTimeInMillis() < LAST_PING_THRESHOLD)) &&
            (m_lastNotifServerSuccessTime != null &&
            (now - m_lastNotifServerSuccessTime.getTimeInMillis() < LAST_NOTIF_SUCCESS_THRESHOLD)) &&
            (m_lastIntranetServerNotifTime == null ||
            (now - m_lastIntranetServerNotifTime.getTimeInMillis() > LAST_INTRANET_SERVER_NOTIF_THRESHOLD)) &&
            (m_lastServerUnreachableTime == null ||
            (now - m_lastServerUnreachableTime.getTimeInMillis() > LAST_SERVER_UNREACHABLE_THRESHOLD))) {

            result = true;
        }

        m_logger.debug("isCloudMessagingAvailable: " + result);

        return result;
    }

    //
    // Send a pong (the operator state) to the cloud messaging server
    //
    private boolean sendPong(Bundle data) {

        // The provider is looked up again from the bundle; a missing one gives false, otherwise
        // the result is updateOperatorState with pong set.
        String oprNotificationId = data.getString("oprnotid");
        ChatProvider chatProvider =
                ChatProviderManager.getInstance(m_context).getProviderByOperatorNotificationId(oprNotificationId);

        return (chatProvider == null) ? false : updateOperatorState(chatProvider, true);
    }

    //
    // On visitor state change from cloud messaging server
    //
    private boolean onVisitorStateChangeNotification(Bundle data) {

        boolean result = false;

        String oprNotificationId = data.getString("oprnotid");
        ChatProvider chatProvider = ChatProviderManager.getInstance(m_context).getProviderByOperatorNotificationId(oprNotificationId);
        if (chatProvider != null) {

            // A missing key defaults to "0"; any other value, for example "1", counts as set.
            boolean threadUpdated = !data.getString("threadupdated", "0").equals("0");
            boolean newMessage = !data.getString("newmessage", "0").equals("0");

            if (threadUpdated) {
                chatProvider.updateThreadList(true);
            }

            if (newMessage) {
                chatProvider.getNewMessages(true);
            }

            // The revision info is sent back after every visitor-state push for a known provider,
            // whether or not either flag was set.
            updateVisitorRevisionInfo(chatProvider);

            result =  true;
        }

        return result;
    }

    //
    // On access token error from cloud messaging server
    //
    private boolean accessTokenError(Bundle data) {

        // The result is false only when no provider matches; every handled or ignored error
        // message returns true.
        boolean result = true;

        String oprNotificationId = data.getString("oprnotid");
        String errorMessage      = data.getString("errormessage");
        String oprAccessToken    = data.getString("opraccesstoken");

        ChatProvider chatProvider =
                ChatProviderManager.getInstance(m_context).
                        getProviderByOperatorNotificationId(oprNotificationId);

        if (chatProvider == null) {
            result = false;
        } else {

            // The error is acted on only when it names the token still in use and the curator
            // reports a refresh is due; otherwise the server is sent the provider's current token.
            if (chatProvider.getAccessTokenCurator().getAccessToken().equals(oprAccessToken) &&
                    chatProvider.getAccessTokenCurator().accessTokenRefeshNeeded()) {

                // Expired or newly generated tokens are handled by a forced refresh; error
                // messages other than the three checked here change nothing.
                if (errorMessage.equals("ExpiredAccessToken") ||
                        errorMessage.equals("NewTokenGenerated")) {

                    chatProvider.refreshAccessToken(true);

                } else if (errorMessage.equals("InvalidAccessToken")) {

                    // Each invalid-token report raises the counter and refreshes until the count
                    // exceeds 10; from 11 on, the operator is unregistered, and its notification
                    // ID is cleared if the server confirms.
                    if (chatProvider.getNotServerInvalidTokenCount() > 10) {

                        unregisterOperator(chatProvider, true);

                    } else {

                        chatProvider.incrementNotServerInvalidTokenCount();
                        chatProvider.refreshAccessToken(true);

                    }
                }

            } else {
                updateOperatorAccessToken(chatProvider);
            }

        }

        return result;
    }

    //
    // On server status change from cloud messaging server
    //
    private boolean onServerStateChange(Bundle data) {

        boolean result = true;

        String oprNotificationId = data.getString("oprnotid");
        String serverState = data.getString("serverstate");
        String reason = data.getString("reason");

        // Only the unreachable state is recorded; any other state is ignored. An intranetserver
        // reason additionally starts the longer 600000 ms window.
        if (serverState != null && serverState.equals("unreachable")) {
            saveLastServerUnreachableTime();
            if (reason != null && reason.equals("intranetserver")) {
                m_logger.debug("Intranet server notification for oprNotId " + oprNotificationId);
                saveLastIntranetServerNotTime();
            }
        }

        return result;
    }


    //
    // Remove operator from cloud messaging server
    //
    private boolean removeNotificationWithID(final String oprNotificationId,
                                             final OnActionCompleteListener listener) {

        // A null or empty ID returns false without a request.
        if (oprNotificationId == null || oprNotificationId.isEmpty()) {
            return false;
        }

        // An unregister already in flight makes this call return true without queuing another
        // request or invoking the listener.
        if (m_unregisterProgressSynchronizer.isInProgress()) {
            return true;
        }

        m_unregisterProgressSynchronizer.inProgress(true);

        // Create POST params

        final Map<String, Object> postParams = new HashMap<>();

        postParams.put("oprnotificationid", oprNotificationId);

        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.setMethod(Request.Method.POST)
                .setUrl(Constants.WURRD_NOTIFICATION_SERVER_URL + "/unregister")
                .setParameters(JSONUtil.mapToJSON(postParams));

        m_deviceUtil.acquireWakeLock();

        final JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                requestBuilder.getMethod(),
                requestBuilder.getUrl(),
                (JSONObject)requestBuilder.getParameters(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        m_logger.debug("Unregister success: " + response.toString());
                        // The listener is optional; processRemoteNotification passes null.
                        if (listener != null) {
                            listener.onActionComplete(true, null);
                        }

                        m_deviceUtil.releaseWakeLock();
                        m_unregisterProgressSynchronizer.inProgress(false);
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String logMessage = "Unregister fail";
                if (error.getMessage() != null) {
                    logMessage += ": Error message = " + error.getMessage();
                }
                m_logger.debug(logMessage);

                m_deviceUtil.releaseWakeLock();
                // The guard is cleared on failure too, so a later unregister can be tried; the
                // listener is not told about the failure.
                m_unregisterProgressSynchronizer.inProgress(false);
            }

        });

        NetworkingUtil.getInstance(m_context).getRequestQueue().add(jsObjRequest);

        return true;
    }

    /**
     * Each of the four setters replaces its timestamp with the current time inside a block
     * synchronized on its own string literal.
     */
    private void saveLastPingTime() {
        synchronized ("last.ping.time") {
            m_lastPingTime = Calendar.getInstance();
        }
    }

    private void saveLastNotServerSuccessTime() {
        synchronized ("last.notif.server.success.time") {
            m_lastNotifServerSuccessTime = Calendar.getInstance();
        }
    }

    private void saveLastIntranetServerNotTime() {
        synchronized ("last.intranet.server.notif.time") {
            m_lastIntranetServerNotifTime = Calendar.getInstance();
        }
    }

    private void saveLastServerUnreachableTime() {
        synchronized ("last.server.unreachable.time") {
            m_lastServerUnreachableTime = Calendar.getInstance();
            m_logger.info("Updating last server unreachable time");
        }
    }
}
