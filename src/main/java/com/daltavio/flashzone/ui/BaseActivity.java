/*
 * Provides the shared screen behaviour used by the app's activities. The action bar's Home item
 * finishes the current screen. openHelpPage starts WebActivity with a title and a help URL built
 * from the installed version name, the device language and the page key.
 */
package com.daltavio.flashzone.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.daltavio.flashzone.R;
import com.daltavio.flashzone.config.ApiConfig;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
        }
    }

    /**
     * Home in the action bar closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads versionName from the package manager. If that lookup fails, the title gets no version
     * suffix and the version parameter is sent with no value. The result request code is 1005.
     */
    protected void openHelpPage (final String pageKey) {
        String versionName = "",
               ver = "";

        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // For example, versionName 2.1 gives the title suffix " (v2.1)".
            ver = " (v"+versionName+")";
        } catch (PackageManager.NameNotFoundException e) {
            // the version is left empty
        }


        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra(
                "title",
                getResources().getString(R.string.menu_help) + ver
        );
        intent.putExtra(
                "url",
                ApiConfig.helpUrl +
                        "?os=android&version="+versionName+"&lang=" +
                        Locale.getDefault().getLanguage() +
                        "&page=" + pageKey
        );
        startActivityForResult(intent, 1005);
    }
}
