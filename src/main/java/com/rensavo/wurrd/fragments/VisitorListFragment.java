/*
 * Shows the active chat threads in a pinned-header list, opens a thread in the host activity when
 * its row is tapped, and deletes closed threads picked through a contextual multi-select action
 * mode. onCreate copies the thread manager's active threads into a list that the adapter is also
 * built on. refreshList refills that same list in place on the UI thread and toggles the empty
 * view; it runs on resume and on every thread-state event. Events are subscribed to only between
 * onResume and onPause. Deletion hands each checked thread to the chat provider whose key matches
 * the thread operator's key.
 */
package com.rensavo.wurrd.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rensavo.wurrd.R;
import com.rensavo.wurrd.core.ChatProvider;
import com.rensavo.wurrd.core.ChatProviderManager;
import com.rensavo.wurrd.core.ThreadManagerGlobal;
import com.rensavo.wurrd.listadapters.VisitorListAdapter;
import com.rensavo.wurrd.widget.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.List;

public class VisitorListFragment extends ListFragment implements ThreadManagerGlobal.OnThreadStateListener {

    private OnVisitorListInteractionListener m_listener;
    private ThreadManagerGlobal m_threadManager;
    /**
     * The adapter is built on this same list object, so refreshes clear and refill it rather than
     * assign a new list.
     */
    private List<com.rensavo.wurrd.persistence.Thread> m_threadList;
    private VisitorListAdapter m_listAdapter;
    private TextView m_emptyView;
    /**
     * Holds the contextual selection mode while it is open and is null otherwise, so onPause knows
     * whether there is a mode to finish.
     */
    private ActionMode m_actionMode;

    public VisitorListFragment() {}

