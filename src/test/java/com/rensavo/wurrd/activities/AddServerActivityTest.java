package com.rensavo.wurrd.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.rensavo.wurrd.AppHost;
import com.rensavo.wurrd.core.ChatProvider;
import com.rensavo.wurrd.core.ChatProviderManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.servers.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class AddServerActivityTest {
    private AppHost m_host;

    @After
    public void tearDown() {
        m_host.close();
    }

    @Test
    public void addsMibewServerAndOpensDetails() throws Exception {
        m_host = new AppHost(ChatServer.Dialect.MIBEW2, false);
        Intent next = m_host.addServer(m_host.chat.getURL(), "admin", "admin123");
        assertEquals(ServerDetailActivity.class.getName(), next.getComponent().getClassName());
        ChatProvider provider = ChatProviderManager.getInstance(m_host.context).getProviderByKey(next.getStringExtra("chat.provider.key"));
        assertEquals("Alice Admin", provider.getOperator().getCommonName());
        assertEquals(7, com.rensavo.schedulealarmmanager.SAManager.getInstance(m_host.context).getScheduleStatesByGroupTag(provider.getKey()).size());
        m_host.settle(() -> !m_host.push.getReceived("/register").isEmpty() && com.rensavo.wurrd.util.DBHelper.getInstance(m_host.context).getDaoSession().getCannedResponseDao().count() == 2, 10000);
    }
}
