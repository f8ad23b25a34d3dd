/*
 * Drives the order details screen through the purchase history against the test backend. Every
 * test signs in, places orders with the shared history helpers, opens a row, and checks the
 * screen's views, dialogs and the session cart. The history lists the newest order first: with a
 * completed order placed before a declined one, row 1 is the completed order and row 0 the
 * declined one. One test edits the backend's stored receipt JSON before opening the screen, and
 * another stops the backend and must restart it. The private helpers flatten nested views and line
 * items into strings, so a whole receipt compares in one assertion.
 */
package com.brideza.walletmaster.activities.order;

import static com.brideza.walletmaster.activities.profile.PurchaseHistoryActivityTest.addCard;
import static com.brideza.walletmaster.activities.profile.PurchaseHistoryActivityTest.line;
import static com.brideza.walletmaster.activities.profile.PurchaseHistoryActivityTest.openHistory;
import static com.brideza.walletmaster.activities.profile.PurchaseHistoryActivityTest.openRow;
import static com.brideza.walletmaster.activities.profile.PurchaseHistoryActivityTest.placeOrder;
import static com.brideza.walletmaster.activities.profile.PurchaseHistoryActivityTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.ScreenTestBase;
import com.brideza.walletmaster.activities.profile.PurchaseHistoryActivityTest.Card;
import com.brideza.walletmaster.domain.Order;
import com.brideza.walletmaster.domain.OrderLineItem;
import com.brideza.walletmaster.utils.ConsumerSession;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

/** An order opened from the purchase history: its receipt, and favourite / order again / e-mail receipt. */
public class NativeOrderDetailsHistoryTest extends ScreenTestBase {

