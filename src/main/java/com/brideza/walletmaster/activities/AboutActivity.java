/*
 * Shows an About screen that fills two text views with the installed app's version name and
 * display label, both read at creation from the package manager. The static startNewInstance opens
 * this screen from a given Context.
 */
package com.brideza.walletmaster.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.brideza.walletmaster.R;

public class AboutActivity extends Activity {

    private final String TAG = getClass().getName();

    public static void startNewInstance(Context context) {
        Intent intent = new Intent(context, AboutActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);

        // version
        TextView textView_version = (TextView) findViewById(R.id.textView_version);
		TextView textView_appname = (TextView) findViewById(R.id.textView_appname);
        final String version;
        final CharSequence appname;
        try {
            // Looks up this app's own package info; flag 0 asks for no extra data beyond the basic
            // fields.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            textView_version.setText(version);
			appname = getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.loadLabel(getPackageManager());
			textView_appname.setText(appname);
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the error is only logged, so any view not yet set keeps its layout text.
            Log.e(TAG, e.getMessage());
        }

    }
}