    public static VisitorListFragment newInstance() {
        return new VisitorListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is non-null here because onCreate runs after onAttach.
        m_threadManager = ThreadManagerGlobal.getInstance(getActivity());
        m_threadList = new ArrayList<com.rensavo.wurrd.persistence.Thread>();
        // Initial snapshot, so the adapter has rows before the first refresh in onResume.
        m_threadList.addAll(m_threadManager.getActiveThreads());
        m_listAdapter = new VisitorListAdapter(getActivity(), R.layout.list_item_visitor, android.R.id.text1, m_threadList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_visitorlist, container, false);
        // refreshList toggles this view; it is set before onResume first calls refreshList, since
        // onCreateView runs before onResume.
        m_emptyView = (TextView)view.findViewById(android.R.id.empty);
        setupListView(view);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the listener fails fast, and the rethrown exception
            // names the host.
            m_listener = (OnVisitorListInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnVisitorListInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The subscription is paired with the unsubscribe in onPause. The refresh that follows
        // picks up any changes made while the fragment was paused.
        ThreadManagerGlobal.getInstance(getActivity()).subscribeToThreadStateEvent(this);
        refreshList();
    }

    @Override
    public void onPause() {
        // finish() also triggers onDestroyActionMode, which clears the adapter's selection.
        if (m_actionMode != null) {
            m_actionMode.finish();
            m_actionMode = null;
        }
        ThreadManagerGlobal.getInstance(getActivity()).unsubscribeFromThreadStateEvent(this);
        super.onPause();
    }

    @Override
    public void onDetach() {

        super.onDetach();
        // Cleared so that a row tapped after detach does nothing, because onListItemClick checks
        // for null.
        m_listener = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (m_listener != null) {
            m_listener.onViewThread(m_threadList.get(position));
        }
    }

    /**
     * Can be called from any thread, because the notify is run on the UI thread. The fragment must
     * still be attached so that getActivity() is non-null.
     */
    public void notifyDataSetChanged() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_listAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onThreadUpdated(ThreadManagerGlobal.ThreadUpdateEvent updateEvent) {
        // The event's details are ignored; the whole list is reloaded.
        refreshList();
    }

    /**
     * The list is refilled and the adapter notified on the UI thread, so the adapter never reads
     * the list while it changes. The empty view is shown only when no thread is active.
     */
    private void refreshList() {
        // runOnUiThread runs the block at once when already on the UI thread and otherwise posts
        // it. It needs the fragment to be attached.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_threadList.clear();
                m_threadList.addAll(m_threadManager.getActiveThreads());
                // For example, with zero active threads the empty view becomes visible and the
                // list shows no rows.
                if (m_threadList.size() > 0) {
                    m_emptyView.setVisibility(View.GONE);
                } else {
                    m_emptyView.setVisibility(View.VISIBLE);
                }
                m_listAdapter.notifyDataSetChanged();
            }
        });
    }

    private void setupListView(View rootView) {
        PinnedHeaderListView listView = (PinnedHeaderListView)rootView.findViewById(android.R.id.list);
        listView.setPinnedHeaderView(rootView.findViewById(R.id.header_text));
        listView.setAdapter(m_listAdapter);
        listView.setOnScrollListener(m_listAdapter);
        listView.setDividerHeight(0);
        // In this mode a long press starts the action mode driven by the listener below, and later
        // taps toggle rows.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean rc;
                switch (item.getItemId()) {
                    case R.id.action_delete:
                        deleteSelectedItems();
                        // The order matters: finishing the mode clears the list's checked
                        // positions, so deleteSelectedItems must read them first.
                        mode.finish();
                        rc = true;
                        break;
                    default:
                        // Returning false leaves any other menu item unhandled.
                        rc = false;
                        break;
                }
                return rc;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.menu_visitorlist_context, menu);
                mode.setTitle(R.string.title_chat_actions);
                // Kept so that onPause can finish the mode.
                m_actionMode = mode;
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Keeps the adapter's own selection marks in step with the checks that the list
                // drops when the mode ends.
                m_listAdapter.clearSelection();
                m_actionMode = null;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // The menu never changes after creation, so there is nothing to update.
                return false;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                if (checked) {
                    com.rensavo.wurrd.persistence.Thread thread = m_listAdapter.getItem(position);
                    // Only threads that are closed or whose visitor has left are added to the
                    // selection. Any other thread is unchecked straight away below.
                    if (thread.isClosedOrLeft()) {
                        m_listAdapter.setNewSelection(position, checked);
                    } else {
                        //Cannot select this thread for deletion until it is closed or has left.
                        Toast.makeText(getActivity(), R.string.toast_select_closed_thread, Toast.LENGTH_SHORT).show();
                        // Unchecking here keeps an open thread out of the checked positions that
                        // deleteSelectedItems reads.
                        getListView().setItemChecked(position, false);
                    }
                } else {
                    m_listAdapter.removeSelection(position);
                }
            }
        });
    }

    private void deleteSelectedItems() {
        SparseBooleanArray checkedPositions = getListView().getCheckedItemPositions();
        boolean bItemsDeleted = false;

        ChatProviderManager providerManager = ChatProviderManager.getInstance(getActivity());
        // Every adapter position is checked; SparseBooleanArray.get returns false for a position
        // that has no entry.
        for (int i = 0; i < m_listAdapter.getCount(); i++) {
            if (checkedPositions.get(i)) {
                // Delete this thread.
                com.rensavo.wurrd.persistence.Thread thread = m_listAdapter.getItem(i);
                // Each thread is deleted through the provider registered under its operator's key.
                ChatProvider chatProvider = providerManager.getProviderByKey(thread.getOperator().getKey());
                // One successful delete is enough to trigger a refresh; for example, results of
                // false, true and false leave the flag true.
                bItemsDeleted |= chatProvider.deleteThread(thread);
            }
        }

        // When nothing was deleted, the list is left as it is.
        if (bItemsDeleted) {
            refreshList();
        }
    }

    /**
     * The host activity must implement this interface; the fragment itself calls only
     * onViewThread, when a row is tapped.
     */
    public interface OnVisitorListInteractionListener {
        void onViewThread(com.rensavo.wurrd.persistence.Thread selectedThread);
        void getMessagesForThread(com.rensavo.wurrd.persistence.Thread selectedThread);
    }
}
