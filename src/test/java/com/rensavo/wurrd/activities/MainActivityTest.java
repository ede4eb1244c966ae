/*
 * Robolectric tests of the main screen. They check that it sends a user with no servers to the
 * add-server screen. With a server added, they check the tabs, the add button, and the servers
 * list with its online icon and row click. They also check that the update-server-data menu action
 * pulls changed server data into storage and onto the screen. The changes are made on the stub
 * chat server, which the app does not see until the update runs. Because the refresh is
 * asynchronous, the tests wait with m_host.settle and a condition instead of asserting at once.
 */
package com.rensavo.wurrd.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rensavo.wurrd.AppHost;
import com.rensavo.wurrd.R;
import com.rensavo.wurrd.core.ChatProvider;
import com.rensavo.wurrd.fragments.ServerListFragment;
import com.rensavo.wurrd.util.DBHelper;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
    public void startsAtAddServerThenListsServersInTabs() throws Exception {
        m_host = new AppHost(ChatServer.Dialect.MIBEW2, false);
        assertEquals(AddServerActivity.class.getName(),
                shadowOf(m_host.start()).getNextStartedActivity().getComponent().getClassName());
        ChatProvider provider = m_host.addServer();
        m_host.setOnline(provider, true);

        MainActivity main = m_host.start();
        // Once a provider exists, no redirect is queued.
        assertNull(shadowOf(main).getNextStartedActivity());
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("_ Servers", tabs.getTabAt(1).getText().toString());
        main.findViewById(R.id.fab).performClick();
        assertEquals(AddServerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        tabs.getTabAt(1).select();
        // Lets the tab switch create the list fragment's view before it is searched.
        m_host.settle();
        ListView list = null;
        // If no ServerListFragment is attached, list stays null and reading its first row throws.
        for (android.support.v4.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ServerListFragment) {
                list = fragment.getView().findViewById(android.R.id.list);
            }
        }
        View row = list.getChildAt(0);
        assertEquals(1, list.getCount());
        assertEquals("Test Chat Server", ((TextView) row.findViewById(R.id.server_name)).getText().toString());
        Spanned operator = (Spanned) ((TextView) row.findViewById(R.id.operator_name)).getText();
        // The first three characters carry the status icon as an ImageSpan, so the span is read
        // over the range 0 to 3.
        assertEquals("abc  Alice Admin", operator.toString());
        ImageSpan icon = operator.getSpans(0, 3, ImageSpan.class)[0];
        // The icon is the online one because setOnline was called with true above.
        assertEquals(R.drawable.ic_online, shadowOf(icon.getDrawable()).getCreatedFromResId());

        list.performItemClick(row, 0, 0);
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(ServerDetailActivity.class.getName(), details.getComponent().getClassName());
        // The row click passes the provider's key to the details screen in the same extra that the
        // add flow uses.
        assertEquals(provider.getKey(), details.getStringExtra("chat.provider.key"));
    }

    @Test
    public void updateServerDataRefreshesDetailsCannedResponsesAndLists() throws Exception {
        m_host = new AppHost(ChatServer.Dialect.LHC, true);
        ChatProvider provider = m_host.addServer();
        m_host.setOnline(provider, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        m_host.settle();

        // These server-side changes stay invisible to the app until the update action runs.
        m_host.chat.setName("Support Desk");
        m_host.chat.getOperator("admin").commonname = "Alice Smith";
        m_host.chat.addCannedResponse(3, "Wait", "One moment, please.");
        shadowOf(main).clickMenuItem(R.id.action_update_server_data);
        // The toast appears at once, while the refresh itself completes later.
        assertEquals(main.getString(R.string.toast_updating_server_data), ShadowToast.getTextOfLatestToast());
        m_host.settle(() -> {
            List<String> texts = AppHost.texts(main);
            // The operator's text is matched with endsWith because the row puts the status icon
            // characters before the name.
            return texts.contains("Support Desk") && texts.stream().anyMatch(t -> t.endsWith("Alice Smith"));
        }, 10000);
        // Three canned responses means the two stored when the server was added plus the one added
        // above.
        m_host.settle(() -> DBHelper.getInstance(m_host.context).getDaoSession().getCannedResponseDao().count() == 3, 10000);
        assertEquals("Support Desk", provider.getOperator().getServer().getServerName());
    }

    @Test
    public void updateServerDataAfterRecreationRefreshesShownList() throws Exception {
        m_host = new AppHost(ChatServer.Dialect.LHC, true);
        ChatProvider provider = m_host.addServer();
        m_host.setOnline(provider, false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        m_host.settle();
        // The check runs against the recreated instance, so the refresh must reach the new
        // activity and not the destroyed one.
        MainActivity main = controller.recreate().get();
        m_host.settle();
        assertTrue(AppHost.texts(main).contains("Test Chat Server"));

        m_host.chat.setName("Support Desk");
        shadowOf(main).clickMenuItem(R.id.action_update_server_data);
        // Waits for the stored server name first, then for the list that is shown, since the
        // screen updates after storage.
        m_host.settle(() -> provider.getOperator().getServer().getServerName().equals("Support Desk"), 10000);
        m_host.settle(() -> AppHost.texts(main).contains("Support Desk"), 10000);
    }
}
