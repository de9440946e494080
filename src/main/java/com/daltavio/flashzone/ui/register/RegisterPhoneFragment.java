/*
 * Collects a phone number, normalizes it and registers it with the server. Typing a number of
 * acceptable length enables the submit button. A click, or a Done, Go or Next key, calls
 * onRegisterSubmit, which checks the length, normalizes the number and posts it with the app code
 * through RestClient while a progress dialog shows. On a 200 reply with a user object, the user's
 * id, guid and msisdn go into the shared AppSettings and the host's onRegistered is called. Any
 * other status shows an error dialog, using the server's message when it sends one.
 */
package com.daltavio.flashzone.ui.register;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.daltavio.flashzone.R;
import com.daltavio.flashzone.config.ApiConfig;
import com.daltavio.flashzone.model.AppSettings;
import com.daltavio.flashzone.net.RestClient;
import com.daltavio.flashzone.service.TrackerService;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterPhoneFragment extends RegisterBaseFragment {

	private RegisterListener host;

	@Bind(R.id.register_phone_submit)
    protected Button submit;

    @Bind(R.id.register_phone_number)
    protected EditText number;

    private ProgressDialog progressDialog;


    /**
     * Accepts 8 to 16 characters and rejects null or empty text. It only decides when the button
     * becomes enabled; onRegisterSubmit applies its own length limit.
     */
    private boolean isValidPhoneLength(String value) {
        if (value == null || value.isEmpty()) return false;
        int len = value.length();
        return (len >= 8 && len <= 16);
    }

    /**
     * A leading 0 is replaced by 62, then a plus sign is added if missing. For example,
     * 08123456789 becomes 628123456789 and then +628123456789, while 628123456789 only gains the
     * plus. The input must not be null.
     */
    private String normalizeMsisdn(String msisdn) {
        if (msisdn.startsWith("0")) {
            msisdn = "62" + msisdn.substring(1);
        }
        //normalize phone number
        if (!msisdn.startsWith("+")) {
            msisdn = "+" + msisdn;
        }
        return msisdn;
    }


    public RegisterPhoneFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register_phone, container, false);
        ButterKnife.bind(this, rootView);

        // Created once per view and dismissed by the response callback.
        progressDialog = new ProgressDialog(getActivity());

        number.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                // The watcher only ever enables the button; deleting characters never disables it
                // again.
                if (isValidPhoneLength(text))
                    submit.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        number.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done, Go and Next all submit, and returning true consumes the action. Other
                // actions fall through to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_GO ||
                        actionId == EditorInfo.IME_ACTION_NEXT) {
                    onRegisterSubmit();
                    handled = true;
                }
                return handled;
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast requires the activity to implement RegisterListener; otherwise attaching throws
        // ClassCastException.
        host = (RegisterListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on recreation from saved state, so the screen is tracked and the action bar is
        // set only on first creation.
        if (savedInstanceState == null) {
            TrackerService.trackScreen("Register");
            AppCompatActivity activity = (AppCompatActivity) getActivity();

            activity.getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
            activity.getSupportActionBar().setSubtitle(R.string.app_subname);
        }
    }


    @OnClick(R.id.register_phone_submit)
    protected void onRegisterSubmit() {
        String msisdn_raw = number.getText().toString();
        // An empty field only shows a toast and sends no request.
        if (number.getText().toString().equalsIgnoreCase("")) {
            Toast.makeText(getActivity(), R.string.please_enter_phone_number, Toast.LENGTH_SHORT).show();
        } else {
            int len = msisdn_raw.length();
            // The length is counted on the raw text before normalizing, so any leading 0 or plus
            // sign counts. For example, 0812345 has 7 characters, shows the incorrect-number toast
            // and returns before any request.
            if (len < 8 || len > 12) {
                Toast.makeText(getActivity(), R.string.incorrect_phone_number, Toast.LENGTH_SHORT).show();
                return;
            }
            // Declared final so the anonymous RestClient subclass can read it in joinHeaderValues.
            final String msisdn = normalizeMsisdn(msisdn_raw);

            Log.d(RegisterPhoneFragment.class.toString(), "msisdn: " + msisdn);

            Bundle bundle = new Bundle();
            bundle.putString("msisdn", msisdn);
            // The request body carries the normalized number and the configured app name as
            // app_code.
            bundle.putString("app_code", ApiConfig.appName);

            new RestClient(getActivity(), RestClient.HttpMethod.POST, Uri.parse(ApiConfig.registerUrl), bundle) {

                @Override
                public void setCachedResponse(Response response) {

                    // The superclass call comes first, then the progress dialog is closed whatever
                    // the status.
                    super.setCachedResponse(response);
                    
                    progressDialog.dismiss();

                    int status = response.getStatusCode();
                    String body = response.getBody();
                    if (status == 200) {
                        try {
                            JSONObject jsonObj = new JSONObject(body);
                            // A 200 reply without a user object, or one whose JSON fails to parse,
                            // does nothing beyond closing the dialog; parse errors are only
                            // printed.
                            if (jsonObj.has("user")) {
                                JSONObject obj = jsonObj.getJSONObject("user");
                                // These three values are written to the AppSettings singleton
                                // before the host is told that registration succeeded.
                                AppSettings.getInstance().uid = obj.getString("id");
                                AppSettings.getInstance().guid = obj.getString("guid");
                                AppSettings.getInstance().msisdn = obj.getString("msisdn");
                                host.onRegistered();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The builder starts with the generic network-failure text, which the
                        // steps below may replace.
                        AlertDialog.Builder builder = new AlertDialog.Builder(RegisterPhoneFragment.this.getActivity())
                                .setTitle(R.string.err)
                                .setMessage(RegisterPhoneFragment.this.getResources().getString(R.string.err_network_failure))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    // The empty listener leaves the button to close the dialog, as
                                    // AlertDialog buttons do.
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        try {
                            // A JSON body with a message field supplies the dialog text. A body
                            // that is not valid JSON is shown as it is, and an empty or null body
                            // keeps the generic text.
                            if (body != null && !body.isEmpty()) {
                                JSONObject jsonObj = new JSONObject(body);
                                if (jsonObj.has("message")) {
                                    builder.setMessage(jsonObj.getString("message"));
                                }
                            }
                        } catch (JSONException e) {
                            builder.setMessage(body);
                        } finally {
                            // Placed in finally so the error dialog appears whichever of these
                            // branches was taken.
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    }
                }

                @Override
                public String joinHeaderValues(HttpRequestBase request) {
                    // Appends a colon and the normalized number to the superclass's joined header
                    // values.
                    return super.joinHeaderValues(request) + ":" + msisdn;
                }
            }.send();

            // The please-wait text gets two dots appended before the dialog is shown.
            progressDialog.setMessage(getResources().getString(R.string.please_wait) + "..");
            progressDialog.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On returning to the screen, a number that already has a valid length enables the button
        // again.
        if (isValidPhoneLength(number.getText().toString()))
            submit.setEnabled(true);
    }
}
