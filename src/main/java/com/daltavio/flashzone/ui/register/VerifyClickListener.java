/*
 * Submits the typed verification code when tapped. An empty entry or one outside 4 to 6 characters
 * only gets a toast, and nothing is sent. A valid entry shows a progress dialog kept in
 * progressDialog and hides the keyboard. It then posts the stored app code, uid, guid, msisdn and
 * the code to the verify URL, with ":id" replaced by the uid. VerifyRequest receives the reply and
 * dismisses that dialog.
 */
package com.daltavio.flashzone.ui.register;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.daltavio.flashzone.R;
import com.daltavio.flashzone.config.ApiConfig;
import com.daltavio.flashzone.model.AppSettings;
import com.daltavio.flashzone.net.RestClient;

class VerifyClickListener implements View.OnClickListener {

    final VerifyFragment fragment;

    /**
     * Read and nulled by VerifyRequest when the reply arrives.
     */
    ProgressDialog progressDialog;

    VerifyClickListener(final VerifyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Fetched on every tap, but used only on the valid path to hide the keyboard.
        InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        String verificationNumber = fragment.codeInput.getText().toString();
        // Only zero-length text counts as empty here; spaces count toward the length check below
        // and are sent as typed.
        if (fragment.codeInput.getText().toString().equalsIgnoreCase("")) {
            Toast.makeText(fragment.getActivity(), R.string.please_enter_verification_number, Toast.LENGTH_SHORT).show();
        } else {
            int length = verificationNumber.length();
            // The same 4 to 6 characters as VerifyFragment's check, so "1234567" is refused here.
            if (length < 4 || length > 6) {
                Toast.makeText(fragment.getActivity(), R.string.incorrect_verification_number, Toast.LENGTH_SHORT).show();
            } else {

                progressDialog = ProgressDialog.show(fragment.getActivity(), fragment.getResources().getString(R.string.verification), fragment.getResources().getString(R.string.please_wait));

                // The keyboard is hidden only once the code has passed both checks, so it stays up
                // while the user corrects the input.
                imm.hideSoftInputFromWindow(fragment.codeInput.getWindowToken(), 0);

                final Bundle params = new Bundle();
                params.putString("app_code", ApiConfig.appName);
                params.putString("uid", AppSettings.getInstance().uid);
                params.putString("guid", AppSettings.getInstance().guid);
                params.putString("msisdn", AppSettings.getInstance().msisdn);
                // Sent untrimmed; the same string is handed to VerifyRequest, which saves it once
                // the server accepts it.
                params.putString("verification_code", verificationNumber);

                VerifyRequest request = new VerifyRequest(this,
                        fragment.getActivity(),
                        RestClient.HttpMethod.POST,
                        Uri.parse(ApiConfig.verifyUrl.replace(":id", AppSettings.getInstance().uid)),
                        params,
                        verificationNumber);

                request.send();
            }
        }
    }
}
