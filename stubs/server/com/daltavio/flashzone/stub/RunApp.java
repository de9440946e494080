/*
 * Starts the app as a phone would, under Robolectric: the stub server on 127.0.0.1, the app pointed
 * at it, and SplashActivity, printing the texts that the screen shows. Run it with the command in
 * the README; it is not one of the tests.
 */
package com.daltavio.flashzone.stub;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.daltavio.flashzone.config.ApiConfig;
import com.daltavio.flashzone.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        StubServer server = new StubServer();
        try {
            ApiConfig.baseUrl = server.baseUrl();
            ApiConfig.refreshEndpoints(RuntimeEnvironment.getApplication());
            System.out.println("Stub server: " + server.baseUrl());
            SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Screen: " + activity.getSupportActionBar().getTitle());
            print(activity.getWindow().getDecorView(), "  ");
        } finally {
            server.stop();
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println(indent + "page " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
