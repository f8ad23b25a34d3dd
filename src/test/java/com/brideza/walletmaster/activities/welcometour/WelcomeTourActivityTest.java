/*
 * Tests the welcome tour screen against the backend replacement, using the launch, settle, signIn,
 * text and recreate helpers and the backend field inherited from ScreenTestBase. Each test sets up
 * the backend or the sign-in state first and then launches the activity, because launching is what
 * sends the settings request. They cover the settings stored on a cold launch, the jump home for a
 * signed-in user, a null settings reply, a rotation, and a backend that refuses connections.
 */
package com.brideza.walletmaster.activities.welcometour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.ScreenTestBase;
import com.brideza.walletmaster.activities.LandingWebPageActivity;
import com.brideza.walletmaster.service.HaloServices;
import com.brideza.walletmaster.service.PreferencesService;
import com.brideza.walletmaster.ui.component.CirclePageIndicator;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import backend.Backend;

/** The start: a cold launch fetches the settings and shows the tour, or goes home when signed in. */
public class WelcomeTourActivityTest extends ScreenTestBase {

    @Test
    public void coldLaunchStoresTheSettingsAndShowsTheTour() throws Exception {
        // The assertions below run straight after launch, so they rely on launch returning only
        // once the settings reply has been stored.
        WelcomeTourActivity tour = launch(WelcomeTourActivity.class);

        PreferencesService prefs = HaloServices.getInstance().getPreferencesService();
        // The expected URL is built from the backend's own base URL, so it follows whatever port
        // the backend runs on.
        assertEquals(backend.baseUrl() + "/mobile/landing", prefs.getLandingPageUrl());
        assertTrue(prefs.isOrderingEnabled());
        assertTrue(prefs.isScanAndPayEnabled());

        ViewPager pager = tour.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, tour.findViewById(R.id.join_now_button).getVisibility());
        assertEquals("Sign in", text(tour, R.id.sign_in_button));

        // The settle call lets the page change reach the indicator before its state is read.
        pager.setCurrentItem(2);
        settle();
        CirclePageIndicator indicator = tour.findViewById(R.id.indicator);
        // CirclePageIndicator has no getter for the current page, so its private field is read by
        // reflection; renaming that field makes this throw NoSuchFieldException.
        Field current = CirclePageIndicator.class.getDeclaredField("currentPage");
        current.setAccessible(true);
        assertEquals(2, current.getInt(indicator));
    }

    @Test
    public void aSignedInUserGoesStraightHome() {
        signIn();
        WelcomeTourActivity tour = launch(WelcomeTourActivity.class);

        // If the activity started nothing, this gives null and the next line fails with a
        // NullPointerException rather than an assertion message.
        Intent next = shadowOf(tour).getNextStartedActivity();
        assertEquals(LandingWebPageActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(tour.isFinishing());
    }

    @Test
    public void anEmptySettingsReplyStillShowsTheTour() throws Exception {
        // Backend keeps its seed data private, so it is changed by reflection, and this has to
        // happen before launch sends the request.
        Field seed = Backend.class.getDeclaredField("seed");
        seed.setAccessible(true);
        ((JsonObject) seed.get(backend)).add("settings", JsonNull.INSTANCE); // served as "null"
        WelcomeTourActivity tour = launch(WelcomeTourActivity.class);
        assertEquals(5, ((ViewPager) tour.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void aRotatedTourShowsTheSamePage() {
        // setup drives the activity through create, start and resume; the settle call then lets
        // the posted work finish before recreate simulates a configuration change.
        ActivityController<WelcomeTourActivity> controller = Robolectric.buildActivity(WelcomeTourActivity.class).setup();
        settle();
        recreate(controller);
        assertEquals("Order ahead, pick your pickup time", text(controller.get(), R.id.welcome_page_line1));
    }

    @Test
    public void withTheBackendDownTheTourStillShowsWithTheError() {
        backend.stop();
        try {
            WelcomeTourActivity tour = launch(WelcomeTourActivity.class);
            // The toast carries the request's own error, here the refused connection.
            assertNotNull(ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, tour.findViewById(R.id.sign_in_button).getVisibility());
        } finally {
            // The restart is in finally, so a failed assertion still leaves a running backend on
            // the same port for the next test.
            backend = backend.start(backend.PORT);
        }
    }
}
