package com.rensavo.wurrd.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.rensavo.wurrd.R;
import com.rensavo.wurrd.fragments.ScheduleFragment;

/**
 * Hosts the schedule screen of R.layout.activity_schedule. Its toolbar serves as the action bar
 * with Up shown.
 */
public class ScheduleActivity extends AppCompatActivity
        implements ScheduleFragment.OnScheduleFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up goes back to the server details that opened this screen; a new one would lack the
        // provider key.
        finish();
        return true;
    }
}
