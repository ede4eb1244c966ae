/*
 * Hosts the add-server fragment and acts on its callbacks. It shows indeterminate progress while a
 * server is added, then opens ServerDetailActivity for the new provider on success. Title and
 * progress changes go through runOnUiThread, which runs them at once on the UI thread or posts
 * them there otherwise. Back navigation is blocked while no chat providers exist.
 */
package com.rensavo.wurrd.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.rensavo.wurrd.R;
import com.rensavo.wurrd.core.ChatProvider;
import com.rensavo.wurrd.core.ChatProviderManager;
import com.rensavo.wurrd.fragments.AddServerFragment;

public class AddServerActivity
    extends AppCompatActivity
    implements AddServerFragment.OnAddServerInteractionListener {

    /**
     * Written only by onBackPressed; the result is used right there.
     */
    private boolean m_noProviders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_server);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_server, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // With no providers configured, back is swallowed so the user cannot leave without adding
        // a server. Counted here, so a provider added meanwhile lets back through.
        m_noProviders = ChatProviderManager.getInstance(this).getProviders().size() == 0;
        if (!m_noProviders) {
            super.onBackPressed();
        }
    }

    @Override
    public void onPreAddServer() {
        showProgress(true);
    }

    @Override
    public void onAddServer(boolean successful, final ChatProvider chatProvider) {
        // Progress is hidden whether or not the add worked; a failure only stops the spinner.
        showProgress(false);
        if (successful) {
            final Intent detailsIntent = new Intent(this, ServerDetailActivity.class);
            // ServerDetailActivity finds the new provider through this extra key.
            detailsIntent.putExtra("chat.provider.key", chatProvider.getKey());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startActivity(detailsIntent);
                }
            });
        }
    }

    @Override
    public void onSetActivityTitle(final String title) {
        runOnUiThread(new Runnable() {
            public void run() {
                setTitle(title);
            }
        });
    }

    private void showProgress(final boolean show) {
        runOnUiThread(new Runnable() {
            public void run() {
                setSupportProgressBarIndeterminateVisibility(show);
            }
        });
    }
}