    /**
     * Places a completed order with a 2.00 tip and a declined one on a card expiring 0120. The
     * receipt adds up as 8.50 + 3.25 = 13.75 subtotal, plus 0.69 GST and the 2.00 tip, giving the
     * 16.44 total.
     */
    @Test
    public void anOrderShowsItsReceiptAndADeclinedOneItsReferenceAndReason() {
        signIn();
        OrderLineItem croissant = line(202, 1);
        croissant.setRemark("Warm it up");
        placeOrder(store(1), addCard("Visa", "4111111111111111", "1230"), "2.00",
                line(301, 2, line(312, 1), line(322, 1, line(331, 1))), croissant);
        placeOrder(store(2), addCard("Old", "5555555555554444", "0120"), "0", line(401, 1));
        // The completed order was paid in two parts, the second $1.00.
        JsonArray paid = backend.orders(EMAIL).get(0).getAsJsonObject("orderReceipt").getAsJsonArray("paymentTransactionConfirmations");
        // deepCopy makes the second confirmation a separate object. Adding the first object itself
        // would put it in the array twice, and both amount edits would land on it. The amounts
        // 15.44 and 1.00 sum to the asserted 16.44 total.
        JsonObject second = paid.get(0).getAsJsonObject().deepCopy();
        paid.get(0).getAsJsonObject().addProperty("amount", new BigDecimal("15.44"));
        second.addProperty("amount", BigDecimal.ONE);
        paid.add(second);

        NativeOrderDetailsActivity details = openRow(openHistory(), 1);
        assertEquals("1001", text(details, R.id.confirmation_number_value));
        assertEquals("From WalletMaster Downtown", text(details, R.id.store_location_name));
        // The Latte row carries its nested modifiers after it, each with its own price (Medium,
        // then Syrup with its Vanilla), and the croissant's remark follows its name.
        assertEquals("$8.50 2 x Latte $1.00 Medium $1.00 Syrup $0.00 Vanilla | $3.25 Butter Croissant Warm it up",
                texts(details.findViewById(R.id.linearLayout_history_items)));
        assertEquals("$13.75", text(details, R.id.subtotal_value));
        assertEquals("$0.69 GST", texts(details.findViewById(R.id.linearLayout_history_charges)));
        assertEquals("$2.00", text(details, R.id.tips_value));
        assertEquals("$16.44", text(details, R.id.total_value));
        assertEquals("Visa ending in 1111", text(details, R.id.payment_method_header));
        assertEquals(View.GONE, details.findViewById(R.id.failed_order_layout).getVisibility());

        // Row 0 is the declined order: the failure layout shows, the favourite button and payment
        // header hide, and the order-again button reads as a retry.
        details = openRow(openHistory(), 0);
        assertEquals("Payment Failed", text(details, R.id.textView_nav_title));
        assertEquals(View.VISIBLE, details.findViewById(R.id.failed_order_layout).getVisibility());
        assertEquals("TX00001002", text(details, R.id.reference_number_value));
        assertEquals("The card has expired.", text(details, R.id.failure_reason_value));
        assertEquals("$13.39", text(details, R.id.total_value));
        assertEquals("Try again", text(details, R.id.order_again_button));
        assertEquals(View.GONE, details.findViewById(R.id.favorite_button).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.payment_method_header).getVisibility());
    }

    /**
     * With no cart in the session, order again copies the lines into a new cart without asking,
     * opens checkout and closes the details screen. Only the Medium modifier was ordered, so only
     * it is copied.
     */
    @Test
    public void orderAgainCopiesTheLinesAndOpensCheckout() {
        signIn();
        placeOrder(store(1), addCard("Visa", "4111111111111111", "1230"), "0", line(301, 2, line(312, 1)), line(202, 1));
        NativeOrderDetailsActivity details = openRow(openHistory(), 0);

        click(details, R.id.order_again_button);
        assertNull(dialogMessage());
        follow(details, ConfirmOrderActivity.class);
        assertTrue(details.isFinishing());
        Order cart = ConsumerSession.getInstance().getOrder();
        assertEquals(1L, (long) cart.getStore().getStoreId());
        assertEquals("[Latte x 2 [Medium x 1], Butter Croissant x 1]", lines(cart.getOrderLineItems()));
    }

    /**
     * The session cart is started for store 2 with one line, so order again has to ask. Each
     * button is tried in turn on the same screen. No keeps the cart and starts nothing; View cart
     * opens checkout on the untouched cart and leaves the details open; Yes swaps in store 1 with
     * this order's line and finishes the screen.
     */
    @Test
    public void orderAgainOverAFullCartAsksReplaceNoOrViewCart() {
        signIn();
        placeOrder(store(1), addCard("Visa", "4111111111111111", "1230"), "0", line(202, 1));
        NativeOrderDetailsActivity details = openRow(openHistory(), 0);
        Order cart = ConsumerSession.getInstance().startOrderForStore(store(2));
        cart.getOrderLineItems().add(line(302, 3));

        click(details, R.id.order_again_button);
        assertEquals("Your cart has items. Replace them with this order?", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL); // No
        assertNull(shadowOf(details).getNextStartedActivity());
        assertEquals(1, cart.getOrderLineItems().size());

        click(details, R.id.order_again_button);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE); // View cart
        assertEquals(ConfirmOrderActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        assertEquals(cart, ConsumerSession.getInstance().getOrder());
        assertFalse(details.isFinishing());

        click(details, R.id.order_again_button);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE); // Yes, replace
        follow(details, ConfirmOrderActivity.class);
        assertEquals(1L, (long) ConsumerSession.getInstance().getOrder().getStore().getStoreId());
        assertEquals("[Butter Croissant x 1]", lines(ConsumerSession.getInstance().getOrder().getOrderLineItems()));
        assertTrue(details.isFinishing());
    }

    @Test
    public void eMailReceiptOfADeclinedOrderIsSent() {
        signIn();
        placeOrder(store(2), addCard("Old", "5555555555554444", "0120"), "0", line(401, 1));
        NativeOrderDetailsActivity details = openRow(openHistory(), 0);

        click(details, R.id.email_receipt_button); // the server answers 204 No Content
        assertEquals("Receipt sent to your email.", dialogMessage());
        List<JsonObject> emails = backend.emails();
        assertEquals(2, emails.size()); // the first one at the decline
        assertEquals("receipt", emails.get(1).get("kind").getAsString());
        assertEquals(EMAIL, emails.get(1).get("to").getAsString());
        assertEquals(1001, emails.get(1).get("orderId").getAsLong());
    }

    /**
     * The completed order in row 1 hides the e-mail button, so only the declined one can send.
     * Stopping the backend makes the send fail. The finally block starts it again on the same port
     * and reassigns the field even when the assertion throws.
     */
    @Test
    public void onlyADeclinedOrderOffersTheReceiptAndAFailedSendSaysSo() {
        signIn();
        placeOrder(store(1), addCard("Visa", "4111111111111111", "1230"), "0", line(402, 1));
        placeOrder(store(2), addCard("Old", "5555555555554444", "0120"), "0", line(401, 1));
        assertEquals(View.GONE, openRow(openHistory(), 1).findViewById(R.id.email_receipt_button).getVisibility());

        NativeOrderDetailsActivity details = openRow(openHistory(), 0);
        backend.stop();
        try {
            click(details, R.id.email_receipt_button);
            assertEquals("Receipt could not be sent.", dialogMessage());
        } finally {
            backend = Backend.start(Backend.PORT);
        }
    }

    /** The texts under a view (price before name, as laid out), rows separated by " | ". */
    private static String texts(View view) {
        // The view must be a ViewGroup, and each direct child becomes one row. For a row holding
        // "$3.25", "Butter Croissant" and "Warm it up", joined returns each text with a trailing
        // space. The regex then collapses line breaks and repeated spaces, and trim drops the last
        // space.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) rows.add(joined(((ViewGroup) view).getChildAt(i)).replaceAll("\\s+", " ").trim());
        return String.join(" | ", rows);
    }

    /**
     * Walks the tree depth first in child order and appends each TextView's text plus a space. A
     * TextView ends the descent, and a view that is neither a TextView nor a group adds nothing.
     * Buttons are TextViews too, so their labels count.
     */
    private static String joined(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder b = new StringBuilder();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) b.append(joined(((ViewGroup) view).getChildAt(i)));
        return b.toString();
    }

    /**
     * Renders each item as "name x quantity", followed by its modifiers as a nested bracketed
     * list, recursively. List.toString supplies the brackets and the ", " separators, so a Latte x
     * 2 with Medium becomes "Latte x 2 [Medium x 1]".
     */
    private static String lines(List<OrderLineItem> lines) {
        List<String> l = new ArrayList<>();
        for (OrderLineItem o : lines)
            l.add(o.getProductName() + " x " + o.getQuantity() + (o.getModifiers().isEmpty() ? "" : " " + lines(o.getModifiers())));
        return l.toString();
    }
}
