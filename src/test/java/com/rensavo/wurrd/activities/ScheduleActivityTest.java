/*
 * One Robolectric test that drives a server's availability through the schedule screen. It toggles
 * a schedule's enable checkbox, suspends and resumes the whole group, and moves a schedule's end
 * and start times with the time pickers. After each change, expectOnline confirms whether the
 * provider went offline or came back online. Afterwards, Up finishes the schedule screen without
 * starting another one. The details screen then reports the new availability on resume, and the
 * main screen's servers tab shows the offline icon. Helpers find a schedule's row by id, set a
 * picker relative to now, and search a view tree for the operator's status icon.
 */
package com.rensavo.wurrd.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rensavo.wurrd.AppHost;
import com.rensavo.wurrd.R;
import com.rensavo.wurrd.core.ChatProvider;
import com.rensavo.wurrd.core.ChatProviderManager;
import com.rensavo.wurrd.util.ScheduleRow;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.servers.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest {
    private AppHost m_host;
    private ChatProvider m_provider;

    @After
    public void tearDown() {
        m_host.close();
    }

    /**
     * Builds a fresh row view from the adapter each time, so every lookup reflects the adapter's
     * current data after the previous change.
     */
    private View row(ListView list, long scheduleId) {
        ListAdapter adapter = list.getAdapter();
        // The scan starts at 1 because position 0 is the group-state row, not a schedule.
        for (int i = 1; i < adapter.getCount(); i++) {
            ScheduleRow.ScheduleContent content = (ScheduleRow.ScheduleContent) ((ScheduleRow) adapter.getItem(i)).getContent();
            if (content.getScheduleState().getScheduleId() == scheduleId) {
                return adapter.getView(i, null, list);
            }
        }
        // No schedule with this id in the list is a test failure, not a null.
        throw new AssertionError("no row for schedule " + scheduleId);
    }

    // Picks the time of now plus the minutes in the row's from or to picker.
    private void pick(View row, int id, int minutesFromNow) {
        row.findViewById(id).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, minutesFromNow);
        // Only hour and minute reach the picker, so a time past midnight wraps: at 23:50 plus 30
        // minutes, for example, the picker gets 00:20.
        dialog.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    // The online/offline icon before the operator's name in the servers tab.
    private static ImageSpan operatorIcon(View view) {
        if (view.getId() == R.id.operator_name && ((TextView) view).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) view).getText();
            return text.getSpans(0, text.length(), ImageSpan.class)[0];
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ImageSpan icon = operatorIcon(((android.view.ViewGroup) view).getChildAt(i));
                if (icon != null) {
                    return icon;
                }
            }
        }
        return null;
    }

    @Test
    public void scheduleScreenChangesAvailability() throws Exception {
        m_host = new AppHost(ChatServer.Dialect.MIBEW2, false);
        Intent details = m_host.addServer(m_host.chat.getURL(), "admin", "admin123");
        m_provider = ChatProviderManager.getInstance(m_host.context).getProviders().get(0);
        m_host.setOnline(m_provider, true);
        // Confirms the starting state so that each later change is seen as a flip.
        m_host.expectOnline(m_provider, true);
        // The test treats the first schedule state under the provider's key as the current day's,
        // and the time-picker steps below rely on that.
        long today = com.rensavo.schedulealarmmanager.SAManager.getInstance(m_host.context).getScheduleStatesByGroupTag(m_provider.getKey()).get(0).getScheduleId();

        ActivityController<ServerDetailActivity> detail = Robolectric.buildActivity(ServerDetailActivity.class, details).setup();
        TextView availability = (TextView) detail.get().findViewById(R.id.schedule_availability);
        assertTrue(availability.getText().toString().startsWith("Now online, offline from "));
        detail.get().findViewById(R.id.operator_availability_summary).performClick();
        Intent intent = shadowOf(detail.get()).getNextStartedActivity();
        Activity schedule = Robolectric.buildActivity(ScheduleActivity.class, intent).setup().get();
        ListView list = (ListView) schedule.findViewById(R.id.fragment);
        // Eight rows are the group-state row plus the seven schedules that each added server gets.
        assertEquals(8, list.getAdapter().getCount());
        assertEquals(ScheduleRow.Type.GROUP_STATE, ((ScheduleRow) list.getAdapter().getItem(0)).getRowType());

        // A day's enable checkbox.
        row(list, today).findViewById(R.id.sch_enable).performClick();
        m_host.expectOnline(m_provider, false);
        row(list, today).findViewById(R.id.sch_enable).performClick();
        m_host.expectOnline(m_provider, true);

        // Suspending the whole group.
        list.getAdapter().getView(0, null, list).findViewById(R.id.sch_group_suspend).performClick();
        m_host.expectOnline(m_provider, false);
        // While the group is suspended, no next schedule event is computed.
        assertNull(m_provider.getLastComputedNextScheduleEvent());
        list.getAdapter().getView(0, null, list).findViewById(R.id.sch_group_suspend).performClick();
        m_host.expectOnline(m_provider, true);

        // The day's span, from an hour ago, now ends half an hour ago; then it starts in half an hour.
        pick(row(list, today), R.id.sch_to, -30);
        m_host.expectOnline(m_provider, false);
        // Moving the end an hour ahead puts now back inside the span.
        pick(row(list, today), R.id.sch_to, 60);
        m_host.expectOnline(m_provider, true);
        // A start half an hour ahead leaves now before the span, which the details screen later
        // reports as offline until a time.
        pick(row(list, today), R.id.sch_from, 30);
        m_host.expectOnline(m_provider, false);

        // Up returns to the details that opened the schedule, which show the new availability.
        shadowOf(schedule).clickMenuItem(android.R.id.home);
        assertTrue(schedule.isFinishing());
        // Up only finishes the screen, so the details screen left open below is the one shown.
        assertNull(shadowOf(schedule).getNextStartedActivity());
        // Pausing and resuming makes the details screen recompute the text in the same view that
        // was read before.
        detail.pause().resume();
        assertTrue(availability.getText().toString().startsWith("Now offline, online from "));

        // The servers tab shows the operator offline.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the servers list fill before its view tree is searched.
        m_host.settle();
        ImageSpan icon = operatorIcon(main.getWindow().getDecorView());
        assertEquals(R.drawable.ic_offline, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
