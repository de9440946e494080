/*
 * Hosts the inbox list screen. On first creation it places a new InboxListFragment in the
 * inbox_container view, and the Up button closes the activity. When the activity is recreated from
 * saved state, the fragment manager restores the existing fragment, so none is added and the list
 * is not duplicated.
 */
package com.daltavio.flashzone.ui;

import android.os.Bundle;
import android.view.MenuItem;

import butterknife.ButterKnife;

import com.daltavio.flashzone.R;
import com.daltavio.flashzone.service.TrackerService;
import com.daltavio.flashzone.ui.inbox.InboxListFragment;

public class InboxActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackerService.trackScreen("Inbox");
        setContentView(R.layout.activity_inbox);
        ButterKnife.bind(this);

        // Add a Back button on your top-left
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.icon_home);

        // Adding only when there is no saved state avoids stacking a second fragment on top of the
        // one the fragment manager restores.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.inbox_container, InboxListFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action-bar Up arrow closes this activity instead of navigating to a parent.
            case android.R.id.home:
                finish();
                return true;


        }

        return super.onOptionsItemSelected(item);
    }

}
