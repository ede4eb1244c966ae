package com.rensavo.wurrd.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.rensavo.wurrd.AppHost;
import com.rensavo.wurrd.core.ChatProvider;
import com.rensavo.wurrd.core.CloudMessagingManager;
import com.rensavo.wurrd.util.DBHelper;
import com.rensavo.wurrd.util.DeviceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.servers.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class WurrdGcmListenerServiceTest {
    private AppHost m_host;

    @After
    public void tearDown() {
        m_host.close();
    }

    // A push message for the operator id, as the push server sends it.
    private void push(String oprNotificationId, String... data) {
        Intent intent = new Intent(m_host.context, WurrdGcmListenerService.class).putExtra("oprnotid", oprNotificationId);
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        m_host.context.startService(intent);
    }

    /**
     * True if any body the push server got on that path has the field equal to value. A body
     * without the field reads as an empty string through path().asText(), so it never matches a
     * non-empty value.
     */
    private boolean received(String path, String field, String value) {
        return m_host.push.getReceived(path).stream().anyMatch(body -> body.path(field).asText().equals(value));
    }

    @Test
    public void tokenRegistersOperatorsAndPushMessagesAct() throws Exception {
        m_host = new AppHost(ChatServer.Dialect.MIBEW2, false);
        ChatProvider provider = m_host.addServer();
        // The messages below are addressed with this notification id, so it must exist before
        // anything is pushed.
        m_host.settle(() -> provider.getOperator().getNotificationID() != null, 10000);
        String id = provider.getOperator().getNotificationID();
        DeviceUtil device = DeviceUtil.getInstance(m_host.context);

        // A new device token is stored and sent for every operator.
        String oldToken = device.getStoredGCMToken();
        // The InstanceID in use keeps its tokens in these preferences, so clearing them makes the
        // next registration get a new, different token.
        m_host.context.getSharedPreferences("gms.instanceid", Context.MODE_PRIVATE).edit().clear().commit();
        m_host.context.startService(new Intent(m_host.context, RegistrationIntentService.class));
        // Both checks are needed: the token must change on the device and also reach the push
        // server.
        m_host.settle(() -> !oldToken.equals(device.getStoredGCMToken())
                && received("/updateoperatorinfo", "regid", device.getStoredGCMToken()), 10000);
        assertNotEquals(oldToken, m_host.push.getOperator(id).path("regid").asText());

        // A ping is answered with a pong; with it cloud messaging counts as available, until the
        // push server reports the chat server unreachable.
        push(id, "command", "ping");
        m_host.settle(() -> received("/setoperatorstate", "pong", "1"), 10000);
        assertTrue(CloudMessagingManager.getInstance(m_host.context).isCloudMessagingAvailable());
        push(id, "command", "serverstatechange", "serverstate", "unreachable");
        m_host.settle();
        assertFalse(CloudMessagingManager.getInstance(m_host.context).isCloudMessagingAvailable());

        // A visitor's new chat is fetched and the active visitors sent back.
        int activeVisitors = m_host.push.getReceived("/setactivevisitors").size();
        m_host.chat.openThread("Vera", "Hello", null);
        push(id, "command", "visitorstatechanged", "threadupdated", "1");
        m_host.settle(() -> DBHelper.getInstance(m_host.context).getDaoSession().getThreadDao().count() == 1
                && m_host.push.getReceived("/setactivevisitors").size() > activeVisitors, 10000);

        // An access token error naming a stale token sends the current one.
        push(id, "command", "accesstokenerror", "errormessage", "InvalidAccessToken", "opraccesstoken", "stale");
        m_host.settle(() -> received("/updateoperatorinfo", "opraccesstoken", provider.getOperator().getAccessToken()), 10000);

        // A message for an operator this device doesn't know unregisters that id.
        push("opr99", "command", "ping");
        m_host.settle(() -> received("/unregister", "oprnotificationid", "opr99"), 10000);
    }
}
