/*
 * Card view for one favourite store. It inflates the store-card layout into itself, fills the text
 * views from the StoreCard's Store and themes the text and buttons. Afterwards, updateDistance
 * replaces the distance text using a device location. The slot frame, the drag destination params
 * and the card-out flag are only stored here, through getters and setters, for the code that
 * places and moves the card.
 */
package com.brideza.walletmaster.ui.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.domain.Store;
import com.brideza.walletmaster.domain.StoreCard;
import com.brideza.walletmaster.service.HaloServices;
import com.brideza.walletmaster.service.UiService;
import com.brideza.walletmaster.utils.Fonts;
import com.brideza.walletmaster.utils.SystemUtil;

public class LocationCard extends DragView {
	protected final String TAG = "com.brideza.walletmaster.ui.layout.LocationCard";
	private StoreCard favStoreCard;
	private FrameLayout walletSlot;
	private TextView textView_distance;
	/**
	 * Starts false in both constructors; this class never changes it except through setCardout.
	 */
	private boolean cardout;
	private Button btn_viewhistory;
	private Button btn_removecard;
	/**
	 * Layout params for a drag destination; only stored and returned here.
	 */
	private FrameLayout.LayoutParams destLP;
	LayoutInflater inflater;

	public LocationCard(Context context) {
		super(context);
		Log.v(TAG, "LocationCard(...)");
		cardout = false;
		// Inflating with this view as root attaches the layout's children to the card, so the
		// findViewById calls in initScreen can find them; this has to run before initScreen.
		LayoutInflater.from(context).inflate(R.layout.storecard_layout, this);
		initScreen();
	}

	public LocationCard(Context context, FrameLayout walletSlot, StoreCard favStoreCard) {
		super(context);
		Log.v(TAG, "LocationCard(... ... ...)");
		cardout = false;
		// Both fields must be set before the inflate and initScreen calls, because initScreen
		// reads favStoreCard.
		this.walletSlot = walletSlot;
		this.favStoreCard = favStoreCard;
		LayoutInflater.from(context).inflate(R.layout.storecard_layout, this);
		initScreen();
	}

	/**
	 * Fills each text view from favStoreCard's store. When the store has no address, the address,
	 * city, postcode and phone views keep their layout text. A card built with only a context has
	 * no favStoreCard and keeps the layout as inflated.
	 */
	private void initScreen() {
		Log.v(TAG, "initScreen(...)");
		if (favStoreCard == null)
			return;

		Typeface tf = Fonts.getTypeface(Fonts.Weight.BOLD, false);

		TextView textView_storename = (TextView) findViewById(R.id.textView_storename);
		textView_storename.setTypeface(tf);
		textView_storename.setTextSize(20.0F);
		textView_storename.setText(favStoreCard.getStore().getStoreName());
		tf = Fonts.getTypeface(Fonts.Weight.NORMAL, false);
		textView_storename.setTypeface(tf);
		// applyTextThemeToTextView also returns the theme it applied; only the call on
		// btn_viewhistory keeps that value.
		UiService.applyTextThemeToTextView(textView_storename);

		TextView textView_street = (TextView) findViewById(R.id.textView_address);
		textView_street.setTypeface(tf);
		UiService.applyTextThemeToTextView(textView_street);
		if (favStoreCard.getStore().getAddress() != null)
			textView_street.setText(favStoreCard.getStore().getAddress().getStreet());

		TextView textView_citystate = (TextView) findViewById(R.id.textView_city);
		textView_citystate.setTypeface(tf);
		UiService.applyTextThemeToTextView(textView_citystate);
		if (favStoreCard.getStore().getAddress() != null)
			textView_citystate.setText(favStoreCard.getStore().getAddress().getCity() + ", "
					+ favStoreCard.getStore().getAddress().getState());

		TextView textView_postcode = (TextView) findViewById(R.id.textView_postcode);
		textView_postcode.setTypeface(tf);
		UiService.applyTextThemeToTextView(textView_postcode);
		if (favStoreCard.getStore().getAddress() != null)
			textView_postcode.setText(favStoreCard.getStore().getAddress().getPostalCode());

		TextView textView_phonenumber = (TextView) findViewById(R.id.textView_phonenumber);
		textView_phonenumber.setTypeface(tf);
		UiService.applyTextThemeToTextView(textView_phonenumber);
		if (favStoreCard.getStore().getAddress() != null)
			textView_phonenumber.setText(favStoreCard.getStore().getAddress().getPhone());
		textView_phonenumber.setTypeface(tf);
		textView_distance = (TextView) findViewById(R.id.textView_distance);
		textView_distance.setTypeface(tf);
		UiService.applyTextThemeToTextView(textView_distance);
		// A negative distance leaves the field blank; for example, a distance of 3.5 gives "3.5
		// kms". The value is compared after unboxing and printed with its own toString.
		String distance = "";
		if (favStoreCard.getStore().getDistance() >= 0.0F)
			distance = favStoreCard.getStore().getDistance().toString() + " kms";
		textView_distance.setText(distance);

		btn_viewhistory = (Button) findViewById(R.id.btn_viewhistory);
		btn_viewhistory.setTypeface(tf);
		// Both buttons choose their icons from this one theme, the one returned for
		// btn_viewhistory.
		UiService.Theme textTheme = UiService.applyTextThemeToTextView(btn_viewhistory);
		assignImageResourceToButtonLeft(textTheme, R.drawable.ic_history_light, R.drawable.ic_history_dark,
				btn_viewhistory);

		btn_removecard = (Button) findViewById(R.id.btn_removecard);
		btn_removecard.setTypeface(tf);
		UiService.applyTextThemeToTextView(btn_removecard);
		assignImageResourceToButtonLeft(textTheme, R.drawable.ic_removecard_light, R.drawable.ic_removecard_dark,
				btn_removecard);

		// The history button stays in the layout but is hidden when the preferences service
		// reports ordering as disabled.
		if (!HaloServices.getInstance().getPreferencesService().isOrderingEnabled()) {
			btn_viewhistory.setVisibility(GONE);
		}
	}

