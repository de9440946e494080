/*
 * Each registration fragment reports back through the EulaListener and RegisterListener callbacks,
 * and each callback swaps the container to the next fragment; the last one saves AppSettings and
 * leaves for MainActivity.
 */
package com.daltavio.flashzone.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.daltavio.flashzone.R;
import com.daltavio.flashzone.model.AppSettings;
import com.daltavio.flashzone.ui.register.EulaFragment;
import com.daltavio.flashzone.ui.register.EulaListener;
import com.daltavio.flashzone.ui.register.RegisterListener;
import com.daltavio.flashzone.ui.register.RegisterPhoneFragment;
import com.daltavio.flashzone.ui.register.VerifyFragment;

/**
 * The launcher. A registered user goes straight to MainActivity; anyone else goes through the
 * registration steps in turn: the EULA, the phone number and the verification code.
 */
public class SplashActivity extends BaseActivity implements EulaListener, RegisterListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked before setContentView, so a registered user never inflates the splash layout.
        if (AppSettings.getInstance().isRegistered()) {
            openMain();
            return;
        }

        setContentView(R.layout.activity_splash);

        // After recreation the fragment manager already holds the current step.
        if (savedInstanceState == null) {
            showStep(new EulaFragment());
        }
    }

    private void showStep(Fragment step) {
        // replace keeps only one step in the container, and no back-stack entry is added, so Back
        // leaves the activity rather than returning to the previous step.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.splash_container, step)
                .commit();
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // finish drops the splash from the task, so Back from MainActivity doesn't return to it.
        finish();
    }

    @Override
    public void accept() {
        showStep(new RegisterPhoneFragment());
    }

    @Override
    public void onRegistered() {
        showStep(new VerifyFragment());
    }

    /**
     * Called once the server accepted the code: registration ends here.
     */
    @Override
    public void onVerified() {
        AppSettings.getInstance().save();
        openMain();
    }

    @Override
    public void showMessage(String message) {
        // With a null button listener OK only dismisses the dialog, and the current step stays on
        // screen.
        new AlertDialog.Builder(this)
                .setTitle(R.string.err)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create().show();
    }
}
