/*
 * Handles the server's reply to a verify POST. onPostExecute routes the response into
 * setCachedResponse, which lets RestClient store it, then dismisses and clears the click
 * listener's progress dialog. On status 200 the body is read as JSON, and a "user" key counts as
 * success. Success saves the typed code and the returned access_token in AppSettings, then calls
 * the host's onVerified. Without "user", the host shows the body's "message". Other statuses open
 * an error dialog that starts as a network-failure string and may take its text from the body.
 * joinHeaderValues appends the uid to the header string built by RestClient.
 */
package com.daltavio.flashzone.ui.register;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.daltavio.flashzone.R;
import com.daltavio.flashzone.model.AppSettings;
import com.daltavio.flashzone.net.RestClient;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

class VerifyRequest extends RestClient {

    final VerifyClickListener listener;
    /**
     * The code as typed, saved to AppSettings only after the server accepts it.
     */
    final String code;


    VerifyRequest(final VerifyClickListener listener, final Context context, final HttpMethod method, final Uri url, final Bundle params, String code) {
        super(context, method, url, params);
        this.listener = listener;
        this.code = code;
    }

    @Override
    public void setCachedResponse(final Response res) {
        super.setCachedResponse(res);

        listener.progressDialog.dismiss();
        listener.progressDialog = null;

        int statusCode = res.getStatusCode();
        String body = res.getBody();

        if (statusCode == 200) {
            try {
                JSONObject json = new JSONObject(body);

                if (json.has("user")) { // registered
                    AppSettings settings = AppSettings.getInstance();
                    // If access_token is absent, getString throws after verificationCode is
                    // already set, and the catch below reports it through the host.
                    settings.verificationCode = code;
                    settings.accessToken = json.getString("access_token");
                    listener.fragment.host.onVerified();
                } else { // failed to register
                    // A reply without "message" makes getString throw, so the host shows the
                    // exception text instead.
                    listener.fragment.host.showMessage(json.getString("message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A 200 reply that is not valid JSON also ends here, so the user sees the parser's
                // message.
                listener.fragment.host.showMessage(e.getMessage());
            }
        } else {
            final AlertDialog.Builder dialog = new AlertDialog.Builder(listener.fragment.getActivity())
                    .setTitle(R.string.err)
                    .setMessage(listener.fragment.getResources().getString(R.string.err_network_failure))
                    .setPositiveButton(android.R.string.ok, new VerifyDialogListener(this));

            try {
                if (body != null) {
                    if (!body.isEmpty()) {
                        JSONObject json = new JSONObject(body);
                        if (json.has("message")) {
                            // Example: {"message":"Code expired"} shows "Code expired"; a non-JSON
                            // body is shown raw by the catch; a null or empty body keeps the
                            // network-failure text.
                            dialog.setMessage(json.getString("message"));
                        }
                    }
                }
            } catch (JSONException e) {
                dialog.setMessage(body);
            } finally {
                // Shown in every non-200 case, whatever the parsing outcome.
                dialog.create().show();
            }
        }
    }

    @Override
    public String joinHeaderValues(HttpRequestBase req) {
        // Same suffix as ResendRequest: a colon and the uid after RestClient's joined values.
        return super.joinHeaderValues(req) + ":" + AppSettings.getInstance().uid;
    }

    @Override
    public void onPostExecute(final Response res) {
        // Routes the reply through setCachedResponse.
        setCachedResponse(res);
    }
}
