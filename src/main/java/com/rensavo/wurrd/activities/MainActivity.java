/*
 * Hosts the main screen: a two-tab pager with the visitor list fragment at position 0 and the
 * server list fragment at position 1, plus a button and a menu that open other activities. On
 * creation it starts the polling service and, when not on the emulator, checks Google Play
 * Services before starting the registration service; only then does it build the pager. Each
 * resume sends the user to AddServerActivity while ChatProviderManager holds no providers, or
 * otherwise selects the tab named by the intent's SHOW_LIST_KEY extra. The fragments call back
 * through the two listener interfaces, and the menu's refresh asks every provider for fresh data
 * and redraws both lists when a result reports "updated".
 */
package com.rensavo.wurrd.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.rensavo.wurrd.R;
import com.rensavo.wurrd.core.ChatProvider;
import com.rensavo.wurrd.core.ChatProviderManager;
import com.rensavo.wurrd.fragments.ServerListFragment;
import com.rensavo.wurrd.fragments.VisitorListFragment;
import com.rensavo.wurrd.services.PollingService;
import com.rensavo.wurrd.services.RegistrationIntentService;
import com.rensavo.wurrd.util.DeviceUtil;
import com.rensavo.wurrd.util.OnActionCompleteListener;
import com.rensavo.wurrd.util.WurrdSLF4AFactoryWrapper;

import java.util.Map;

import org.slf4j.Logger;

