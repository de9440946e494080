/*
 * Gives every Robolectric test a fresh stub server with the app pointed at it, plus helpers that
 * drive the real RestClient against that server to build users in given states. The before hook
 * has to run first, because the helpers read the ApiConfig endpoints and the AppSettings it
 * resets; waitFor is how tests let asynchronous replies and main-looper work finish.
 */
package com.daltavio.flashzone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.daltavio.flashzone.config.ApiConfig;
import com.daltavio.flashzone.model.AppSettings;
import com.daltavio.flashzone.net.RestClient;
import com.daltavio.flashzone.stub.StubServer;

import butterknife.internal.DebouncingOnClickListener;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

/** Starts the stub server, points the app at it and clears the process-wide settings. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected StubServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted at install on a phone.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        server = new StubServer();
        // baseUrl is replaced before refreshEndpoints is called, and the helpers below read the
        // endpoint URLs only afterwards.
        ApiConfig.baseUrl = server.baseUrl();
        ApiConfig.refreshEndpoints(app);
        AppSettings settings = AppSettings.getInstance();
        // Fields a previous test may have set are cleared by hand before init runs.
        settings.startTime = null;
        settings.finishTime = null;
        settings.accessToken = null;
        settings.connectRequired = false;
        settings.init(app);
        // As in a new process: a click that a test ended before re-enabling no longer debounces.
        Field debounce = DebouncingOnClickListener.class.getDeclaredField("enabled");
        debounce.setAccessible(true);
        // The field is static, hence the null target.
        debounce.setBoolean(null, true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each turn first runs pending main-looper tasks, then tests the condition, so it is
            // checked at least once even past the deadline; the short sleep lets server and
            // background threads progress between turns.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(10);
        }
    }

    /** The message of the alert dialog shown last, other than a progress dialog; dismisses it. */
    protected String dialogMessage() throws Exception {
        // The showing check matters: a dialog dismissed by an earlier call is still the latest
        // one, so the next call waits for a new dialog instead of reading the old one again.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    protected String lastCode() {
        List<String> sms = server.sentSms();
        // Takes the text after the last space of the newest SMS, e.g. "Your code is 4821" gives
        // "4821"; with no SMS sent, get(-1) throws.
        String last = sms.get(sms.size() - 1);
        return last.substring(last.lastIndexOf(' ') + 1);
    }

    /** A user registered and verified through the API, as the registration screens leave it. */
    protected void registeredUser(final String msisdn) throws Exception {
        Bundle form = new Bundle();
        form.putString("msisdn", msisdn);
        form.putString("app_code", ApiConfig.appName);
        // No uid exists yet, so the msisdn is appended to the joined header values instead.
        RestClient.Response response = new RestClient(app, RestClient.HttpMethod.POST, Uri.parse(ApiConfig.registerUrl), form) {
            @Override
            public String joinHeaderValues(HttpRequestBase req) {
                return super.joinHeaderValues(req) + ":" + msisdn;
            }
        }.execute();
        JSONObject user = new JSONObject(response.getBody()).getJSONObject("user");
        AppSettings settings = AppSettings.getInstance();
        // The reply's user id and guid plus the code from the last SMS fill the settings, and save
        // persists them.
        settings.uid = user.getString("id");
        settings.guid = user.getString("guid");
        settings.msisdn = msisdn;
        settings.verificationCode = lastCode();
        settings.save();
    }

    /** A registered user who ordered the first package offered and paid for it. */
    protected void paidUser(String msisdn) throws Exception {
        registeredUser(msisdn);
        Bundle form = new Bundle();
        // Orders the package with id 1, then the stub server marks this number as paid.
        form.putString("package_id", "1");
        userClient(RestClient.HttpMethod.POST, ApiConfig.userPackagesUrl, form).execute();
        server.pay(msisdn);
    }

    protected RestClient userClient(RestClient.HttpMethod method, String url, Bundle params) {
        // uid must already be set by registeredUser, as String.replace throws on a null
        // replacement; e.g. "/users/:id/packages" gets the uid in place of ":id", and the same uid
        // is appended to the header values.
        return new RestClient(app, method, Uri.parse(url.replace(":id", AppSettings.getInstance().uid)), params) {
            @Override
            public String joinHeaderValues(HttpRequestBase req) {
                return super.joinHeaderValues(req) + ":" + AppSettings.getInstance().uid;
            }
        };
    }
}
