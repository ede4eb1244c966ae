/*
 * Moves data between the org.json objects the networking code uses and Jackson-bound classes, all
 * through one shared ObjectMapper. Replies go in through parse, which prints the JSONObject as
 * text and lets Jackson bind that text to the requested class. Outgoing data goes the other way:
 * convertValue turns it into plain maps and lists, which the org.json constructors then wrap. The
 * two helpers that nest a list under a fixed key reuse mapToJSON, so their list elements are
 * converted the same way as top-level beans.
 */
package com.rensavo.wurrd.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rensavo.wurrd.databinding.CannedResponseResponse;
import com.rensavo.wurrd.databinding.CloseChatResponse;
import com.rensavo.wurrd.databinding.GetNewMessagesResponse;
import com.rensavo.wurrd.databinding.LoginResponse;
import com.rensavo.wurrd.databinding.LogoutResponse;
import com.rensavo.wurrd.databinding.Operator;
import com.rensavo.wurrd.databinding.PUReqProviderState;
import com.rensavo.wurrd.databinding.PingThreadResponse;
import com.rensavo.wurrd.databinding.PollUpdatesResponse;
import com.rensavo.wurrd.databinding.PostMessageParamJSON;
import com.rensavo.wurrd.databinding.PostMessagesResponse;
import com.rensavo.wurrd.databinding.RefreshAccessResponse;
import com.rensavo.wurrd.databinding.Server;
import com.rensavo.wurrd.databinding.ServerSummaryResponse;
import com.rensavo.wurrd.databinding.StartChatResponse;
import com.rensavo.wurrd.databinding.UpdateThreadsResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts between org.json objects, as Volley sends and receives them, and the Jackson bound
 * classes. A reply that does not bind throws IllegalArgumentException.
 */
public class JSONUtil {

    /**
     * Created once and never reconfigured here, so every method binds and converts with Jackson's
     * default settings.
     */
    private static final ObjectMapper s_mapper = new ObjectMapper();

    /**
     * Goes through toString() so that Jackson reads ordinary JSON text. Jackson reports binding
     * errors as IOExceptions, so a malformed or mismatched reply comes out as an unchecked
     * IllegalArgumentException that wraps the cause.
     */
    private static <T> T parse(JSONObject json, Class<T> type) {
        try {
            return s_mapper.readValue(json.toString(), type);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Each parse method below binds one reply shape and differs from the others only in its target
     * class; all share parse's failure behaviour.
     */
    public static ServerSummaryResponse parseServerSummaryResponse(JSONObject json) {
        return parse(json, ServerSummaryResponse.class);
    }

    public static LoginResponse parseLoginResponse(JSONObject json) {
        return parse(json, LoginResponse.class);
    }

    public static RefreshAccessResponse parseRefreshAccessResponse(JSONObject json) {
        return parse(json, RefreshAccessResponse.class);
    }

    public static UpdateThreadsResponse parseUpdateThreadsResponse(JSONObject json) {
        return parse(json, UpdateThreadsResponse.class);
    }

    public static StartChatResponse parseStartChatResponse(JSONObject json) {
        return parse(json, StartChatResponse.class);
    }

    public static CloseChatResponse parseCloseChatResponse(JSONObject json) {
        return parse(json, CloseChatResponse.class);
    }

    public static PostMessagesResponse parsePostMessagesResponse(JSONObject json) {
        return parse(json, PostMessagesResponse.class);
    }

    public static GetNewMessagesResponse parseGetNewtMessagesResponse(JSONObject json) {
        return parse(json, GetNewMessagesResponse.class);
    }

    public static LogoutResponse parseLogoutResponse(JSONObject json) {
        return parse(json, LogoutResponse.class);
    }

    public static PollUpdatesResponse parsePollForUpdatesResponse(JSONObject json) {
        return parse(json, PollUpdatesResponse.class);
    }

    public static PingThreadResponse parsePingThreadResponse(JSONObject json) {
        return parse(json, PingThreadResponse.class);
    }

    public static Server parseServerDetailsResponse(JSONObject json) {
        return parse(json, Server.class);
    }

    public static Operator parseOperatorDetailsResponse(JSONObject json) {
        return parse(json, Operator.class);
    }

    public static CannedResponseResponse parseCannedResponsesResponse(JSONObject json) {
        return parse(json, CannedResponseResponse.class);
    }

    /**
     * With the raw Map class Jackson binds an untyped tree: nested objects become maps and arrays
     * become lists, and the result is assigned to Map<String, Object> unchecked.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) {
        return parse(json, Map.class);
    }

    /**
     * Null values are kept as JSON null; beans become nested objects through their bindings.
     */
    public static JSONObject mapToJSON(Map<String, Object> map) {
        // convertValue first turns bean values into maps and lists, so Jackson's bindings, not
        // org.json's getter reflection, decide the keys.
        return new JSONObject(s_mapper.convertValue(map, Map.class));
    }

    public static JSONObject postMessageParamToJSON(PostMessageParamJSON param) {
        return new JSONObject(s_mapper.convertValue(param, Map.class));
    }

    /**
     * Each PUReqProviderState becomes a map of its bound properties; an empty list gives an empty
     * JSONArray.
     */
    public static JSONArray providerStateListToJSON(List<PUReqProviderState> providerStateList) {
        return new JSONArray(s_mapper.convertValue(providerStateList, List.class));
    }

    /**
     * The provider states under "clientstates".
     */
    public static JSONObject providerStateListAsClientStates(List<PUReqProviderState> providerStateList) {
        // Two states give {"clientstates":[{…},{…}]}; going through mapToJSON converts the list
        // with Jackson.
        return mapToJSON(Collections.<String, Object>singletonMap("clientstates", providerStateList));
    }

    /**
     * The threads' entries under "threads".
     */
    public static JSONObject getNewMessageParamToJSON(List<Map<String, String>> threadList) {
        return mapToJSON(Collections.<String, Object>singletonMap("threads", threadList));
    }
}
