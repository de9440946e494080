/*
 * Robolectric tests for the first-run flow in SplashActivity. It moves through fragments in its
 * splash container: EULA, phone registration, verification code, and then the main screen. step()
 * idles the main looper before reading the current fragment, because fragment changes are
 * committed through posted work. Phone and code input are checked locally with toasts before any
 * request is sent, while server refusals come back as dialogs. The inherited test server also
 * supplies the EULA page, the sent SMS codes and lastCode().
 */
package com.daltavio.flashzone.ui.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.daltavio.flashzone.AppTestCase;
import com.daltavio.flashzone.R;
import com.daltavio.flashzone.TWApplication;
import com.daltavio.flashzone.model.AppSettings;
import com.daltavio.flashzone.service.TrackerService;
import com.daltavio.flashzone.ui.MainActivity;
import com.daltavio.flashzone.ui.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

public class RegistrationTest extends AppTestCase {
    private SplashActivity activity;

    private Fragment step() {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.splash_container);
    }

    private void start() {
        activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /**
     * Idling after the click runs the posted work, so an invalid number's toast is already shown
     * when the caller reads it.
     */
    private void submitPhone(String number) {
        ((EditText) activity.findViewById(R.id.register_phone_number)).setText(number);
        activity.findViewById(R.id.register_phone_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void atVerifyStep() throws Exception {
        start();
        // accept() skips the EULA step, so these tests begin at phone registration.
        activity.accept();
        step();
        submitPhone("08123456789");
        // The local number 08123456789 is registered as +628123456789, as the registration test
        // below asserts.
        waitFor(() -> step() instanceof VerifyFragment);
    }

    private void submitCode(String code) {
        ((EditText) activity.findViewById(R.id.verification_number)).setText(code);
        activity.findViewById(R.id.submit).performClick();
    }

    @Test
    public void newUserAcceptsTheServersEula() throws Exception {
        start();
        assertTrue(step() instanceof EulaFragment);
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals(server.baseUrl() + "/pages/eula?lang=en", url);
        // The EULA URL is fetched for real from the test server. This proves the page it serves is
        // the terms text.
        try (InputStream page = new URL(url).openStream()) {
            assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("terms of use"));
        }

        View accept = activity.findViewById(R.id.eula_submit);
        // Accept stays hidden until the WebView reports the page finished, which the test triggers
        // through its client.
        assertEquals(View.GONE, accept.getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertEquals(View.VISIBLE, accept.getVisibility());
        accept.performClick();
        assertTrue(step() instanceof RegisterPhoneFragment);
    }

    @Test
    public void registeredUserGoesToMainScreen() throws Exception {
        // An already registered user skips the whole flow. The splash starts MainActivity and
        // finishes itself.
        registeredUser("+628123456789");
        start();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void phoneNumberIsCheckedNormalisedAndRegistered() throws Exception {
        start();
        activity.accept();
        step();
        submitPhone("");
        assertEquals("Please enter your phone number", ShadowToast.getTextOfLatestToast());
        submitPhone("0812345");
        assertEquals("The phone number is not valid", ShadowToast.getTextOfLatestToast());
        // An empty or too-short number is refused locally with a toast, so the server has seen no
        // request yet.
        assertTrue(server.requests().isEmpty());

        // A number that passes the local checks but is a landline is refused with a dialog
        // instead.
        submitPhone("0212345678");
        assertEquals("Only mobile numbers can be registered", dialogMessage());

        submitPhone("08123456789");
        waitFor(() -> step() instanceof VerifyFragment);
        AppSettings settings = AppSettings.getInstance();
        assertEquals("+628123456789", settings.msisdn);
        assertNotNull(settings.uid);
        assertNotNull(settings.guid);
    }

    @Test
    public void rightCodeEndsRegistration() throws Exception {
        atVerifyStep();
        String code = lastCode();
        submitCode("");
        assertEquals("Please enter the verification code", ShadowToast.getTextOfLatestToast());
        submitCode("123");
        assertEquals("The verification code is not valid", ShadowToast.getTextOfLatestToast());
        // Picks a six-digit code that is surely wrong: 999999, or 111111 when the real code
        // happens to be 999999.
        submitCode(code.equals("999999") ? "111111" : "999999");
        assertEquals("The verification code is wrong", dialogMessage());

        submitCode(code);
        waitFor(() -> activity.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(AppSettings.getInstance().accessToken);

        // Clearing the field and reloading proves the verification code was saved. A restarted
        // splash then finishes at once, as for a registered user.
        AppSettings.getInstance().verificationCode = null;
        AppSettings.getInstance().load();
        assertEquals(code, AppSettings.getInstance().verificationCode);
        start();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resendSendsANewCode() throws Exception {
        atVerifyStep();
        String oldCode = lastCode();
        activity.findViewById(R.id.resend).performClick();
        waitFor(() -> "Verification code resent".equals(ShadowToast.getTextOfLatestToast()));
        String newCode = lastCode();
        // Two SMS in all, the first at registration and one on resend. The old code is tried only
        // if it differs from the new one, because it can only be rejected when they differ.
        assertEquals(2, server.sentSms().size());

        if (!oldCode.equals(newCode)) {
            submitCode(oldCode);
            assertEquals("The verification code is wrong", dialogMessage());
        }
        submitCode(newCode);
        waitFor(() -> activity.isFinishing());
    }

    @Test
    public void failedResendShowsTheServersMsg() throws Exception {
        atVerifyStep();
        // An unknown uid makes the resend fail with the server's message, and the flow stays on
        // the verify step.
        AppSettings.getInstance().uid = "999";
        activity.findViewById(R.id.resend).performClick();
        assertEquals("Unknown user, please register again", dialogMessage());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void screensAreTracked() throws Exception {
        // The application starts TrackerService before the splash exists. Taking it from the queue
        // and creating it lets the app's tracker record screen views.
        Intent tracker = shadowOf(app).getNextStartedService();
        assertEquals(TrackerService.class.getName(), tracker.getComponent().getClassName());
        Robolectric.buildService(TrackerService.class, tracker).create();
        start();
        activity.accept();
        step();
        // Each fragment step reports a screen view. Getting through the EULA into registration
        // records exactly these two names, in order.
        assertEquals(java.util.Arrays.asList("Eula", "Register"),
                ((TWApplication) app).getTracker().getScreenViews());
    }
}