	/**
	 * Picks the light icon by default and the dark icon only for Theme.DARK, so any other theme
	 * value gets the light one. The chosen icon is placed as the button's left compound drawable,
	 * and the zeros leave the other three sides empty.
	 */
	private void assignImageResourceToButtonLeft(UiService.Theme textTheme, int lightResId, int darkResId,
			Button button) {
		int res_id = lightResId;
		if (textTheme == UiService.Theme.DARK) {
			res_id = darkResId;
		}
		if (textTheme == UiService.Theme.LIGHT) {
			res_id = lightResId;
		}
		button.setCompoundDrawablesWithIntrinsicBounds(res_id, 0, 0, 0);
	}

	/**
	 * Does nothing when there is no location or the store has no address; otherwise it overwrites
	 * the text set by initScreen. The store's coordinates are narrowed to float before
	 * SystemUtil.calculateDistance, and the unit is picked from the country code.
	 */
	public void updateDistance(Location location, String countryCode) {
		Log.v(TAG, "updateDistance(...)");

		if (location == null) {
			return;
		}

		Store storeInfo = favStoreCard.getStore();

		if (storeInfo.getAddress() == null || location == null) {
			return;
		}

		double distance;
		String distanceText;

		// miles for the US or an unknown country, kilometres elsewhere
		if (countryCode == null || countryCode.equals("US")) {
			distance = SystemUtil.calculateDistance(storeInfo.getAddress().getLatitude().floatValue(), storeInfo.getAddress().getLongitude().floatValue(), location.getLatitude(), location.getLongitude(), 2, SystemUtil.MILES);
			// The double is concatenated as is, so a result of 1.25 shows as "1.25 mi from
			// location".
			distanceText = distance + " mi from location";
		} else {
			distance = SystemUtil.calculateDistance(storeInfo.getAddress().getLatitude().floatValue(), storeInfo.getAddress().getLongitude().floatValue(), location.getLatitude(), location.getLongitude(), 2, SystemUtil.KM);
			distanceText = distance + " km from location";
		}

		Log.d(TAG, "Distance to " + storeInfo.getStoreName() + " is " + distanceText);
		// textView_distance is only looked up in initScreen, which runs its lookups only when a
		// favStoreCard was given.
		textView_distance.setText(distanceText);
	}

	public FrameLayout.LayoutParams getDestLP() {
		return destLP;
	}

	public void setDestLP(FrameLayout.LayoutParams destLP) {
		this.destLP = destLP;
	}

	public FrameLayout getWalletSlot() {
		return walletSlot;
	}

	public void setWalletSlot(FrameLayout walletSlot) {
		this.walletSlot = walletSlot;
	}

	public boolean isCardout() {
		return cardout;
	}

	public void setCardout(boolean cardout) {
		this.cardout = cardout;
	}

	public StoreCard getFavStoreCard() {
		return favStoreCard;
	}

	public void setFavStoreCard(StoreCard favStoreCard) {
		this.favStoreCard = favStoreCard;
	}

	@Override
	public String toString() {
		return "LocationCard [walletSlot=" + walletSlot + ", favStoreCard=" + favStoreCard.getId() + "]";
	}
}
