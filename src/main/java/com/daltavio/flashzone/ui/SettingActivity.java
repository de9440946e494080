/*
 * Mirrors AppSettings onto the switches when the screen is built, and one listener copies all of
 * them back and saves whenever any switch flips.
 */
package com.daltavio.flashzone.ui;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.daltavio.flashzone.R;
import com.daltavio.flashzone.model.AppSettings;
import com.daltavio.flashzone.service.TrackerService;

/**
 * The three switches that AppSettings holds; each change is saved at once.
 */
public class SettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    private Switch autoConnectSwitch;
    private Switch notificationInRangeSwitch;
    private Switch notificationConnectedSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackerService.trackScreen("Setting");
        setContentView(R.layout.activity_setting);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.menu_setting);

        AppSettings settings = AppSettings.getInstance();
        autoConnectSwitch = (Switch) findViewById(R.id.setting_auto_connect);
        notificationInRangeSwitch = (Switch) findViewById(R.id.setting_notification_in_range);
        notificationConnectedSwitch = (Switch) findViewById(R.id.setting_notification_connected);
        // The switches are set before the listeners are attached, so filling in the stored values
        // doesn't trigger a save.
        autoConnectSwitch.setChecked(settings.autoConnect);
        notificationInRangeSwitch.setChecked(settings.notificationInRange);
        notificationConnectedSwitch.setChecked(settings.notificationConnected);
        // The activity itself listens to all three switches, so the handler can't tell which one
        // changed.
        autoConnectSwitch.setOnCheckedChangeListener(this);
        notificationInRangeSwitch.setOnCheckedChangeListener(this);
        notificationConnectedSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppSettings settings = AppSettings.getInstance();
        // Rather than looking at buttonView, every flag is reread from its switch; toggling one
        // switch rewrites all three fields and saves them together.
        settings.autoConnect = autoConnectSwitch.isChecked();
        settings.notificationInRange = notificationInRangeSwitch.isChecked();
        settings.notificationConnected = notificationConnectedSwitch.isChecked();
        // Called on every flip, so several quick toggles each persist.
        settings.save();
    }
}
