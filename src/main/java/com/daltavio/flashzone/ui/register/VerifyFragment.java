/*
 * Screen where the user types the verification code, with a submit button and a resend button.
 * Taps go to VerifyClickListener and ResendClickListener. These read codeInput and host from this
 * fragment, so those fields are package-visible. The submit button is enabled once the text is 4
 * to 6 characters long, both while typing and on resume. A Done, Next or Go key action enables it
 * and runs the same submit path directly. host is the attached activity, which VerifyRequest calls
 * with the outcome.
 */
package com.daltavio.flashzone.ui.register;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.daltavio.flashzone.R;
import com.daltavio.flashzone.service.TrackerService;

public class VerifyFragment extends RegisterBaseFragment {

    RegisterListener host;
    EditText codeInput;
    private Button submitButton, resendButton;

    /**
     * Built when the fragment is constructed, but its onClick uses codeInput and getActivity, so
     * it works only after onCreateView and while attached.
     */
    View.OnClickListener submitListener = new VerifyClickListener(this);
    private View.OnClickListener resendListener = new ResendClickListener(this);

    /**
     * Example: "12" gives false, "1234" and "123456" give true, "1234567" gives false; null and
     * empty also give false.
     */
    private boolean isValidCode(String code) {
        if (code == null || code.isEmpty()) return false;

        int length = code.length();

        return length >= 4 && length <= 6;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_register_verify, container, false);

        submitButton = (Button) v.findViewById(R.id.submit);
        submitButton.setOnClickListener(submitListener);

        resendButton = (Button) v.findViewById(R.id.resend);
        resendButton.setOnClickListener(resendListener);

        codeInput = (EditText) v.findViewById(R.id.verification_number);
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = s.toString();
                // Only ever enables; shortening the text back below four characters leaves the
                // button enabled.
                if (isValidCode(str)) {
                    submitButton.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_GO) {
                    // The listener repeats the empty and length checks, so a short code typed here
                    // still gets a toast instead of being sent.
                    submitButton.setEnabled(true);
                    submitListener.onClick(submitButton);
                    // Returning true marks the key action as handled by this listener.
                    return true;
                }
                return false;
            }
        });

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must implement RegisterListener, or this cast throws when the fragment
        // attaches.
        this.host = (RegisterListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tracks the screen only on first creation, not when the fragment is recreated from saved
        // state.
        if (savedInstanceState == null) {
            TrackerService.trackScreen("Verify");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        String code = codeInput.getText().toString();

        // Restores the enabled state when text is already present, for example text restored into
        // the field.
        if (isValidCode(code)) {
            submitButton.setEnabled(true);
        }
    }
}
