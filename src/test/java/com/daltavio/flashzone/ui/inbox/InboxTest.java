/*
 * Robolectric tests for push messaging. One test opens the inbox from main-screen tile 5, delivers
 * a push through MyGcmListenerService, and checks that the message appears at the top of the
 * shared InboxAdapter list, survives a pull-to-refresh, opens whole in a dialog and leaves no
 * observers once the screen is destroyed. The other tests run the registration service directly: a
 * local "registrationComplete" broadcast marks the end, and the sentTokenToServer preference tells
 * whether it succeeded. Token refresh must start that registration service again.
 */
package com.daltavio.flashzone.ui.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.daltavio.flashzone.AppTestCase;
import com.daltavio.flashzone.R;
import com.daltavio.flashzone.service.MyGcmListenerService;
import com.daltavio.flashzone.service.MyGcmRegistrationIntentService;
import com.daltavio.flashzone.service.MyInstanceIDListenerService;
import com.daltavio.flashzone.ui.InboxActivity;
import com.daltavio.flashzone.ui.MainActivity;
import com.google.android.gms.gcm.GcmPubSub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicInteger;

public class InboxTest extends AppTestCase {

    private RecyclerView list(InboxActivity inbox) {
        return (RecyclerView) inbox.findViewById(R.id.inbox_list_recyclerview);
    }

    /**
     * An unattached RecyclerView creates no view holders, so it is measured and laid out at 480 ×
     * 2000 first. findViewHolderForAdapterPosition then finds the requested row.
     */
    private String shownText(InboxActivity inbox, int position, int id) {
        RecyclerView list = list(inbox);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void pushedMessagesShowNewestFirstAndOpenWhole() throws Exception {
        paidUser("+628523456789");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((android.widget.GridView) main.findViewById(R.id.main_grid1)).performItemClick(null, 5, 5);
        ActivityController<InboxActivity> controller = Robolectric.buildActivity(InboxActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        InboxActivity inbox = controller.get();
        // Messages are listed newest first, so the welcome message, the oldest, sits at the last
        // position, before - 1.
        int before = list(inbox).getAdapter().getItemCount();
        assertEquals("Welcome to FlashZone. Your messages from us will appear here.",
                shownText(inbox, before - 1, R.id.item_inbox_body));

        Intent push = new Intent(app, MyGcmListenerService.class);
        push.putExtra("from", "/topics/global");
        push.putExtra("message", "Double quota this weekend");
        // startCommand delivers the push as the system would. Idling the main looper lets the list
        // update before the count is checked.
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The count is taken from the same adapter as before, so exactly one row was added. The
        // shownText calls below also show that the push's sender is used as the title.
        assertEquals(before + 1, list(inbox).getAdapter().getItemCount());
        assertEquals("Double quota this weekend", shownText(inbox, 0, R.id.item_inbox_body));
        assertEquals("/topics/global", shownText(inbox, 0, R.id.item_inbox_title));

        SwipeRefreshLayout pull = (SwipeRefreshLayout) inbox.findViewById(R.id.inbox_swiperefresh);
        ((InboxListFragment) inbox.getSupportFragmentManager().findFragmentById(R.id.inbox_container)).onRefresh();
        assertFalse(pull.isRefreshing());
        assertEquals("Double quota this weekend", shownText(inbox, 0, R.id.item_inbox_body));

        // Tapping the card opens the whole message, with the sender as the dialog title.
        list(inbox).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_view).performClick();
        AlertDialog whole = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Double quota this weekend", shadowOf(whole).getMessage().toString());
        assertEquals("/topics/global", shadowOf(whole).getTitle().toString());

        // The shared list outlives the screen but holds on to none of its views.
        controller.pause().stop().destroy();
        assertFalse(InboxAdapter.getInstance(app).hasObservers());
    }

    /**
     * Counts every "registrationComplete" broadcast and waits for the first one. It returns
     * whether the service recorded that the token was sent. Each call registers a new receiver
     * that is never unregistered.
     */
    private boolean register() throws Exception {
        final AtomicInteger completed = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed.incrementAndGet();
            }
        }, new IntentFilter("registrationComplete"));
        Robolectric.buildService(MyGcmRegistrationIntentService.class).create()
                .startCommand(0, 1);
        waitFor(() -> completed.get() == 1);
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false);
    }

    @Test
    public void registrationSubscribesTheTopics() throws Exception {
        assertTrue(register());
        boolean global = false;
        for (String subscription : GcmPubSub.getInstance(app).getSubscriptions()) {
            // Subscriptions are recorded as strings. Registration counts as subscribed if any
            // entry ends with a space and the global topic.
            global |= subscription.endsWith(" /topics/global");
        }
        assertTrue(global);
    }

    @Test
    public void failedRegistrationStillCompletes() throws Exception {
        // With no active network, registration must fail, leaving sentTokenToServer false, yet
        // still send the completion broadcast, or register() would wait for nothing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(register());
    }

    @Test
    public void tokenRefreshRegistersAgain() throws Exception {
        // The queue of started services is drained first, so the service checked below is the one
        // the token-refresh listener started.
        shadowOf(app).getNextStartedService();
        Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
        assertEquals(MyGcmRegistrationIntentService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
