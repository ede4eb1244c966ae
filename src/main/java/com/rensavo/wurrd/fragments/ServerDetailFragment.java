/*
 * Shows one chat provider's server and operator details, its current availability and its next
 * schedule change, and offers logout from the options menu. onCreateView looks up the provider by
 * the key in the launching intent. When no provider matches, the detail views stay unfilled,
 * onResume returns early and the logout item is hidden. Tapping the availability summary opens
 * ScheduleActivity for the same provider. Logout asks for confirmation, disables its menu item
 * while the provider works, and reports success to the hosting activity.
 */
package com.rensavo.wurrd.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.rensavo.wurrd.R;
import com.rensavo.wurrd.activities.ScheduleActivity;
import com.rensavo.wurrd.core.ChatProvider;
import com.rensavo.wurrd.core.ChatProviderManager;
import com.rensavo.wurrd.persistence.Operator;
import com.rensavo.wurrd.persistence.Server;
import com.rensavo.wurrd.util.NetworkingUtil;
import com.rensavo.wurrd.util.OnActionCompleteListener;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Map;

/**
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnServerDetailFragmentInteractionListener}
 * interface.
 */
public class ServerDetailFragment extends Fragment
{
    /**
     * Holds the same value as ScheduleFragment.CHAT_PROVIDER_KEY, so both fragments read the same
     * extra.
     */
    public static final String CHAT_PROVIDER_KEY = "chat.provider.key";
    /**
     * Read once, with the default locale, when the class is initialized. The array is indexed by
     * the Calendar DAY_OF_WEEK constants, Sunday 1 through Saturday 7.
     */
    private static final String[] SHORT_WEEKDAYS = DateFormatSymbols.getInstance().getShortWeekdays();

    private OnServerDetailFragmentInteractionListener m_listener;
    private ChatProvider m_chatProvider;
    private MenuItem m_logoutMI;
    private TextView m_currentAvailability;
    private ImageView m_availabilityIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_server_detail, container, false);
        m_currentAvailability = (TextView) rootView.findViewById(R.id.schedule_availability);
        m_availabilityIcon = (ImageView) rootView.findViewById(R.id.availability_icon);

        String key = getActivity().getIntent().getExtras().getString(CHAT_PROVIDER_KEY);
        // This can return null when no provider has the key. onResume and onCreateOptionsMenu
        // check m_chatProvider for that case.
        m_chatProvider = ChatProviderManager.getInstance(getActivity()).getProviderByKey(key);
        if (m_chatProvider != null) {
            Operator theOperator = m_chatProvider.getOperator();
            Server server = theOperator.getServer();
            TextView serverName = (TextView) rootView.findViewById(R.id.server_name);
            TextView serverURL = (TextView) rootView.findViewById(R.id.server_url);
            NetworkImageView serverLogo = (NetworkImageView) rootView.findViewById(R.id.server_logo);
            TextView operatorName = (TextView) rootView.findViewById(R.id.operator_name);
            TextView email = (TextView) rootView.findViewById(R.id.operator_email);
            NetworkImageView operatorAvatar = (NetworkImageView) rootView.findViewById(R.id.operator_avatar);

            serverName.setText(server.getServerName());
            serverURL.setText(server.getServerURL());
            operatorName.setText(theOperator.getCommonName());
            email.setText(theOperator.getEmail());

            NetworkingUtil imgMgr = NetworkingUtil.getInstance(getActivity());
            // An image is requested only when its URL is present and not empty; otherwise the view
            // keeps its layout default.
            if (server.getLogoURL() != null && !server.getLogoURL().isEmpty()) {
                imgMgr.showImage(serverLogo, server.getLogoURL());
            }
            if (theOperator.getAvatar() != null && !theOperator.getAvatar().isEmpty()) {
                imgMgr.showImage(operatorAvatar, theOperator.getAvatar());
            }
            rootView.findViewById(R.id.operator_availability_summary)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(),
                                                       ScheduleActivity.class);
                            // The provider's own key goes under the name ScheduleFragment reads,
                            // and ScheduleFragment uses it as its schedule group tag.
                            intent.putExtra(ScheduleFragment.CHAT_PROVIDER_KEY,
                                            m_chatProvider.getKey());
                            startActivity(intent);
                        }
                    });
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_server_detail_fragment, menu);
        // This menu item is kept so logout can disable it while a request is in progress. With no
        // provider there is nothing to log out.
        m_logoutMI = menu.findItem(R.id.action_logout);
        m_logoutMI.setVisible(m_chatProvider != null);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            m_listener = (OnServerDetailFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnServerDetailFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        m_listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Starts as true, so the logout item is reported as handled whether the user confirms or
        // cancels the dialog.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_logout:
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.prompt_logout)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                logout();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create().show();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
       return handled;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // No provider matched the key: the detail views stay unfilled, as in onCreateView.
        if (m_chatProvider == null) {
            return;
        }
        // A null value means there is no upcoming schedule change, so the suspended text is shown
        // instead.
        Calendar nextEvent = m_chatProvider.getLastComputedNextScheduleEvent();
        boolean isOnline = m_chatProvider.isOnline();
        String value;
        String online = getResources().getString(R.string.online);
        String offline = getResources().getString(R.string.offline);

        if (null == nextEvent) {
            value = getResources().getString(R.string.offline_suspended);
        } else {
            String currentAvailability = getResources().getString(R.string.current_availability_text);
            // DAY_OF_WEEK is used directly as the index, matching how SHORT_WEEKDAYS is laid out.
            String weekday = SHORT_WEEKDAYS[nextEvent.get(Calendar.DAY_OF_WEEK)];
            String time = DateFormat.getTimeFormat(getActivity()).format(nextEvent.getTime());

            // The arguments are the current state, then the state the next event switches to, then
            // the weekday and time. For example, an online provider whose next event falls on a
            // Monday at 9:00 gives (online, offline, Mon, 9:00).
            value = String.format(currentAvailability, isOnline ? online : offline, isOnline ? offline : online,
                                  weekday, time);
        }

        m_currentAvailability.setText(value);
        // The icon follows isOnline even when there is no next event.
        if (isOnline) {
            m_availabilityIcon.setImageResource(R.drawable.ic_online);
        } else {
            m_availabilityIcon.setImageResource(R.drawable.ic_offline);
        }
    }

    /**
     * Only onLogout is called from this class.
     */
    public interface OnServerDetailFragmentInteractionListener
    {
        void onPreLogout();
        void onLogout(boolean preLogoutCompleted);
    }

    private void logout() 
    {
        // m_logoutMI is assigned in onCreateOptionsMenu. Disabling it here keeps a second request
        // from starting while this one is pending.
        m_logoutMI.setEnabled(false);
        m_chatProvider.logout(new OnActionCompleteListener() {
            @Override
            public void onActionComplete(boolean success, Map<String, Object> details) {
                if (success) {
                    // This passes true to say the logout completed. onPreLogout is never called
                    // from this class. A detached fragment has no listener to tell.
                    if (m_listener != null) {
                        m_listener.onLogout(true);
                    }
                } else {
                    // On failure the item is enabled again so the user can retry. No listener call
                    // is made.
                    m_logoutMI.setEnabled(true);
                }
            }
        });
    }
}
