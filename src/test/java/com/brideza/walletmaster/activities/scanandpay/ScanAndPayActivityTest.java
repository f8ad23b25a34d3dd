/*
 * Covers Scan & Pay against the test backend. goHome signs in and lets the tour reach home.
 * registerCard submits a gift card, then takes the Scan & Pay screen that home starts in response.
 * pages decodes each page's QR bitmap with ZXing, so assertions see what a scanner would read.
 * Tests check the stored payment methods through backend, the wallet service's encrypted data per
 * card id, the brightness override and its restore on pause, the pass download through the shadow
 * DownloadManager, recreation, and form validation.
 */
package com.brideza.walletmaster.activities.scanandpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.ScreenTestBase;
import com.brideza.walletmaster.activities.LandingWebPageActivity;
import com.brideza.walletmaster.activities.welcometour.WelcomeTourActivity;
import com.brideza.walletmaster.service.HaloServices;
import com.brideza.walletmaster.ui.component.CirclePageIndicator;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Scan & Pay from the home screen: get started, QR pages, adding and deleting cards, the pass. */
public class ScanAndPayActivityTest extends ScreenTestBase {

    /**
     * Set only by goHome and read by registerCard and the tests; it stays null in tests that call
     * only signIn, so those cannot use registerCard.
     */
    private LandingWebPageActivity home;

    /** Signed in, the tour fetches the settings (Scan & Pay on) and goes home. */
    private void goHome() {
        signIn();
        home = follow(launch(WelcomeTourActivity.class), LandingWebPageActivity.class);
    }

    /** Fills and submits the gift-card form of a register screen. */
    private static void submitCard(Activity register, String number, String name) {
        ((EditText) register.findViewById(R.id.card_number_edit_text)).setText(number);
        ((EditText) register.findViewById(R.id.friendly_name_edit_text)).setText(name);
        click(register, R.id.submit_button);
    }

    /** Registers a gift card; its broadcast makes home open Scan & Pay on the new list. */
    private ScanAndPayActivity registerCard(String number, String name) {
        submitCard(launch(ScanAndPayRegisterGiftCardActivity.class), number, name);
        // The new screen is taken from home, not from the register screen, because home is what
        // starts it after the broadcast; each call yields the screen home started last.
        return follow(home, ScanAndPayActivity.class);
    }

