/*
 * Handles the server's reply to a resend-code POST. onPostExecute routes the response into
 * setCachedResponse, which first lets RestClient store it, then dismisses and clears the click
 * listener's progress dialog. Status 200 shows a short toast. Any other status opens an error
 * dialog whose message starts as a generic failure string and may be replaced from the response
 * body. joinHeaderValues extends the header string built by RestClient with the uid.
 */
package com.daltavio.flashzone.ui.register;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.daltavio.flashzone.R;
import com.daltavio.flashzone.model.AppSettings;
import com.daltavio.flashzone.net.RestClient;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

class ResendRequest extends RestClient {

    final ResendClickListener listener;


    ResendRequest(final ResendClickListener listener, final Context context, final HttpMethod method, final Uri url, final Bundle params) {
        super(context, method, url, params);
        this.listener = listener;
    }

    @Override
    public void setCachedResponse(final Response res) {
        super.setCachedResponse(res);

        // Relies on ResendClickListener.onClick having set progressDialog before sending; clearing
        // it afterwards marks the request as finished.
        listener.progressDialog.dismiss();
        listener.progressDialog = null;

        int statusCode = res.getStatusCode();
        String body = res.getBody();

        if (statusCode == 200) {
            Toast.makeText(listener.fragment.getActivity(), "Verification code resent", Toast.LENGTH_SHORT).show();
        } else {
            final AlertDialog.Builder dialog = new AlertDialog.Builder(listener.fragment.getActivity())
                    .setTitle(R.string.err)
                    .setMessage(listener.fragment.getResources().getString(R.string.err_operation_failed))
                    .setPositiveButton(android.R.string.ok, new ResendDialogListener(this));

            // Example: body {"msg":"Try later"} shows "Try later"; a non-JSON body such as "Bad
            // Gateway" throws and is shown as is; a null or empty body, or JSON without "msg",
            // keeps the generic text.
            try {
                if (body != null) {
                    if (!body.isEmpty()) {
                        JSONObject json = new JSONObject(body);
                        if (json.has("msg")) {
                            dialog.setMessage(json.getString("msg"));
                        }
                    }
                }
            } catch (JSONException e) {
                dialog.setMessage(body);
            } finally {
                // In finally, so the dialog is shown whether parsing succeeded, failed or was
                // skipped.
                dialog.create().show();
            }
        }
    }

    @Override
    public String joinHeaderValues(HttpRequestBase req) {
        // Appends a colon and the uid, so a base result of "x" becomes "x:" followed by the uid.
        return super.joinHeaderValues(req) + ":" + AppSettings.getInstance().uid;
    }

    @Override
    public void onPostExecute(final Response res) {
        // Routes the reply through setCachedResponse.
        setCachedResponse(res);
    }
}
