/*
 * Tests the saved-cards screen reached through My account → Edit cards, with cards created through
 * the app's payment method service and the backend's stored list as the server's record. Rows are
 * checked for name, masked number, brand logo and favourite star. A long press opens a menu whose
 * first item toggles the favourite and whose second deletes after a confirmation. When the card is
 * already gone from the server, both actions must show failure alerts and leave the list as it
 * was. saveCard can also keep the card's encrypted data on the device, so a delete can be seen
 * clearing it.
 */
package com.brideza.walletmaster.activities.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.ScreenTestBase;
import com.brideza.walletmaster.activities.welcometour.WelcomeTourActivity;
import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.domain.PaymentMethod;
import com.brideza.walletmaster.domain.PaymentMethodData;
import com.brideza.walletmaster.domain.Tender;
import com.brideza.walletmaster.service.HaloServices;
import com.brideza.walletmaster.service.PaymentMethodService;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Saved cards: My account → Edit cards lists them; tap and hold to favourite or delete. */
public class PaymentMethodsActivityTest extends ScreenTestBase {

    @Test
    public void editCardsListsTheSavedCards() {
        launch(WelcomeTourActivity.class); // the cold launch stores the settings' app theme
        signIn();
        // Per the row assertions below, tender 1 gives the Visa logo and tender 4 the gift logo;
        // Coffee money is saved as the favourite.
        saveCard(1, "4111111111111111", "Work Visa", false, true);
        saveCard(4, "6001234567", "Coffee money", true, true);
        PaymentMethodsActivity cards = openCards();
        ListView list = cards.findViewById(R.id.items_listView);
        FloatingActionButton fab = cards.findViewById(R.id.addCardFab);
        // The add button's tint and icon come from the app theme stored by the cold launch above.
        assertEquals(Color.parseColor("#FFF25E2B"), fab.getBackgroundTintList().getDefaultColor());
        assertEquals(R.drawable.ic_add_black_24dp, shadowOf(fab.getDrawable()).getCreatedFromResId());

        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(3, list.getCount()); // the hint header and two cards
        assertEquals("Tap and hold a card for options", ((TextView) list.getChildAt(0)).getText().toString());
        // The Visa number is shown masked to its last four digits, while the gift number is shown
        // in full.
        assertRow(list.getChildAt(1), "Work Visa", "xxxx xxxx xxxx 1111", R.drawable.payment_system_visa, false);
        assertRow(list.getChildAt(2), "Coffee money", "6001234567", R.drawable.payment_system_gift, true);
        // The empty-state text sits beside the list in its parent and stays hidden while cards
        // exist.
        assertEquals(View.GONE, ((View) list.getParent()).findViewById(R.id.textview_no_items).getVisibility());
    }

    @Test
    public void tapAndHoldMakesFavouriteRemovesAndDeletes() {
        signIn();
        saveCard(1, "4111111111111111", "Work Visa", false, true);
        // The gift card's id is kept to check later that deleting it also clears its encrypted
        // data from the device.
        Long giftId = saveCard(4, "6001234567", "Coffee money", true, true);
        PaymentMethodsActivity cards = openCards();
        ListView list = cards.findViewById(R.id.items_listView);

        // Row 1 is the first card, since row 0 is the hint header.
        AlertDialog menu = holdRow(list, 1);
        assertEquals("Make favorite", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        settle();
        assertEquals("Work Visa is now your favorite.", ShadowToast.getTextOfLatestToast());
        // Coffee money was saved as favourite, so making Work Visa the favourite must clear the
        // flag on the other card, leaving one favourite on the server.
        assertTrue(server(0).get("favorite").getAsBoolean());
        assertFalse(server(1).get("favorite").getAsBoolean());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.favorite_star).getVisibility());
        // A card that is not the favourite hides its star with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.favorite_star).getVisibility());

        // The menu's first item now reads Remove because the card is the favourite.
        menu = holdRow(list, 1);
        assertEquals("Remove from favorites", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        settle();
        assertEquals("Work Visa was removed from favorites.", ShadowToast.getTextOfLatestToast());
        assertFalse(server(0).get("favorite").getAsBoolean());

        // Item 1 of the menu deletes, after a confirmation dialog.
        shadowOf(holdRow(list, 2)).clickOnItem(1);
        settle();
        assertEquals("Are you sure you want to delete Coffee money?", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Payment method deleted.", ShadowToast.getTextOfLatestToast());
        // One card is left on the server after the delete.
        assertEquals(1, backend.paymentMethods(EMAIL).size());
        // The device copy of the gift card's encrypted data goes with the server record.
        assertNull(HaloServices.getInstance().getDigitalWalletService().getEncryptedData(giftId));
        // Two rows remain: the header and Work Visa.
        assertEquals(2, list.getCount());

        shadowOf(holdRow(list, 1)).clickOnItem(1);
        settle();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Deleting the last card hides the list and shows the empty-state text.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, cards.findViewById(R.id.textview_no_items).getVisibility());
    }

