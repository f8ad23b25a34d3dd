/*
 * Lists stores found by a search, showing each store's name, today's hours, a distance from the
 * last location handed in, and a favorite star. getView reuses rows and hides the star for
 * signed-out users. It computes distance only when both the store address and a location are
 * present. Tapping the star asks the store service to add or delete the favorite, marks
 * FavoriteStoreManager as changed, and flips the store's own flag and image.
 */
package com.brideza.walletmaster.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.domain.ConsumerUser;
import com.brideza.walletmaster.domain.Store;
import com.brideza.walletmaster.service.HaloServices;
import com.brideza.walletmaster.utils.FavoriteStoreManager;
import com.brideza.walletmaster.utils.Fonts;
import com.brideza.walletmaster.utils.SystemUtil;
import com.brideza.walletmaster.utils.WalletMasterApplication;

import java.util.List;

public class SearchedStoreLocationAdapter extends ArrayAdapter<Store> {

	private final String TAG = this.getClass().getName();
	LayoutInflater inflater;
	/**
	 * Reassigned in every getView call, so it points at the title of the most recently bound row.
	 */
	private TextView locationName;
	private Context context;
	Location mLocation;

	public SearchedStoreLocationAdapter(Context context, int textViewResourceId,
			List<Store> objects) {
		super(context, textViewResourceId, objects);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}

	/**
	 * Only rows drawn after this call use the new location; rows already on screen keep their old
	 * distance until they are drawn again.
	 */
	public void setCurLocation(Location loc) {
		Log.v(TAG, "setCurLocation(...)");
		mLocation = loc;
		Log.d(TAG, "Current location: " + loc);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		if (row == null)
			row = inflater.inflate(R.layout.searched_location_row,
					parent, false);
		
		ImageButton favorite_store_button = (ImageButton) row.findViewById(R.id.favorite_store_button);
		locationName = (TextView) row
				.findViewById(R.id.searched_location_row_title);
		TextView locationHours = (TextView) row
				.findViewById(R.id.location_hours);

		// The click handler captures this store, so each row's star acts on the store bound in
		// that same call.
		final Store favstore = getItem(position);

		// set the right image to represent the favorite/non-favorite store
		if (favstore.isFavorite()) {
			favorite_store_button
					.setImageResource(R.drawable.favorite_card_star);

		} else {
			favorite_store_button
					.setImageResource(R.drawable.favorite_card_star_off);
		}

		// favorite_store_button should be hidden if the user
		// is not authenticated
		ConsumerUser loggedInConsumer = HaloServices.getInstance()
				.getAuthenticationService().loggedInConsumer();
		// With no signed-in consumer the star is removed, and the title is anchored to the
		// parent's left edge.
		if (loggedInConsumer == null) {
			favorite_store_button.setVisibility(View.GONE);
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) locationName
					.getLayoutParams();
			param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			locationName.setLayoutParams(param);
		}

		// favorite store button click handler
		favorite_store_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Log.v(TAG, "onClick(...)");

				// check if status of the store is favorite and change its
				// status and the star accordingly
				if (favstore.isFavorite()) {
					// delete
					FavoriteStoreManager.getInstance().setFavoritesChanged(true);
					HaloServices.getInstance().getStoreService()
							.deleteFavoriteStore(context, favstore, null);
					// The flag and the star image flip right after the request is handed to the
					// store service with null as its last argument, without waiting on any result.
					// FavoriteStoreManager is marked as changed on both paths.
					favstore.setFavorite(false);
					favorite_store_button
							.setImageResource(R.drawable.favorite_card_star_off);
				} else {
					// add
					FavoriteStoreManager.getInstance().setFavoritesChanged(true);
					HaloServices.getInstance().getStoreService()
							.addFavoriteStore(context, favstore, null);
					favstore.setFavorite(true);
					favorite_store_button
							.setImageResource(R.drawable.favorite_card_star);
				}
			}
		});

		Typeface tf = Fonts.getTypeface(Fonts.Weight.LIGHT, false);
		locationName.setTypeface(tf);
		// setTextSize with a single argument uses scaled pixels, so 16 here means 16sp.
		locationName.setTextSize(16);

		tf = Fonts.getTypeface(Fonts.Weight.EXTRA_LIGHT, false);
		TextView text_distance = (TextView) row
				.findViewById(R.id.textView_distance);
		text_distance.setTypeface(tf);
		text_distance.setTextSize(14);

		// Same item as favstore, fetched again by position.
		Store store = getItem(position);
		locationName.setText(store.getStoreName());
		locationHours.setTypeface(tf);
		locationHours.setText(store.getTodaysHoursAsString());

		// Stays empty, leaving the distance view blank, when the store has no address or no
		// location has been set.
		String distanceText = "";
		if (store.getAddress() != null && mLocation != null) {

			// distances are shown in miles for the US, in kilometers elsewhere
			if (WalletMasterApplication.getInstance().getCountryCode().equals("US")) {
				// Only the unit constant and suffix differ between the US and other countries. The
				// double is appended as it comes back, so 1.25 shows as "1.25 mi".
				double distance = SystemUtil.calculateDistance(store.getAddress().getLatitude().floatValue(), 
					    store.getAddress().getLongitude().floatValue(), mLocation.getLatitude(), 
					    mLocation.getLongitude(), 2, SystemUtil.MILES);
				distanceText = distance + " mi";
			}
			else {
				double distance = SystemUtil.calculateDistance(store.getAddress().getLatitude().floatValue(),
				  	    store.getAddress().getLongitude().floatValue(), mLocation.getLatitude(),
				  	    mLocation.getLongitude(), 2, SystemUtil.KM);
				distanceText = distance + " km";
			}
		}
		Log.d(TAG, "Distance to " + store.getStoreName() + " is " + distanceText);
		text_distance.setText(distanceText);

		return row;
	}
}
