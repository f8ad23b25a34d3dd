/*
 * Builds purchase history rows for a PurchaseHistoryFragment, inflating a fresh row on every
 * getView call. Each row shows or hides a favorite star. It fills the order number, store, date
 * and total only when the order's status equals the completed or the payment-failed resource
 * string; any other status leaves the layout's own texts. Tapping a row hands its OrderDetails
 * back to the fragment through onOrderClick.
 */
package com.brideza.walletmaster.ui.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.activities.profile.PurchaseHistoryFragment;
import com.brideza.walletmaster.domain.OrderDetails;
import com.brideza.walletmaster.domain.PaymentTransactionConfirmation;
import com.brideza.walletmaster.utils.Fonts;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;

public class OrderDetailsArrayAdapter extends ArrayAdapter<OrderDetails> {

	private final String TAG = this.getClass().getName();
	/**
	 * This is the same list the superclass was given, and getView reads it directly by position.
	 */
	List<OrderDetails> items;
	Activity activity;
	PurchaseHistoryFragment fragment;

	public OrderDetailsArrayAdapter(Activity activity, PurchaseHistoryFragment fragment, int textViewResourceId, List<OrderDetails> objects) {
		super(activity, textViewResourceId, objects);
		this.items = objects;
		this.activity = activity;
		this.fragment = fragment;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		OrderDetails orderDetails = items.get(position);
		Typeface typeface_normal = Fonts.getTypeface(Fonts.Weight.NORMAL, false);
		LayoutInflater layoutInflater = activity.getLayoutInflater();
		View row = layoutInflater.inflate(R.layout.purchase_history_row, null);
		
		// Always two decimals, so 12.5 is shown as 12.50.
		NumberFormat numberFormat = new DecimalFormat("0.00");
		
		ImageView favorite_star = (ImageView) row.findViewById(R.id.favorite_star);
		if (orderDetails.isFavorite()){
			favorite_star.setVisibility(View.VISIBLE);
		}else{
			favorite_star.setVisibility(View.GONE);
		}
		
		// set row inner details
		try {
			TextView tabId = (TextView) row.findViewById(R.id.tabId);
			tabId.setTypeface(typeface_normal);
			TextView purchased_from = (TextView) row.findViewById(R.id.purchased_from);
			purchased_from.setTypeface(typeface_normal);
			ImageView order_status_img = (ImageView) row.findViewById(R.id.order_status_img);
			TextView purchase_date_time = (TextView) row.findViewById(R.id.purchase_date_time);
			purchase_date_time.setTypeface(typeface_normal);
			TextView purchase_total = (TextView) row.findViewById(R.id.purchase_total);
			purchase_total.setTypeface(typeface_normal);

			// Status is compared with localized resource strings, so the value stored on the order
			// must match that exact text for either branch to run.
			if ((orderDetails.getStatus() != null) && (orderDetails.getStatus().equals(activity.getString(R.string.order_status_completed)))) {
				tabId.setText("Order #" + orderDetails.getOrderReceipt().getTabId());
				purchased_from.setText("Purchased from " + orderDetails.getStore().getStoreName());

				// display formatted date and time and receipt amount
				// A split payment has one confirmation per part, so the total adds them all up.
				float total = 0;
				// Each confirmation adds its amount and rewrites both texts. The date shown is
				// therefore that of the last confirmation, and the total is the running sum;
				// amounts 10.00 and 5.25 end at Total: $15.25. With no confirmations, both views
				// keep their layout text.
				for (PaymentTransactionConfirmation paymentTransactionConfirmation : orderDetails.getOrderReceipt().getPaymentTransactionConfirmations()) {
					purchase_date_time.setText("on " + new Date(paymentTransactionConfirmation.getTransactionTimeGmt().longValue()).toLocaleString());
					total += paymentTransactionConfirmation.getAmount();
					purchase_total.setText("Total: $" + numberFormat.format(total));
				}
			} else if ((orderDetails.getStatus() != null) && (orderDetails.getStatus().equals(activity.getString(R.string.order_status_payment_failed)))) {
				// For failed orders the label takes its reference number from the payment failure
				// record. The date and total come from the order itself rather than from
				// confirmations.
				tabId.setText(activity.getString(R.string.label_payment_failed) + ". " + activity.getString(R.string.label_ref_num) + orderDetails.getPaymentFailure().getTransactionReferenceNumber());
				purchased_from.setText(activity.getString(R.string.ordering_from) + " " + orderDetails.getStore().getStoreName());
				purchase_date_time.setText("on " + new Date(orderDetails.getOrderPlacedTime().longValue()).toLocaleString());
				purchase_total.setText("Total: $" + numberFormat.format(orderDetails.getTotalPrice()));
				order_status_img.setVisibility(View.VISIBLE);
				order_status_img.setImageDrawable(activity.getResources().getDrawable(R.drawable.cross2));
			}
		} catch (Exception e) {
			// Any exception while filling the texts, such as a missing receipt or store, is only
			// logged. The row is still returned with whatever was set before the failure.
			Log.e(TAG, e.getMessage());
		}
	
		// set click listener to the layout of the row
		LinearLayout purchase_items_row_button = 
				(LinearLayout) row.findViewById(R.id.purchaseHistoryItem);
		// The listener is attached outside the try block, so a row whose texts failed to fill
		// still responds to taps.
		purchase_items_row_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				fragment.onOrderClick(orderDetails);
				
			}
		});
		return row;
	}

}
