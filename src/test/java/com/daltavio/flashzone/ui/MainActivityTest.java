package com.daltavio.flashzone.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.daltavio.flashzone.AppTestCase;
import com.daltavio.flashzone.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestCase {

    @Test
    public void userWithoutPackageSeesInactivePanel() throws Exception {
        registeredUser("+628523456789");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.main_status_inactive).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.main_grid1).getVisibility());
    }
}