    @Test
    public void aCardGoneFromTheServerShowsTheFailureAlerts() {
        signIn();
        Long id = saveCard(1, "4111111111111111", "Work Visa", false, true);
        ListView list = openCards().findViewById(R.id.items_listView);
        // Removed meanwhile, as from another device.
        PaymentMethod gone = new PaymentMethod();
        // Deleting by id through the service, with a delegate that overrides nothing, removes the
        // card on the server while the open list keeps showing it.
        gone.setId(id);
        HaloServices.getInstance().getPaymentMethodService().deletePaymentMethod(RuntimeEnvironment.getApplication(), gone,
                new PaymentMethodService.PartialPaymentMethodServiceDelegate() { });
        settle();

        shadowOf(holdRow(list, 1)).clickOnItem(0);
        settle();
        // The favourite toggle fails because the server no longer has the card.
        assertEquals("Could not update payment method.", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        shadowOf(holdRow(list, 1)).clickOnItem(1);
        settle();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The delete fails for the same reason, after its confirmation.
        assertEquals("Could not delete payment method.", dialogMessage());
        // The list still holds the header and the stale row.
        assertEquals(2, list.getCount());
    }

    @Test
    public void aRotatedListIsOneListAndAnAddRefreshesIt() {
        signIn();
        ActivityController<PaymentMethodsActivity> controller = Robolectric.buildActivity(PaymentMethodsActivity.class).setup();
        settle();
        // After recreate, exactly one fragment must be attached, so the recreated screen does not
        // add a second list.
        PaymentMethodsActivity cards = recreate(controller);
        assertEquals(1, cards.getSupportFragmentManager().getFragments().size());

        click(cards, R.id.addCardFab);
        saveCard(1, "4111111111111111", "Work Visa", false, true);
        // The card is saved directly, then RESULT_OK is handed back for the add screen the button
        // started; the list must reload to show it below the header.
        shadowOf(cards).receiveResult(shadowOf(cards).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        settle();
        assertEquals(2, ((ListView) cards.findViewById(R.id.items_listView)).getCount());
    }

    /** My account → Edit cards. */
    static PaymentMethodsActivity openCards() {
        UserProfileActivity profile = launch(UserProfileActivity.class);
        // Finds the TextView reading Edit cards and clicks the view that holds it.
        parentOfText(profile.getWindow().getDecorView(), "Edit cards").performClick();
        settle();
        return follow(profile, PaymentMethodsActivity.class);
    }

    /**
     * Saves a card through the app's payment method service, keeping its encrypted data on the
     * device as the add screen does when asked; returns its id.
     */
    static Long saveCard(long tenderId, String number, String name, boolean favorite, boolean onDevice) {
        Tender tender = new Tender();
        tender.setId(tenderId);
        PaymentMethod card = new PaymentMethod();
        card.setTender(tender);
        card.setCardNumber(number);
        card.setFriendlyName(name);
        card.setFavorite(favorite);
        card.setNameOnCard("Jane Doe");
        card.setExpirationDate("1230");
        card.setSecurityCode("123");
        // A one-element array lets the anonymous delegate hand the result back to this method.
        final PaymentMethodData[] got = new PaymentMethodData[1];
        HaloServices.getInstance().getPaymentMethodService().addPaymentMethod(RuntimeEnvironment.getApplication(), card,
                new PaymentMethodService.PartialPaymentMethodServiceDelegate() {
                    @Override
                    public void addedPaymentMethod(PaymentMethodData data, DataError error) {
                        got[0] = data;
                    }
                });
        // Waits until the delegate has been given non-null data.
        settleUntil("the saved card", () -> got[0] != null);
        // The encrypted data is kept on the device under the new id only when onDevice is set.
        if (onDevice) HaloServices.getInstance().getDigitalWalletService().setEncryptedData(got[0].getBase64Data(), got[0].getId());
        return got[0].getId();
    }

    private JsonObject server(int index) {
        // Indexes follow the backend's list, which the favourite test reads as the order the cards
        // were saved.
        List<JsonObject> cards = backend.paymentMethods(EMAIL);
        return cards.get(index);
    }

    /**
     * Long-presses the row, settles, and returns the latest dialog, which is the options menu.
     */
    private static AlertDialog holdRow(ListView list, int position) {
        list.getChildAt(position).performLongClick();
        settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void assertRow(View row, String name, String number, int logo, boolean star) {
        assertEquals(name, ((TextView) row.findViewById(R.id.friendly_name_text_view)).getText().toString());
        assertEquals(number, ((TextView) row.findViewById(R.id.card_number_text_view)).getText().toString());
        ImageView image = row.findViewById(R.id.payment_system_logo);
        // The logo is checked by the resource id its drawable was created from.
        assertEquals(logo, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(star ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.favorite_star).getVisibility());
    }

    /**
     * Depth-first search from v: returns the parent of the first TextView whose text equals text,
     * or null when no view in the tree matches.
     */
    private static View parentOfText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (View) v.getParent();
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = parentOfText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
