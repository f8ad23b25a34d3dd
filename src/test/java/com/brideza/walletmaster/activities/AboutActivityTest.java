/*
 * Checks that AboutActivity shows the app's name and version when opened through its static
 * starter.
 */
package com.brideza.walletmaster.activities;

import static org.junit.Assert.assertEquals;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.ScreenTestBase;
import com.brideza.walletmaster.activities.welcometour.WelcomeTourActivity;

import org.junit.Test;

/** About: nothing in the app opens it; startNewInstance shows the app's name and version. */
public class AboutActivityTest extends ScreenTestBase {

    @Test
    public void showsTheAppsNameAndVersion() {
        // The welcome tour serves only as the activity to start About from. follow() then checks
        // that the intent really targets AboutActivity before launching it.
        WelcomeTourActivity tour = launch(WelcomeTourActivity.class);
        AboutActivity.startNewInstance(tour);
        AboutActivity about = follow(tour, AboutActivity.class);
        assertEquals("WalletMaster", text(about, R.id.textView_appname));
        assertEquals("2.7.0", text(about, R.id.textView_version));
    }
}
