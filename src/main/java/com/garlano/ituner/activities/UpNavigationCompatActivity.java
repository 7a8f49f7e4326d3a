/*
 * Base activity that handles the toolbar up button by returning to the declared parent activity,
 * and reports start, resume, pause and stop to AnalyticsManager.
 */
package com.garlano.ituner.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.garlano.ituner.analytics.AnalyticsManager;

/**
 * Base class for activities containing a navigation (up) button.
 */
public class UpNavigationCompatActivity extends AppCompatActivity {

    /**
     * Every menu selection first sets RESULT_OK with an activity extra holding this class's simple
     * name, so a caller started for a result can tell which screen returned. Only the home (up)
     * item is handled here and returns true; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Report results
        Intent resultIntent = new Intent();
        resultIntent.putExtra("activity", this.getClass().getSimpleName());
        setResult(RESULT_OK, resultIntent);

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up button: navigate to the parent activity, recreating the task if needed
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
                } else {
                    NavUtils.navigateUpTo(this, upIntent);
                }

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsManager.getInstance().onActivityPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsManager.getInstance().onActivityResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsManager.getInstance().onActivityStart(this);
    }

    @Override
    protected void onStop() {
        // Analytics is told of the stop before super.onStop runs, the reverse of the order in the
        // other callbacks.
        AnalyticsManager.getInstance().onActivityStop(this);
        super.onStop();
    }
}