public class MainActivity extends AppCompatActivity
        implements VisitorListFragment.OnVisitorListInteractionListener, ServerListFragment.OnServerListInteractionListener {

    /**
     * Intent extra read in onResume; its value is VISITOR_LIST or SERVER_LIST, which pick tab 0 or
     * tab 1.
     */
    public static final String SHOW_LIST_KEY = "show.list.key";

    public static final int VISITOR_LIST = 1;
    public static final int SERVER_LIST = 2;

    /**
     * Request code handed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;

    private Logger m_logger;

    /**
     * Set in onCreate and replaced by instantiateItem with whatever fragment the pager actually
     * shows, so the refresh listener in onOptionsItemSelected updates the visible lists.
     */
    private VisitorListFragment m_visitorListFragment;
    private ServerListFragment m_serverListFragment;

    private TabLayout m_tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_logger = WurrdSLF4AFactoryWrapper.getInstance(this).getLogger(getClass());

        // start polling service.
        Intent intent = new Intent(this, PollingService.class);
        // Runs on every onCreate, including recreations, and comes before the Play Services check,
        // so polling starts even if the activity then finishes.
        startService(intent);

        // Check for Google Play Services and register, except on the emulator.
        if (!DeviceUtil.getInstance(this).getDeviceName().equals("Android SDK built for x86")) {
            // On failure checkPlayServices has already called finish, or shown a dialog that
            // finishes on dismiss, so setup stops here and no layout is set.
            if (!checkPlayServices()) return;

            // initialize the authentication token.
            intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        // The pager adapter hands out these instances, or after a recreation the ones it restores,
        // so the options menu can call notifyDataSetChanged on the same fragments that are shown.
        m_visitorListFragment = VisitorListFragment.newInstance();
        m_serverListFragment = new ServerListFragment();

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        m_tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Tabs are built from the adapter's page titles, so each tab shows the icon-and-text title
        // from getPageTitle.
        m_tabLayout.setupWithViewPager(mViewPager);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // The floating button always opens AddServerActivity, the same screen onResume forces when
        // no provider exists.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent addServerIntent = new Intent(MainActivity.this, AddServerActivity.class);
                startActivity(addServerIntent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // If there are no logged-in providers then switch to the AddServerActivity.
        ChatProviderManager providerManager =
                ChatProviderManager.getInstance(getApplicationContext());
        // Checked on every resume, so returning from AddServerActivity without adding a server
        // opens it again.
        if (providerManager.getProviderCount() == 0) {
            Intent addServerIntent = new Intent(MainActivity.this, AddServerActivity.class);
            startActivity(addServerIntent);
        } else {        // check if there are extras that we need to deal with.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // getInt yields 0 when the key is absent, which matches neither constant, so no
                // tab is changed.
                int showList = extras.getInt(SHOW_LIST_KEY);
                if (showList == VISITOR_LIST) {
                    // Tab indexes follow getItem's positions: 0 is the visitor list, 1 the server
                    // list.
                    m_tabLayout.getTabAt(0).select();
                } else if (showList == SERVER_LIST) {
                    m_tabLayout.getTabAt(1).select();
                }
            }
        }
    }

    /**
     * Handles the options menu.
     *
     * @param item The menu item selected.
     * @return true if the action is handled, false otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                break;
            case R.id.action_update_server_data:
                // Update server now!
                Toast.makeText(this, R.string.toast_updating_server_data, Toast.LENGTH_SHORT).show();
                // One listener is shared by every provider's server and operator update, so with
                // two providers the lists may be redrawn up to four times.
                OnActionCompleteListener dataSetChangeListener =
                        new OnActionCompleteListener() {
                            @Override
                            public void onActionComplete(boolean success, Map<String, Object> details) {
                                // equals(true) autoboxes to Boolean.TRUE, so only a Boolean true
                                // value triggers the refresh; a missing key or any other value
                                // leaves the lists as they are.
                                if (details.containsKey("updated") &&
                                        details.get("updated").equals(true)) {
                                    // Update the list views.
                                    m_serverListFragment.notifyDataSetChanged();
                                    m_visitorListFragment.notifyDataSetChanged();
                                }
                            }
                        };
                for (ChatProvider provider : ChatProviderManager.getInstance(this).getProviders()) {
                    provider.updateServerDetails(dataSetChangeListener);
                    provider.updateOperatorDetails(dataSetChangeListener);
                    // Canned responses are updated with no completion listener, so their result
                    // never redraws a list.
                    provider.updateCannedResponses(null);
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void getMessagesForThread(com.rensavo.wurrd.persistence.Thread thread) {
        // The thread's operator key selects its provider; an unknown key does nothing.
        ChatProvider provider = ChatProviderManager.getInstance(this)
                .getProviderByKey(thread.getOperator().getKey());

        if (provider != null) {
            provider.getNewMessages(false);
        }
    }

    @Override
    public void onViewThread(com.rensavo.wurrd.persistence.Thread thread) {
        ChatProvider provider = ChatProviderManager.getInstance(this)
                .getProviderByKey(thread.getOperator().getKey());

        if (provider != null) {
            Intent chatMessageIntent = new Intent(MainActivity.this, ChatMessageActivity.class);
            // ChatMessageActivity receives only the thread key, and only when a provider for the
            // thread's operator still exists.
            chatMessageIntent.putExtra("chat.thread.key", thread.getKey());
            startActivity(chatMessageIntent);
        }
    }

    @Override
    public void onShowDetails(ChatProvider chatProvider) {
        // Launch an activity to show the details (server, operator, device subscription, etc.)
        // about the currently active server.
        Intent serverDetailIntent = new Intent(this, ServerDetailActivity.class);
        // Only the provider key is passed; ServerDetailActivity is started with it under
        // "chat.provider.key".
        serverDetailIntent.putExtra("chat.provider.key", chatProvider.getKey());
        startActivity(serverDetailIntent);
    }

    /**
     * Checks that Google Play Services is available on this device.
     *
     * @return true if Google Play Services features can be accessed from this device.
     */
    private boolean checkPlayServices() {
        // Three outcomes: SUCCESS returns true; a user-recoverable error shows Google's dialog;
        // any other error logs and finishes. Both failures return false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Dialog errDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST);
                errDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dismissing the dialog closes the activity, whatever the user chose in
                        // it.
                        finish();
                    }
                });
                errDialog.show();
            } else {
                m_logger.info("This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Serves the two fragments held by the activity instead of creating new ones, so the
     * activity's fields and the pages stay the same objects.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Maps a position to its tab icon resource; any position other than 0 or 1 gives 0.
         */
        public int getIcon(int position) {
            int icon;

            switch (position) {
                case 0:
                    icon = R.drawable.ic_tab_chat_history;
                    break;

                case 1:
                    icon = R.drawable.ic_tab_server;
                    break;

                default:
                    icon = 0;
                    break;
            }

            return icon;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0 and 1 return null; getCount keeps the pager to those two.
            Fragment frag = null;
            if (position == 0) {
                frag = m_visitorListFragment;
            } else if (position == 1) {
                frag = m_serverListFragment;
            }
            return frag;
        }

        /**
         * After a recreation the pager restores the fragments it had, not getItem's, so the fields
         * take whichever fragment is shown.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass looks up an existing fragment in the FragmentManager before calling
            // getItem. The casts rely on position 0 holding a VisitorListFragment and position 1 a
            // ServerListFragment.
            Object frag = super.instantiateItem(container, position);
            if (position == 0) {
                m_visitorListFragment = (VisitorListFragment) frag;
            } else if (position == 1) {
                m_serverListFragment = (ServerListFragment) frag;
            }
            return frag;
        }

        @Override
        public int getCount() {
            // Fixed at two pages, matching the positions handled by getItem, instantiateItem and
            // getPageTitle.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions other than 0 and 1 fall through and give a null title.
            CharSequence title = null;

            switch (position) {
                case 0:
                    title = getTitleWithIcon(
                            MainActivity.this.getString(R.string.title_chat_history),
                            R.drawable.ic_tab_chat_history);
                    break;

                case 1:
                    title = getTitleWithIcon(
                            MainActivity.this.getString(R.string.title_chat_servers),
                            R.drawable.ic_tab_server);
                    break;
            }

            return title;
        }


        private CharSequence getTitleWithIcon(String title, int imageResId) {
            Drawable image = ContextCompat.getDrawable(MainActivity.this, imageResId);
            // ImageSpan sizes the drawing from the drawable's bounds, so they are set to its
            // intrinsic size first.
            image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
            SpannableString sb = new SpannableString(title);
            ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
            // The span covers character 0, so the icon is drawn in place of the title's first
            // character. For a title "Servers", the icon replaces "S" and "ervers" follows. An
            // empty title would make this call throw.
            sb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
        }
    }
}
