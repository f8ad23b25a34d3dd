/*
 * Shows one menu category's subcategories and menu items in a list, with the order subtotal and a
 * review button that opens order confirmation. The category comes through ActivityComm under a
 * string key, from the launching intent or from saved state, and is saved back the same way in
 * onSaveInstanceState. orderUpdated copies the order's per-product quantities into the category's
 * menu items, refreshes the adapter if one exists, and enables the review button only for a
 * non-empty order. onCreate and onResume both call orderUpdated, and onResume then builds a fresh
 * adapter over the updated items. The footer is hidden when ordering is disabled in preferences.
 */
package com.brideza.walletmaster.activities.menu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.activities.abstracts.AbstractMenuActivity;
import com.brideza.walletmaster.activities.order.ConfirmOrderActivity;
import com.brideza.walletmaster.domain.MenuCategory;
import com.brideza.walletmaster.domain.MenuLineItem;
import com.brideza.walletmaster.domain.OrderLineItem;
import com.brideza.walletmaster.domain.Store;
import com.brideza.walletmaster.service.HaloServices;
import com.brideza.walletmaster.service.UiService;
import com.brideza.walletmaster.ui.adapter.MenuListAdapter;
import com.brideza.walletmaster.utils.ActivityComm;
import com.brideza.walletmaster.utils.ConsumerSession;
import com.brideza.walletmaster.utils.DialogUtils;
import com.brideza.walletmaster.utils.Fonts;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubCategoryActivity extends AbstractMenuActivity {
	
private static final String TAG = SubCategoryActivity.class.getName();

public static final int ADD_PRODUCT = 0;
public static final int SHOW_SUB_CATEGORY = 1;
public static final int REVIEW_ORDER= 2;
public static final int SUBSTRACT_PRODUCT = 3;

private ImageButton review_button;
private TextView review_button_text;

private MenuCategory menuCategory;
private Store store;
private ListView list;
private TextView totalTxt;

/**
 * Theme returned when the total label was themed; orderUpdated uses it to choose the light or dark
 * review icon.
 */
private UiService.Theme textTheme;

	/**
	 * Only the string key returned by ActivityComm.save goes into the intent extra, not the
	 * category object itself.
	 */
	public static void startNewInstance(Context activityContext, MenuCategory currentCategory) {
		Log.v(TAG, "startNewInstance(...)");

		Intent intent = new Intent(activityContext, SubCategoryActivity.class);
		intent.putExtra(Inbound.CATEGORY.name(), ActivityComm.save(currentCategory));
		activityContext.startActivity(intent);
	}
	
	/**
	 * Enum names are used as keys for both the intent extra and the saved-state entry.
	 */
	private enum Inbound {
		CATEGORY
	}

private MenuListAdapter listAdapter;

private void createFromIntent() {
	Log.v(TAG, "createFromIntent()");

	Intent inbound = getIntent();
	if (inbound == null) {
		throw new IllegalStateException("No intent provided");
	}

	// Reads the key written by startNewInstance; an intent with no extras makes getExtras() return
	// null, and this line then throws.
	menuCategory = (MenuCategory) ActivityComm.remove(inbound.getExtras().getString(Inbound.CATEGORY.name()));
	
}

private void createFromSavedInstanceState(Bundle state) {
	Log.v(TAG, "createFromSavedInstanceState(...)");

	// Reads the key written by onSaveInstanceState under the same enum name.
	menuCategory = (MenuCategory) ActivityComm.remove(state.getString(Inbound.CATEGORY.name()));
}

@Override
protected void onSaveInstanceState(Bundle state) {
	Log.v(TAG, "onSaveInstanceState(...)");
	super.onSaveInstanceState(state);

	// Saves the category again under a new key so createFromSavedInstanceState can look it up
	// after recreation.
	state.putString(Inbound.CATEGORY.name(), ActivityComm.save(menuCategory));
}

@Override
public void onCreate(Bundle savedInstanceState) {
	Log.v(TAG, "onCreate(...)");
	super.onCreate(savedInstanceState);

	// Saved state wins over the intent, because the intent's key was already passed to
	// ActivityComm.remove on first creation.
	if (savedInstanceState != null) {
		// Recreate from the saved instance state
		createFromSavedInstanceState(savedInstanceState);
	} else {
		// Recreate from the intent
		createFromIntent();
	}

	// The store comes from the session's current order and is handed to the list adapter in
	// onResume.
	store = ConsumerSession.getInstance().getOrder().getStore();
	
	// The theme is applied before setContentView so the inflated views use it.
	UiService.applyApplicationTheme(this, R.style.DarkTheme, R.style.LightTheme);
	
	setContentView(R.layout.sub_category_activity);
	final Typeface normal = Fonts.getTypeface(Fonts.Weight.NORMAL, false);

	TextView titleTextView = (TextView)findViewById(R.id.textView_nav_title);
	titleTextView.setTypeface(normal);
	titleTextView.setText(menuCategory.getCategoryName());
	
	UiService.applyTextThemeToTextView(titleTextView);
	UiService.applyThemeBackgroundToElement(findViewById(R.id.linearLayout_titlebar));
	UiService.applyThemeBackgroundToElement(findViewById(R.id.relativeLayout_navTitle));
	UiService.applyThemeBackgroundToElement(findViewById(R.id.relativeLayout_footer));
	
	TextView label_total = (TextView)findViewById(R.id.textView_label_total);
	label_total.setTypeface(normal);
	textTheme = UiService.applyTextThemeToTextView(label_total);
	
	totalTxt = (TextView)findViewById(R.id.textView_total);
	totalTxt.setTypeface(normal);
	UiService.applyTextThemeToTextView(totalTxt);
	
	TextView label_taxes = (TextView)findViewById(R.id.textView_label_taxes);
	label_taxes.setTypeface(normal);
	UiService.applyTextThemeToTextView(label_taxes);


	review_button = (ImageButton)findViewById(R.id.review_button);
	// Starts with the off icon; orderUpdated below replaces it to match the order.
	review_button.setImageResource(R.drawable.review_icon_off);

	review_button_text = (TextView)findViewById(R.id.review_button_text);
	review_button_text.setTypeface(normal);
	UiService.applyTextThemeToTextView(review_button_text,0.2f);
	
	list = (ListView)findViewById(R.id.sub_category_list);
	list.setDivider(null);
	list.setCacheColorHint(Color.TRANSPARENT);
	list.setSelector(new ColorDrawable(Color.TRANSPARENT));

	// Has to run after the views are bound, because it writes totalTxt and the review button;
	// listAdapter is still null here, so no refresh happens.
	orderUpdated();
	
	if (!HaloServices.getInstance().getPreferencesService().isOrderingEnabled()) {
		((RelativeLayout) findViewById(R.id.relativeLayout_footer)).setVisibility(View.GONE); 
	}
}

@Override
protected void onResume() {
	Log.v(TAG, "onResume()");
	super.onResume();

	orderUpdated();
	
	DialogUtils.showLoadingProgressDialog(this);
	
	if(this.menuCategory!=null) {

		DialogUtils.dismissProgressDialog();
	
		// Subcategories come first, then menu items, in a single mixed list.
		List<Object> arrayList = new ArrayList<Object>();
		arrayList.addAll(this.menuCategory.getSubCategories());
		arrayList.addAll(this.menuCategory.getMenuLineItems());
			
		listAdapter = new MenuListAdapter(this, R.layout.menu_items_row, arrayList, store);
			
		list.setAdapter(listAdapter);
	}

}


	/**
	 * DARK picks darkResId; any other value, null included, keeps lightResId.
	 */
	private void assignImageResourceToButton(UiService.Theme theme,int lightResId, int darkResId, ImageButton target){
		int res_id = lightResId;
		if(theme == UiService.Theme.DARK){
			res_id = darkResId;
		}
		
		if(theme == UiService.Theme.LIGHT){
			res_id = lightResId;
		}
		
		target.setImageResource(res_id);
	}
	
	/**
	 * Public with a single View parameter, the form an XML onClick handler takes.
	 */
	public void reviewOrder(View v) {

		startConfirmOrderActivity();
	}

	private void startConfirmOrderActivity() {

		Intent intent = new Intent(this, ConfirmOrderActivity.class);
		startActivity(intent);
	}

	@Override
	public void updateState(){}

	@Override
	public void orderUpdated() {
		Log.v(TAG, "orderUpdated()");

		// The subtotal is formatted with the default locale's currency format.
		totalTxt.setText(DecimalFormat.getCurrencyInstance().format(ConsumerSession.getInstance().getOrder().calculateSubtotal()));

		if(listAdapter!=null)
			listAdapter.notifyDataSetChanged();

		// Sums quantities per product id: two order lines for product 7 with quantities 1 and 2
		// map to 7 → 3.
		Map<Long, BigDecimal> mapOrderLineItems = new HashMap<Long, BigDecimal>();

		List<OrderLineItem> orderLineItems = ConsumerSession.getInstance().getOrder().getOrderLineItems();

		for(OrderLineItem orderLineItem : orderLineItems){

			if(mapOrderLineItems.containsKey(orderLineItem.getProductId()) ){
				BigDecimal lineItemQuantity = mapOrderLineItems.get(orderLineItem.getProductId()).add( orderLineItem.getQuantity() );
				mapOrderLineItems.put(orderLineItem.getProductId(), lineItemQuantity);
			}else{
				mapOrderLineItems.put(orderLineItem.getProductId(), orderLineItem.getQuantity() );
			}
		}

		//update the menu line items quantity
		List<MenuLineItem> menuLineItems = menuCategory.getMenuLineItems();
		
		// A menu item with no order line is reset to zero, but only when its quantity is above
		// zero.
		for (MenuLineItem menulineItem : menuLineItems) {

			// The menu item takes the summed quantity, so in the example above product 7 shows 3.
			if(mapOrderLineItems.containsKey(menulineItem.getProduct().getProductId())){
				menulineItem.setQuantity(mapOrderLineItems.get(menulineItem.getProduct().getProductId()));
			}else{
				if(menulineItem.getQuantity().signum() > 0){
					menulineItem.setQuantity(new BigDecimal(0));
				}
			}
		}

		//Enable - Disable review button
		if(!ConsumerSession.getInstance().getOrder().isEmptyOrder()){
			Log.d(TAG, "enable review button");
			
			review_button.setEnabled(true);
			assignImageResourceToButton(textTheme,R.drawable.review_icon_light ,R.drawable.review_icon_dark , review_button);
			UiService.applyTextThemeToTextView(review_button_text);
			
		}else{
			Log.d(TAG, "empty order, disable review button");
			
			review_button.setEnabled(false);
			review_button.setImageResource(R.drawable.review_icon_off);
			// Uses the same call as onCreate, so an emptied order returns the label to its
			// starting look.
			UiService.applyTextThemeToTextView(review_button_text,0.2f);
		}
	}

}
