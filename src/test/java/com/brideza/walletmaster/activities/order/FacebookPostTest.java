/*
 * Tests the receipt's Facebook posting, with the app's services running against the backend
 * replacement. Each test signs in, saves a card kept on the device, and orders one breakfast
 * sandwich through the checkout screen to reach a NativeOrderDetailsActivity. A post is observed
 * in several places: the receipt's views (posted label shown, button gone), the backend's
 * isPostedToFb flag, the GraphRequest log, and the token, counters and flags in the preferences
 * service. The auto-share prompt depends on how many manual posts are counted in preferences, so
 * the steps within each test must run in order.
 */
package com.brideza.walletmaster.activities.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.ScreenTestBase;
import com.brideza.walletmaster.activities.profile.PurchaseHistoryActivity;
import com.brideza.walletmaster.activities.profile.UserProfileActivity;
import com.brideza.walletmaster.activities.welcometour.WelcomeTourActivity;
import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.dao.SocialNetworkDao;
import com.brideza.walletmaster.domain.MenuCategory;
import com.brideza.walletmaster.domain.MenuLineItem;
import com.brideza.walletmaster.domain.OrderDetails;
import com.brideza.walletmaster.domain.PaymentMethod;
import com.brideza.walletmaster.domain.PaymentMethodData;
import com.brideza.walletmaster.domain.Store;
import com.brideza.walletmaster.domain.Tender;
import com.brideza.walletmaster.service.HaloServices;
import com.brideza.walletmaster.service.MenuService;
import com.brideza.walletmaster.service.PaymentMethodService;
import com.brideza.walletmaster.service.PreferencesService;
import com.brideza.walletmaster.service.SocialNetworkService;
import com.brideza.walletmaster.service.StoreService;
import com.brideza.walletmaster.utils.ConsumerSession;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Posting an order to Facebook from its receipt, the auto-share prompts and the auto-post. */
public class FacebookPostTest extends ScreenTestBase {

    private static Context app() { return RuntimeEnvironment.getApplication(); }

    private static PreferencesService prefs() { return HaloServices.getInstance().getPreferencesService(); }

    /** Signs in and saves a card kept on this device, as the add-card screen does. */
    private static void signInWithCard(String expiry) {
        // Storing the encrypted data on the device lets Pay Now go straight through, without the
        // card-confirmation screen.
        signIn();
        PaymentMethod card = new PaymentMethod();
        card.setFriendlyName("Visa");
        card.setCardNumber("4111111111111111");
        card.setTender(new Tender());
        // Tender id 1, as the add-card screen would set it.
        card.getTender().setId(1L);
        card.setNameOnCard("Jane Doe");
        card.setExpirationDate(expiry);
        card.setSecurityCode("123");
        PaymentMethodData[] got = new PaymentMethodData[1];
        HaloServices.getInstance().getPaymentMethodService().addPaymentMethod(app(), card, new PaymentMethodService.PartialPaymentMethodServiceDelegate() {
            @Override
            public void addedPaymentMethod(PaymentMethodData data, DataError error) { got[0] = data; }
        });
        settleUntil("the card", () -> got[0] != null);
        HaloServices.getInstance().getDigitalWalletService().setEncryptedData(got[0].getBase64Data(), got[0].getId());
    }

    /** Orders a breakfast sandwich at the Downtown store through the checkout screen; returns the receipt. */
    private static NativeOrderDetailsActivity order() {
        Object[] got = new Object[2];
        HaloServices.getInstance().getStoreService().findStores(app(), null, null, new StoreService.PartialStoreServiceDelegate() {
            @Override
            public void didFindStores(List<Store> stores, String filter, DataError error) { got[0] = stores; }
        });
        settleUntil("the stores", () -> got[0] != null);
        // The first store found is used.
        Store store = ((List<Store>) got[0]).get(0);
        ConsumerSession.getInstance().startOrderForStore(store);
        HaloServices.getInstance().getMenuService().findTopLevelMenuCategories(app(), store, new MenuService.PartialMenuServiceDelegate() {
            @Override
            public void didFindTopLevelMenuCategories(List<MenuCategory> categories, DataError error) { got[1] = categories; }
        });
        settleUntil("the menu", () -> got[1] != null);
        // Only top-level categories are searched. Each line item with product 201 gets one added.
        for (MenuCategory c : (List<MenuCategory>) got[1])
            for (MenuLineItem i : c.getMenuLineItems())
                if (i.getProduct().getProductId() == 201)
                    HaloServices.getInstance().getOrderService().incrementQuantity(i, ConsumerSession.getInstance().getOrder());
        ConfirmOrderActivity checkout = launch(ConfirmOrderActivity.class, new Intent(app(), ConfirmOrderActivity.class));
        click(checkout, R.id.pay_now_button);
        // Pay Now completes asynchronously, so this waits until the checkout has started its next
        // screen before following it.
        settleUntil("the receipt", () -> shadowOf(checkout).peekNextStartedActivity() != null);
        return follow(checkout, NativeOrderDetailsActivity.class);
    }

