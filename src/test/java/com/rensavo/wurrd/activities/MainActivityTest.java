package com.rensavo.wurrd.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.rensavo.wurrd.AppHost;
import com.rensavo.wurrd.R;
import com.rensavo.wurrd.core.ChatProvider;
import com.rensavo.wurrd.util.DBHelper;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.servers.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private AppHost m_host;

    @After
    public void tearDown() {
        m_host.close();
    }

    @Test
    public void updateServerDataRefreshesDetailsCannedResponsesAndLists() throws Exception {
        m_host = new AppHost(ChatServer.Dialect.LHC, true);
        ChatProvider provider = m_host.addServer();
        m_host.setOnline(provider, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        m_host.settle();

        m_host.chat.setName("Support Desk");
        m_host.chat.getOperator("admin").commonname = "Alice Smith";
        m_host.chat.addCannedResponse(3, "Wait", "One moment, please.");
        shadowOf(main).clickMenuItem(R.id.action_update_server_data);
        assertEquals(main.getString(R.string.toast_updating_server_data), ShadowToast.getTextOfLatestToast());
        m_host.settle(() -> {
            List<String> texts = AppHost.texts(main);
            return texts.contains("Support Desk") && texts.stream().anyMatch(t -> t.endsWith("Alice Smith"));
        }, 10000);
        m_host.settle(() -> DBHelper.getInstance(m_host.context).getDaoSession().getCannedResponseDao().count() == 3, 10000);
        assertEquals("Support Desk", provider.getOperator().getServer().getServerName());
    }
}
