/*
 * Lists every chat provider the ChatProviderManager returns and passes a tapped provider to the
 * hosting activity through OnServerListInteractionListener. The adapter and this fragment share
 * one list. onResume refills that list in place from the manager, shows or hides the empty-state
 * text, and notifies the adapter. notifyDataSetChanged lets other code refresh the list view by
 * posting the update to the UI thread.
 */
package com.rensavo.wurrd.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.rensavo.wurrd.R;
import com.rensavo.wurrd.core.ChatProvider;
import com.rensavo.wurrd.core.ChatProviderManager;
import com.rensavo.wurrd.listadapters.ServerListAdapter;

import java.util.ArrayList;
import java.util.List;

public class ServerListFragment extends Fragment implements AdapterView.OnItemClickListener
{
    /**
     * This list is also the adapter's data. It is refilled in place, never replaced, so the
     * adapter keeps seeing it.
     */
    private List<ChatProvider> m_chatProviderList;
    private ServerListAdapter m_listAdapter;
    private OnServerListInteractionListener m_listener;
    private AbsListView m_listView;
    private TextView m_emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        m_chatProviderList = new ArrayList<ChatProvider>();
        m_listAdapter = new ServerListAdapter(getActivity(), R.layout.list_item_server,
                                            m_chatProviderList);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) 
    {
        View root = inflater.inflate(R.layout.fragment_serverlist, container, false);
        
        // Set the adapter for the listview
        m_listView = (AbsListView)root.findViewById(android.R.id.list);
        m_listView.setAdapter(m_listAdapter);

        // Set OnItemClickListener so we can be notified on item clicks
        m_listView.setOnItemClickListener(this);

        m_emptyView = (TextView)root.findViewById(android.R.id.empty);
        return root;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        
        try {
            m_listener = (OnServerListInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnScheduleFragmentInteractionListener");
        }
    }


    @Override
    public void onResume()
    {
        super.onResume();
            // Update this in case we added (or removed) a chat provider thanks to the Activity
            // above us that may have been brought up on the stack
        m_chatProviderList.clear();
        m_chatProviderList.addAll(ChatProviderManager.getInstance(getActivity()).getProviders());
        // With one or more providers the empty text is hidden; with zero it is shown while the
        // list stays empty.
        if (m_chatProviderList.size() > 0) {
            m_emptyView.setVisibility(View.GONE);
        } else {
            m_emptyView.setVisibility(View.VISIBLE);
        }
        m_listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        
        m_listener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (null != m_listener) {
            // position indexes the shared list directly, because that list is the adapter's data.
            m_listener.onShowDetails(m_chatProviderList.get(position));
        }
    }

    public void notifyDataSetChanged()
    {
        // Posting to the UI thread lets this be called from any thread. The fragment must be
        // attached, since getActivity supplies the thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_listAdapter.notifyDataSetChanged();
            }
        });
    }

    public interface OnServerListInteractionListener
    {
        void onShowDetails(ChatProvider chatProvider);
    }

}