    /** "title|number|decoded QR" for each page the pager holds. */
    private static List<String> pages(Activity scan) throws Exception {
        List<String> pages = new ArrayList<>();
        ViewGroup pager = scan.findViewById(R.id.scan_and_pay_pager);
        // Only pages the pager has created are visited, and ViewPager creates pages near the
        // current one only; pageCount reads the adapter instead, so the two can differ once there
        // are more pages.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            Bitmap b = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.QRCode_imageView)).getDrawable()).getBitmap();
            int[] px = new int[b.getWidth() * b.getHeight()];
            // getPixels fills px row by row with a stride equal to the width, which is the ARGB
            // layout RGBLuminanceSource expects.
            b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
            // HybridBinarizer turns luminance into black and white before QRCodeReader decodes it;
            // decode throws when no readable code is found, which fails the test.
            String qr = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
            // Example: the page titled Lunch card for card 6001234567 yields "Lunch
            // card|6001234567|" followed by the decoded payload.
            pages.add(((TextView) page.findViewById(R.id.QRCode_card_number_title_textView)).getText() + "|"
                    + ((TextView) page.findViewById(R.id.QRCode_card_number_value_textView)).getText() + "|" + qr);
        }
        return pages;
    }

    private static int pageCount(Activity scan) {
        // Reads the page count the adapter reports, which does not depend on how many page views
        // exist.
        return ((ViewPager) scan.findViewById(R.id.scan_and_pay_pager)).getAdapter().getCount();
    }

    @Test
    public void withNoGiftCardGetStartedRegistersOneAndOpensScanAndPay() throws Exception {
        goHome();
        click(home, R.id.scan_pay_button);
        ScanAndPayGetStartedActivity start = follow(home, ScanAndPayGetStartedActivity.class);
        click(start, R.id.register_card_button);
        // The request is peeked, not consumed, so follow can still take the same started activity,
        // and its intent is kept for returning the result later.
        ShadowActivity.IntentForResult toRegister = shadowOf(start).peekNextStartedActivityForResult();
        ScanAndPayRegisterGiftCardActivity register = follow(start, ScanAndPayRegisterGiftCardActivity.class);

        // Only the gift tender is offered, so there is no tender choice and no credit card fields.
        assertEquals(View.GONE, register.findViewById(R.id.tenders_linear_layout).getVisibility());
        assertEquals(View.GONE, register.findViewById(R.id.credit_card_layout).getVisibility());
        assertEquals("Enter the number printed on the back of your gift card.",
                text(register, R.id.input_instructions_textview));
        submitCard(register, "6001234567", "Lunch card");

        // Reads what the backend stored rather than what the screen shows, so this checks the
        // request the form actually sent.
        List<JsonObject> cards = backend.paymentMethods(EMAIL);
        assertEquals(1, cards.size());
        assertEquals("6001234567", cards.get(0).get("cardNumber").getAsString());
        assertTrue(cards.get(0).getAsJsonObject("tender").get("giftCard").getAsBoolean());
        assertTrue(register.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        // Delivering RESULT_OK to the get-started screen is what the next assertion expects to
        // make it finish.
        shadowOf(start).receiveResult(toRegister.intent, Activity.RESULT_OK, null);
        assertTrue(start.isFinishing());

        // The giftCardListChanged broadcast made home fetch the cards and open Scan & Pay.
        ScanAndPayActivity scan = follow(home, ScanAndPayActivity.class);
        assertEquals(1, pageCount(scan));
        assertEquals("Lunch card", text(scan, R.id.QRCode_card_number_title_textView));
    }

    @Test
    public void withGiftCardsEachPageShowsItsQrCodeAtFullBrightness() throws Exception {
        goHome();
        registerCard("6001234567", "Lunch card");
        registerCard("6009876543", "Gift from Bob");
        // The device's own setting: automatic, at 102.
        ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 102);

        click(home, R.id.scan_pay_button);
        // Built through a controller rather than launch so the test can pause this exact instance
        // later and watch the brightness being put back.
        ActivityController<ScanAndPayActivity> controller =
                Robolectric.buildActivity(ScanAndPayActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        settle();
        ScanAndPayActivity scan = controller.get();

        long profileId = backend.profile(EMAIL).get("profileId").getAsLong();
        List<String> pages = pages(scan);
        assertEquals(2, pageCount(scan));
        // contains makes the page order irrelevant; the two expected payloads embed the backend's
        // profile id and differ only in pId and card number.
        assertTrue(pages.toString(), pages.contains("Lunch card|6001234567|%{\"id\":" + profileId + ",\"pId\":1}?;6001234567?"));
        assertTrue(pages.toString(), pages.contains("Gift from Bob|6009876543|%{\"id\":" + profileId + ",\"pId\":2}?;6009876543?"));
        // While the screen is shown it forces manual mode at 255, the top of the 0 to 255 range of
        // SCREEN_BRIGHTNESS.
        assertEquals(255, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE));

        ((ViewPager) scan.findViewById(R.id.scan_and_pay_pager)).setCurrentItem(1);
        settle();
        // currentPage is a private field of CirclePageIndicator, so reflection reads it to prove
        // the indicator followed the pager to index 1; renaming that field breaks this test.
        Field current = CirclePageIndicator.class.getDeclaredField("currentPage");
        current.setAccessible(true);
        assertEquals(1, current.getInt(scan.findViewById(R.id.indicator)));

        // Pausing must restore the values set before the screen opened, automatic mode at 102, not
        // leave manual mode at 255.
        controller.pause();
        assertEquals(102, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void addCardRegistersAnotherAndThePagesFollow() throws Exception {
        goHome();
        ScanAndPayActivity scan = registerCard("6001234567", "Lunch card");
        click(scan, R.id.add_card_textView);
        ShadowActivity.IntentForResult toRegister = shadowOf(scan).peekNextStartedActivityForResult();
        submitCard(follow(scan, ScanAndPayRegisterGiftCardActivity.class), "6009876543", "Gift from Bob");

        // Returning OK makes this screen finish, and home then starts a new one that follow picks
        // up with both cards.
        shadowOf(scan).receiveResult(toRegister.intent, Activity.RESULT_OK, null);
        assertTrue(scan.isFinishing());
        assertEquals(2, backend.paymentMethods(EMAIL).size());
        ScanAndPayActivity refreshed = follow(home, ScanAndPayActivity.class);
        assertEquals(2, pageCount(refreshed));
        assertEquals(2, pages(refreshed).size());
    }

    @Test
    public void deleteCardAsksThenDeletesTheCardOnScreen() {
        goHome();
        registerCard("6001234567", "Lunch card");
        ScanAndPayActivity scan = registerCard("6009876543", "Gift from Bob");
        ((ViewPager) scan.findViewById(R.id.scan_and_pay_pager)).setCurrentItem(1);
        settle();
        click(scan, R.id.delete_card_textView);
        assertEquals("Delete this card?", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        List<JsonObject> cards = backend.paymentMethods(EMAIL);
        assertEquals(1, cards.size());
        assertEquals("Lunch card", cards.get(0).get("friendlyName").getAsString());
        // After the delete, the wallet service has no data for id 2 and still has data for id 1,
        // matching the backend's remaining list.
        assertNull(HaloServices.getInstance().getDigitalWalletService().getEncryptedData(2L));
        assertNotNull(HaloServices.getInstance().getDigitalWalletService().getEncryptedData(1L));
        assertTrue(scan.isFinishing());
        ScanAndPayActivity refreshed = follow(home, ScanAndPayActivity.class);
        assertEquals(1, pageCount(refreshed));
        assertEquals("Lunch card", text(refreshed, R.id.QRCode_card_number_title_textView));
    }

    @Test
    public void downloadPassFetchesItWithTheUsersAuthorizationAndOpensIt() throws Exception {
        goHome();
        ScanAndPayActivity scan = registerCard("6001234567", "Lunch card");
        click(scan, R.id.download_pass_textView);

        ShadowDownloadManager downloads = shadowOf((DownloadManager) scan.getSystemService(Activity.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        // Index 0 is the only request enqueued so far, because there has been one click on the
        // download button.
        DownloadManager.Request request = downloads.getRequest(0); // the first download id
        assertEquals(backend.baseUrl() + "/consumers/paymentMethods/1/pass", shadowOf(request).getUri().toString());
        // The backend serves the pass to the request as DownloadManager sends it.
        HttpURLConnection get = (HttpURLConnection) new URL(shadowOf(request).getUri().toString()).openConnection();
        for (Pair<String, String> header : shadowOf(request).getRequestHeaders()) get.setRequestProperty(header.first, header.second);
        assertEquals(200, get.getResponseCode());
        assertEquals("application/vnd.apple.pkpass", get.getContentType());
        get.disconnect();

        // The download completes with no app for passes on the device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The broadcast carries the id of the real request so the screen's receiver can match it.
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(request).getId());
        scan.sendBroadcast(done);
        settle();
        assertEquals("No app can open passes.", ShadowToast.getTextOfLatestToast());

        // With a wallet app installed, the pass opens in it.
        ComponentName wallet = new ComponentName("com.example.wallet", "com.example.wallet.PassActivity");
        IntentFilter passes = new IntentFilter(Intent.ACTION_VIEW);
        passes.addCategory(Intent.CATEGORY_DEFAULT);
        passes.addDataType("application/vnd.apple.pkpass");
        // Registering an activity with a filter for the pass MIME type lets the same broadcast
        // resolve to a viewer this time.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(wallet);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(wallet, passes);
        scan.sendBroadcast(done);
        settle();
        Intent view = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.apple.pkpass", view.getType());
        // The view intent points at the request's destination, so the downloaded file is opened,
        // not the remote URL.
        assertEquals(shadowOf(request).getDestination(), view.getData());

        // A download removed before it completes is reported without a row: nothing opens.
        DownloadManager manager = (DownloadManager) scan.getSystemService(Activity.DOWNLOAD_SERVICE);
        click(scan, R.id.download_pass_textView);
        long removed = shadowOf(downloads.getRequest(1)).getId();
        // remove drops the request from the shadow manager, so the lookup for this id after the
        // broadcast finds nothing.
        manager.remove(removed);
        scan.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, removed));
        settle();
        // getNextStartedActivity consumes what it returns, and the view intent above was already
        // taken, so null means this broadcast started nothing.
        assertNull(shadowOf(scan).getNextStartedActivity());
    }

    @Test
    public void theQrPagesAndTheRegisterFormSurviveARotation() {
        goHome();
        registerCard("6001234567", "Lunch card");
        click(home, R.id.scan_pay_button);
        ActivityController<ScanAndPayActivity> scan =
                Robolectric.buildActivity(ScanAndPayActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        settle();
        recreate(scan);
        assertEquals("Lunch card", text(scan.get(), R.id.QRCode_card_number_title_textView));

        ActivityController<ScanAndPayRegisterGiftCardActivity> register =
                Robolectric.buildActivity(ScanAndPayRegisterGiftCardActivity.class).setup();
        recreate(register);
        // Exactly one child proves the form fragment is restored once and not added again on top
        // of the saved one.
        assertEquals(1, ((ViewGroup) register.get().findViewById(R.id.fragment_layout)).getChildCount());
    }

    @Test
    public void theGiftCardFormChecksItsFieldsAndRefusesATakenName() {
        // signIn alone is enough because the form is launched directly; home stays null in this
        // test.
        signIn();
        ScanAndPayRegisterGiftCardActivity register = launch(ScanAndPayRegisterGiftCardActivity.class);
        EditText number = register.findViewById(R.id.card_number_edit_text);
        EditText name = register.findViewById(R.id.friendly_name_edit_text);
        View submit = register.findViewById(R.id.submit_button);
        assertFalse(submit.isEnabled());
        number.setText("60012a");
        // Letters give an immediate field error; the short number 1234 below is rejected only
        // through the disabled button.
        assertEquals("Invalid card number", String.valueOf(number.getError()));
        assertFalse(submit.isEnabled());
        number.setText("1234");
        assertFalse(submit.isEnabled());
        // A good number names the card after the tender and its last four digits.
        number.setText("6001234567");
        // Example: 6001234567 ends in 4567, which gives this default name; submit is enabled only
        // while both fields are filled.
        assertEquals("My GIFT CARD - 4567", name.getText().toString());
        assertTrue(submit.isEnabled());
        name.setText("");
        assertFalse(submit.isEnabled());

        submitCard(register, "6001234567", "Lunch card");
        ScanAndPayRegisterGiftCardActivity again = launch(ScanAndPayRegisterGiftCardActivity.class);
        // The name differs from the first card's only in letter case and is still refused, and the
        // backend keeps a single card.
        submitCard(again, "6009876543", "lunch card");
        assertEquals("You already have a card with this name.", dialogMessage());
        assertFalse(again.isFinishing());
        assertEquals(1, backend.paymentMethods(EMAIL).size());
    }

    @Test
    public void deleteKeepsTheCardWhenDeclinedOrWhenTheServerFails() throws Exception {
        goHome();
        ScanAndPayActivity scan = registerCard("6001234567", "Lunch card");
        click(scan, R.id.delete_card_textView);
        // Declining must send nothing: the backend still holds the card and the screen stays open.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, backend.paymentMethods(EMAIL).size());
        assertFalse(scan.isFinishing());

        // Deleted meanwhile from elsewhere: the server answers 404 and the screen stays.
        HttpURLConnection delete = (HttpURLConnection) new URL(backend.baseUrl() + "/profiles/paymentMethods/1").openConnection();
        delete.setRequestMethod("DELETE");
        delete.setRequestProperty("Authorization", "Basic " + android.util.Base64.encodeToString(
                (EMAIL + ":" + PASSWORD).getBytes("UTF-8"), android.util.Base64.NO_WRAP));
        assertEquals(200, delete.getResponseCode());
        click(scan, R.id.delete_card_textView);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // After the failed delete the screen stays open, the local data for id 1 is kept, and the
        // error does not log the user out.
        assertFalse(scan.isFinishing());
        assertNotNull(HaloServices.getInstance().getDigitalWalletService().getEncryptedData(1L));
        assertTrue(HaloServices.getInstance().getAuthenticationService().isLoggedIn());
    }
}
