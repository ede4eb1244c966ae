/*
 * Checks how PinnedHeaderListView shows its pinned header over the visitor list. The header is
 * invisible when the list is empty, shows the section of the top row, and is pushed up and faded
 * as the last row of a section scrolls under it. VisitorListAdapter is both the list's adapter and
 * its scroll listener. The test scrolls with setSelectionFromTop and runs the main looper after
 * each step so that layout and scroll callbacks happen.
 */
package com.rensavo.wurrd.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.rensavo.wurrd.R;
import com.rensavo.wurrd.listadapters.VisitorListAdapter;
import com.rensavo.wurrd.persistence.Operator;
import com.rensavo.wurrd.persistence.Server;
import com.rensavo.wurrd.persistence.Thread;
import com.rensavo.wurrd.util.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PinnedHeaderListViewTest {
    /**
     * Runs the queued main-thread work for 100 ms, so layout, scroll callbacks and header updates
     * finish before the asserts.
     */
    private static void layout() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static Thread thread(Operator operator, int state) {
        Thread thread = new Thread();
        thread.setOperator(operator);
        thread.setUserName("visitor");
        thread.setState(state);
        thread.setHasUnreadMessage(false);
        return thread;
    }

    @Test
    public void headerIsGoneVisibleOrPushedUpBySection() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Thread> threads = new ArrayList<Thread>();
        VisitorListAdapter adapter = new VisitorListAdapter(activity, R.layout.list_item_visitor,
                android.R.id.text1, threads);
        // Shorter than the four rows, so the list can scroll.
        activity.setContentView(R.layout.fragment_visitorlist);
        activity.findViewById(android.R.id.content).getLayoutParams().height = 100;
        PinnedHeaderListView list = (PinnedHeaderListView) activity.findViewById(android.R.id.list);
        TextView header = (TextView) activity.findViewById(R.id.header_text);
        list.setPinnedHeaderView(header);
        list.setAdapter(adapter);
        list.setOnScrollListener(adapter);
        layout();
        // With no rows, the header is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, header.getVisibility());

        Operator operator = new Operator(1L);
        operator.setServer(new Server(1L));
        // Chatting and waiting rows form the "active" section, and the closed and left rows come
        // under the "closed" header, as the asserts below expect.
        threads.add(thread(operator, Constants.CHAT_STATE_CHATTING));
        threads.add(thread(operator, Constants.CHAT_STATE_WAITING));
        threads.add(thread(operator, Constants.CHAT_STATE_CLOSED));
        threads.add(thread(operator, Constants.CHAT_STATE_LEFT));
        adapter.notifyDataSetChanged();
        layout();
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals(activity.getString(R.string.header_text_active), header.getText().toString());
        assertEquals(0f, header.getTranslationY(), 0f);

        // The last active row half gone under the header: the header goes up with its bottom.
        int headerHeight = header.getHeight();
        // Puts row 1 at the top first, only to measure a row's height.
        list.setSelectionFromTop(1, 0);
        layout();
        int rowHeight = list.getChildAt(0).getHeight();
        // Row 1's top goes to headerHeight/2 - rowHeight, so its bottom sits at headerHeight/2.
        // For example, with a 40 px header and 60 px rows, the top is at -40 and the bottom at 20.
        // The header then moves to 20 - 40 = -20, and its text alpha is 255 * 20 / 40 = 127 in
        // integer arithmetic.
        list.setSelectionFromTop(1, headerHeight / 2 - rowHeight);
        layout();
        assertEquals(1, list.getFirstVisiblePosition());
        assertEquals(activity.getString(R.string.header_text_active), header.getText().toString());
        assertEquals(headerHeight / 2 - headerHeight, header.getTranslationY(), 0f);
        assertEquals(255 * (headerHeight / 2) / headerHeight, Color.alpha(header.getCurrentTextColor()));

        // Row 2 is the first closed row; with it at the top, the header shows the closed title and
        // is back in place.
        list.setSelectionFromTop(2, 0);
        layout();
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals(activity.getString(R.string.header_text_closed), header.getText().toString());
        assertEquals(0f, header.getTranslationY(), 0f);
    }
}