    private JsonObject lastOrder() {
        List<JsonObject> orders = backend.orders(EMAIL);
        // The backend lists orders oldest first, so the last one is the order just placed.
        return orders.get(orders.size() - 1);
    }

    private static boolean posted(NativeOrderDetailsActivity details) {
        // The receipt counts as posted only when the posted label is showing and the button is
        // gone.
        return details.findViewById(R.id.facebook_already_posted_textView).getVisibility() == View.VISIBLE
                && details.findViewById(R.id.post_to_facebook_button).getVisibility() == View.GONE;
    }

    /** Taps Post to Facebook; returns the prompt it leaves on screen, or null. */
    private static AlertDialog post(NativeOrderDetailsActivity details) {
        // Clears earlier dialogs so that only a prompt raised by this post is found.
        ShadowDialog.reset();
        click(details, R.id.post_to_facebook_button);
        settleUntil("the post", () -> posted(details));
        // Returns null when the post raised no dialog, which is how tests check that no prompt
        // appeared.
        return dialogMessage() == null ? null : (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static boolean offersNeverAsk(AlertDialog prompt) {
        // Never Ask Again is the negative button, and it is visible only on prompts after the
        // first.
        return prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE;
    }

    @Test
    public void postToFacebookLogsInPostsTheItemsAndMarksTheOrder_thenAutoShareOffersAndPostsTheNext() {
        launch(WelcomeTourActivity.class); // the app's start fetches the settings: logo and web page
        signInWithCard("1230");
        NativeOrderDetailsActivity receipt = order();
        assertFalse(posted(receipt));
        assertNull(prefs().getFbAccessToken());

        // Clears the log so that the first GraphRequest entry belongs to this post.
        ShadowLog.clear();
        assertFalse(offersNeverAsk(post(receipt)));
        assertTrue(lastOrder().get("isPostedToFb").getAsBoolean());
        assertEquals("Share your orders on Facebook automatically?", dialogMessage());
        // The logged request shows the feed post's message, link and picture fields.
        String graph = ShadowLog.getLogsForTag("GraphRequest").get(0).msg;
        String base = backend.baseUrl();
        assertTrue(graph, graph.startsWith("POST me/feed "));
        assertTrue(graph, graph.contains("message=I just ordered:\nBreakfast Sandwich\n\n...from WalletMaster at WalletMaster Downtown"));
        assertTrue(graph, graph.contains("link=" + base + "/mobile/download?bundle=com.brideza.walletmaster"));
        assertTrue(graph, graph.contains("picture=" + base + "/images/logo.png"));
        assertTrue(graph, graph.contains("\"link\":\"" + base + "/mobile/landing\""));
        // The login yields the stub's user id, and the token is saved in preferences.
        assertEquals(com.facebook.login.LoginManager.USER_ID, prefs().getFbAccessToken().getUserId());

        // Yes turns auto-share on, first locally and then in the profile on the server.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        settleUntil("the profile update", () -> prefs().getProfile().isFbAllowAutoShare());
        assertTrue(backend.profile(EMAIL).get("fbAllowAutoShare").getAsBoolean());

        // With auto-share on, the next receipt posts by itself and asks nothing.
        ShadowDialog.reset();
        // Auto-share is on now, so this receipt should post without a tap.
        NativeOrderDetailsActivity next = order();
        settleUntil("the auto-post", () -> posted(next));
        assertTrue(lastOrder().get("isPostedToFb").getAsBoolean());
        assertNull(dialogMessage());
    }

    @Test
    public void everyFourthManualPostOffersAutoShare_andNeverAskAgainStopsIt() {
        signInWithCard("1230");
        assertFalse(offersNeverAsk(post(order()))); // the first order's prompt
        // The neutral button declines without turning prompts off.
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(backend.profile(EMAIL).get("fbAllowAutoShare").getAsBoolean());
        // With auto-share off, a new receipt stays unposted until tapped.
        assertFalse(posted(order())); // auto-share is off: no post by itself

        // The second and third manual posts raise no prompt.
        assertNull(post(order()));
        assertNull(post(order()));
        // The fourth manual post prompts again, this time offering Never Ask Again.
        assertTrue(offersNeverAsk(post(order())));
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs().isFbNeverAsk());
        assertNull(post(order()));
        // Never Ask Again resets the count, and later posts leave it at 0.
        assertEquals(0, prefs().getFbManualPostCount()); // no longer counted
    }

    @Test
    public void postingTheOrderToAnotherNetworkDoesNotMarkItPostedToFacebook() {
        signInWithCard("1230");
        order();
        OrderDetails details = new OrderDetails();
        details.setOrderId(lastOrder().get("orderId").getAsLong());
        boolean[] done = new boolean[1];
        // Posting the order to Twitter goes through the same service.
        HaloServices.getInstance().getSocialNetworkService().post(app(), details, SocialNetworkDao.SocialNetwork.TWITTER,
                new SocialNetworkService.PartialSocialNetworkServiceDelegate() {
                    @Override
                    public void didPost(DataError error) { done[0] = true; }
                });
        settleUntil("the post", () -> done[0]);
        // Only a Facebook post sets the order's Facebook flag.
        assertFalse(lastOrder().get("isPostedToFb").getAsBoolean());
    }

    @Test
    public void theFirstReceiptIsNotPostedByItself_andAPostedOrderShowsSoInTheHistory() {
        signInWithCard("1230");
        // Turns on the auto-share switch, the third row of the social-networks section, and waits
        // for the profile to be saved.
        UserProfileActivity account = launch(UserProfileActivity.class);
        ((Switch) ((ViewGroup) account.findViewById(R.id.section_social_networks)).getChildAt(2).findViewById(R.id.switch_toggle)).setChecked(true);
        settleUntil("the profile update", () -> prefs().getProfile().isFbAllowAutoShare());

        NativeOrderDetailsActivity receipt = order();
        // Even with auto-share on, the first receipt is not posted by itself.
        assertFalse(posted(receipt));
        assertFalse(lastOrder().get("isPostedToFb").getAsBoolean());
        // The first post still asks, whatever the setting; with auto-share on it counts nothing.
        assertFalse(offersNeverAsk(post(receipt)));
        // Posts made while auto-share is on are not counted.
        assertEquals(0, prefs().getFbManualPostCount());

        PurchaseHistoryActivity history = launch(PurchaseHistoryActivity.class);
        ListView list = history.findViewById(R.id.items_listView);
        // Opening the history's second row leads to a receipt already marked as posted.
        list.getAdapter().getView(1, null, list).performClick();
        assertTrue(posted(follow(history, NativeOrderDetailsActivity.class)));
    }

    @Test
    public void theLoginResultComesBackToAReceiptReCreatedWhileTheLoginWasOpen() {
        signInWithCard("1230");
        // A separate controller is built from the receipt's intent so the test can recreate that
        // activity.
        ActivityController<NativeOrderDetailsActivity> receipt =
                Robolectric.buildActivity(NativeOrderDetailsActivity.class, order().getIntent()).setup();
        settle();
        // Recreation stands for the receipt being rebuilt while the login screen was open.
        recreate(receipt);
        // The web login answers with Facebook's login request code.
        shadowOf(receipt.get()).callOnActivityResult(64206, Activity.RESULT_OK, new Intent());
        settle();
        // The result reaches the rebuilt receipt without closing it.
        assertFalse(receipt.get().isFinishing());
    }
}
