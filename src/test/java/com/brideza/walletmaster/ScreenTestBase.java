package com.brideza.walletmaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brideza.walletmaster.activities.StoreLocationActivity;
import com.brideza.walletmaster.domain.ConsumerProfile;
import com.brideza.walletmaster.domain.ConsumerUser;
import com.brideza.walletmaster.service.HaloServices;
import com.brideza.walletmaster.service.ProfileService;
import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.dao.DataCache;
import com.brideza.walletmaster.utils.ConsumerSession;
import com.brideza.walletmaster.utils.FavoriteStoreManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import backend.Backend;

/**
 * What the screen tests share: the backend replacement, fresh app singletons for each test, and a
 * way to let the app's requests finish as a user would wait for them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {

    /** The seed's signed-up user. */
    protected static final String EMAIL = "jane.doe@example.com", PASSWORD = "walletmaster";

    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(Backend.PORT);
        backend.reset();
        // The app keeps these in statics, which outlive one test under Robolectric.
        for (Class<?> c : new Class<?>[] {HaloServices.class, DataCache.class, ConsumerSession.class,
                FavoriteStoreManager.class, StoreLocationActivity.class}) {
            Field f = c.getDeclaredField(c == StoreLocationActivity.class ? "instance" : "shared");
            f.setAccessible(true);
            f.set(null, null);
        }
        // With every request thread already waiting, a request is never between its start and its
        // thread, where the pool would look idle to settle().
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        pool.setCorePoolSize(pool.getMaximumPoolSize());
        pool.prestartAllCoreThreads();
    }

    /** Re-creates the screen as a rotation does, and lets it load again. */
    protected static <T extends Activity> T recreate(ActivityController<T> screen) {
        screen.recreate();
        settle();
        return screen.get();
    }

    /** Runs the main looper, and waits for the requests in flight, until both are quiet. */
    protected static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int quiet = 0, i = 0; quiet < 5 && i < 1000; i++) {
            boolean busy = !main.isIdle() || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            main.idleFor(Duration.ofMillis(100));
            quiet = busy ? 0 : quiet + 1;
            // Quiet for a while, not for one look, before calling it settled.
            sleep(20);
        }
    }

    /** Settles until the condition holds, or fails after about ten seconds. */
    protected static void settleUntil(String what, BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(10);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("Timed out waiting for " + what);
        settle();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts an activity as Android would, lets it load, and returns it. */
    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller.get();
    }

    protected static <T extends Activity> T launch(Class<T> type) {
        return launch(type, null);
    }

    /** Starts the activity that this one asked for last, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("Expected " + expected.getSimpleName() + " to start, got " + next);
        }
        return launch(expected, next);
    }

    /** Signs the seed's user in through the app's own services, as SignInActivity does. */
    protected static void signIn(String email, String password) {
        final ConsumerUser user = new ConsumerUser(email, password);
        final HaloServices services = HaloServices.getInstance();
        services.getAuthenticationService().logConsumerIn(user, null);
        final ConsumerProfile[] got = new ConsumerProfile[1];
        services.getProfileService().getProfile(
                org.robolectric.RuntimeEnvironment.getApplication(),
                new ProfileService.PartialProfileServiceDelegate() {
                    @Override
                    public void gotProfile(ConsumerProfile profile, DataError error) {
                        got[0] = profile;
                    }
                });
        settleUntil("the profile", () -> got[0] != null);
        user.setProfileId(got[0].getProfileId());
        services.getAuthenticationService().logConsumerIn(user, got[0]);
    }

    protected static void signIn() {
        signIn(EMAIL, PASSWORD);
    }

    /** The message of the dialog on screen, or null. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Clicks the given button of the alert dialog on screen. */
    protected static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        settle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        settle();
    }
}
