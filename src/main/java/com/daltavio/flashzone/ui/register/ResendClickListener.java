/*
 * Asks the server to resend the verification code when tapped. It shows a blocking progress dialog
 * and builds a POST form from the app code plus the uid, guid and msisdn stored in AppSettings. It
 * then hands off to ResendRequest, which dismisses that dialog when the reply arrives.
 */
package com.daltavio.flashzone.ui.register;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.daltavio.flashzone.R;
import com.daltavio.flashzone.config.ApiConfig;
import com.daltavio.flashzone.model.AppSettings;
import com.daltavio.flashzone.net.RestClient;

class ResendClickListener implements View.OnClickListener {

    final VerifyFragment fragment;

    /**
     * Set in onClick before the request is sent; ResendRequest dismisses it and sets it back to
     * null when the reply arrives.
     */
    ProgressDialog progressDialog;

    ResendClickListener(final VerifyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        progressDialog = ProgressDialog.show(fragment.getActivity(), fragment.getResources().getString(R.string.resending_verification), fragment.getResources().getString(R.string.please_wait));

        final Bundle params = new Bundle();
        params.putString("app_code", ApiConfig.appName);
        params.putString("uid", AppSettings.getInstance().uid);
        params.putString("guid", AppSettings.getInstance().guid);
        params.putString("msisdn", AppSettings.getInstance().msisdn);

        // The ":id" placeholder in the resend URL is replaced by the stored uid, so the uid
        // travels both in the path and in the form.
        ResendRequest request = new ResendRequest(this,
                fragment.getActivity(),
                RestClient.HttpMethod.POST,
                Uri.parse(ApiConfig.verifyResendUrl.replace(":id", AppSettings.getInstance().uid)),
                params);

        request.send();
    }
}
