/*
 * Holds shared integer codes and string keys: chat thread states, message delivery states, message
 * type codes and stored-setting keys. The database helper compares thread and message state
 * columns against these codes, so once data exists the numbers are stored values and must not
 * change.
 */
package com.rensavo.wurrd.util;

public class Constants {

    public static final String CLIENT_ID = "AABBB-CCCCC-DEFGHIJ";

    /**
     * Thread state codes stored in the THREAD state column; the unread-message query in the
     * database helper skips threads in CLOSED (3) or LEFT (5).
     */
    public static final int CHAT_STATE_QUEUE = 0;
    public static final int CHAT_STATE_WAITING = 1;
    public static final int CHAT_STATE_CHATTING = 2;
    public static final int CHAT_STATE_CLOSED = 3;
    public static final int CHAT_STATE_LOADING = 4;
    public static final int CHAT_STATE_LEFT = 5;
    public static final int CHAT_STATE_INVITED = 6;

    /**
     * A message stays PENDING (1) until the database helper matches its sent-message ID and
     * switches it to SENT (2), together with its server SID.
     */
    public static final int MESSAGE_STATE_PENDING = 1;
    public static final int MESSAGE_STATE_SENT = 2;

    public static final int CHAT_MESSAGE_TYPE_USER = 1;
    public static final int CHAT_MESSAGE_TYPE_AGENT = 2;
    public static final int CHAT_MESSAGE_TYPE_FOR_AGENT = 3;
    public static final int CHAT_MESSAGE_TYPE_INFO = 4;
    public static final int CHAT_MESSAGE_TYPE_CONN = 5;
    public static final int CHAT_MESSAGE_TYPE_EVENTS = 6;
    public static final int CHAT_MESSAGE_TYPE_PLUGIN = 7;
    /**
     * Footprint type sits at 1000, clear of the consecutive codes 1 to 7, so new types added after
     * 7 do not overlap it.
     */
    public static final int CHAT_MESSAGE_TYPE_FOOTPRINT = 1000;

    /**
     * Changing any of these key strings leaves values already saved under the old key unreachable.
     */
    public static final String PREF_LAST_PING_TIME = "last.ping.time";
    public static final String PREF_LAST_SERVER_UNREACHABLE_TIME = "last.server.unreachable.time";
    public static final String PREF_LAST_INTRANET_SERVER_NOTIF_TIME = "last.intranet.server.notif.time";
    public static final String PREF_LAST_NOTIF_SERVER_SUCCESS_TIME = "last.notif.server.success.time";
    public static final String PREF_NOTIFIY_OPERATOR_STATUS = "notifications_notify_operator_status";
    public static final String PREF_VIBRATE = "notifications_vibrate";
    public static final String PREF_NOTIFIY_OTHER_OPERATOR_CHATTING = "notifications_notify_other_operator_chatting";
    public static final String PREF_REPEAT_NEW_MESSAGE_NOTIFICATION = "notifications_repeat_new_message_notification";
    public static final String PREF_NOTIFY_ON_ADMIN_MESSAGES = "notifications_notify_on_admin_messages";
    public static final String PREF_GENERAL_LOG_LEVEL = "general_level_for_log_file";
    public static final String PREF_GENERAL_CAPTURE_LOG_FILE = "general_capture_log_file";

    /**
     * Base address of the push notification server, including its port. A setting: the system
     * property wurrd.notification.server.url replaces the default, and tests may assign it.
     */
    public static String WURRD_NOTIFICATION_SERVER_URL =
            System.getProperty("wurrd.notification.server.url", "https://push.example:5225/mibewmob-server-web");


}
