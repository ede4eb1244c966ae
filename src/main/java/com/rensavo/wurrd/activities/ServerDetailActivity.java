/*
 * Shows the details of one chat server inside a layout with a toolbar whose Up arrow is enabled.
 * As the server detail fragment's listener, it shows an indeterminate progress indicator while a
 * logout runs, then goes up to the parent screen once the logout finishes.
 */
package com.rensavo.wurrd.activities;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Window;

import com.rensavo.wurrd.R;
import com.rensavo.wurrd.fragments.ServerDetailFragment;

public class ServerDetailActivity extends AppCompatActivity
        implements ServerDetailFragment.OnServerDetailFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Back goes up to the parent activity, the same way as the Up arrow, instead of just
        // finishing.
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    public void onPreLogout() {
        showProgress(true);
    }

    @Override
    public void onLogout(boolean success) {
        showProgress(false);
        // Navigation is posted to the UI thread, so onLogout may be called from any thread,
        // whether or not the logout succeeded.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NavUtils.navigateUpFromSameTask(ServerDetailActivity.this);
            }
        });
    }

    /*
        Helper method to show the progress bar.
     */
    private void showProgress(final boolean show) {
        // Posted to the UI thread so the logout callbacks can call this from a background thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setSupportProgressBarIndeterminateVisibility(show);
            }
        });
    }
}
