/*
 * Lists the user's payment methods from the payment-method service and lets the user toggle a
 * favorite or delete an entry through a long-press context menu. onCreateView reads the tender
 * type from the arguments, inflates the list with a header row and starts the fetch. The hosting
 * activity also calls getPaymentMethods to refresh the list. A successful fetch is kept in
 * paymentMethodsList, which the context menu indexes by list position minus the header count. The
 * update and delete callbacks change that list and then notify the adapter. Each service call
 * shows a progress dialog that its callback dismisses on both success and error.
 */
package com.brideza.walletmaster.activities.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.domain.PaymentMethod;
import com.brideza.walletmaster.domain.PaymentMethodData;
import com.brideza.walletmaster.domain.Tender;
import com.brideza.walletmaster.service.HaloServices;
import com.brideza.walletmaster.service.PaymentMethodService;
import com.brideza.walletmaster.ui.adapter.PaymentMethodsArrayAdapter;
import com.brideza.walletmaster.utils.DialogUtils;
import com.brideza.walletmaster.utils.Fonts;
import com.brideza.walletmaster.utils.WalletMasterApplication;

import java.util.List;

public class PaymentMethodsListFragment extends Fragment {

	private final String TAG = this.getClass().getName();

	private ListView listView;

	private TextView textview_no_items;
	
	/**
	 * Set from the "TENDER_TYPE" argument, defaulting to Tender.TENDER_ALL when the key is absent.
	 * Without arguments it keeps the int default of 0. It is passed to every fetch.
	 */
	private int TENDER_TYPE;
		
	/**
	 * Result of the last successful fetch. It stays null until one arrives and is shared by the
	 * menu code and the update and delete callbacks.
	 */
	private List<PaymentMethod> paymentMethodsList;
	/**
	 * A new adapter is created by buildList for each non-empty result.
	 */
	private PaymentMethodsArrayAdapter adapter;


	/*
	 * Inflate the view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Log.v(TAG, "onCreateView()");

		Bundle bundle = getArguments();
		if (bundle != null) {
			TENDER_TYPE = bundle.getInt("TENDER_TYPE", Tender.TENDER_ALL);
			Log.d(TAG, "TENDER_TYPE: "+TENDER_TYPE);
		}


		Typeface typeface_normal = Fonts.getTypeface(Fonts.Weight.NORMAL, false);
		Typeface normal_italic = Fonts.getTypeface(Fonts.Weight.NORMAL, true);

		View view = inflater.inflate(R.layout.payment_methods_list_fragment, container, false);

		listView = (ListView) view.findViewById(R.id.items_listView);
		
		// Setup no items message for when there are no payment methods yet.
		textview_no_items = (TextView) view.findViewById(R.id.textview_no_items);
		textview_no_items.setTypeface(typeface_normal);

		// Add header to list view
		View header = inflater.inflate(R.layout.list_view_header, null);
		TextView textView = (TextView) header.findViewById(R.id.textView);
		textView.setText(getString(R.string.label_tap_and_hold_card));
		textView.setTypeface(normal_italic);
		// The header takes list position 0, so every item position is shifted by
		// getHeaderViewsCount, which the context-menu code subtracts.
		listView.addHeaderView(header);


		// Get the payment methods list from the server
		getPaymentMethods();


		// Report screen view to analytics
		WalletMasterApplication application = (WalletMasterApplication) getActivity().getApplication();
		application.reportScreenToGoogleAnalytics(getString(R.string.ga_screen_cards));

		return view;
	}
	
	/*
	 * Helper method to fetch all payment methods from the server
	 */
	void getPaymentMethods(){		
		Log.v(TAG, "getPaymentMethods()");
		DialogUtils.showLoadingProgressDialog(getActivity());

		// Get the payment methods
		HaloServices.getInstance().getPaymentMethodService().getPaymentMethods(getActivity(), 
				TENDER_TYPE, null, new PaymentMethodService.PartialPaymentMethodServiceDelegate() {

			@Override
			public void gotPaymentMethods(List<PaymentMethod> paymentMethodsList, DataError error) {	
				// A null list is handled the same as an error. The application is asked to check
				// authentication before the failure alert is shown.
				if (error != null || paymentMethodsList == null) {
					((WalletMasterApplication) getActivity().getApplication()).checkUserIsAuthenticated(getActivity());
					DialogUtils.dismissProgressDialog();
					DialogUtils.showAlert(getActivity(), 
							getString(R.string.label_error),
							getString(R.string.label_get_payment_methods_failure),
							getString(R.string.alert_ok));

				} else {
					// Save updated list
					PaymentMethodsListFragment.this.paymentMethodsList = paymentMethodsList;
					buildList(PaymentMethodsListFragment.this.paymentMethodsList);
					DialogUtils.dismissProgressDialog();
				}
			}
		});
	}


	private void buildList(List<PaymentMethod> payMethodsList) {
		Log.v(TAG, "buildList(...)"+payMethodsList);

		// Null or empty results show the no-items text instead of the list.
		if(payMethodsList==null || payMethodsList.isEmpty()){
			listView.setVisibility(View.GONE);
			textview_no_items.setVisibility(View.VISIBLE);
		} else {

			// Add payment methods to list
			adapter = new PaymentMethodsArrayAdapter(getActivity(), 0, payMethodsList); 

			// Attach the adapter to a ListView
			listView.setAdapter(adapter); 

			// Enable context menu on ListView items
			registerForContextMenu(listView);

			listView.setVisibility(View.VISIBLE);
			textview_no_items.setVisibility(View.GONE);
		}
	}


	@Override  
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {  
		Log.v(TAG, "onCreateContextMenu(...)"); 

		if (v.getId() == R.id.items_listView) {
			AdapterView.AdapterContextMenuInfo info =(AdapterView.AdapterContextMenuInfo)menuInfo;
			// For example, with one header, a long press on position 3 gives pos 2, the third
			// payment method. A long press on the header gives -1, and no menu is built.
			int pos = info.position - listView.getHeaderViewsCount();
			if(pos > -1){
				menu.setHeaderTitle(paymentMethodsList.get(pos).getFriendlyName());  
				// Item ids 1 and 2 are the cases handled in onContextItemSelected. The first title
				// depends on the item's current favorite flag.
				menu.add(0, 1, 0, paymentMethodsList.get(pos).isFavorite() ? getString(R.string.label_remove_from_favorites):getString(R.string.label_make_favorite));  
				menu.add(0, 2, 1, "Delete");  
				}
		} 
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		Log.v(TAG, "onContextItemSelected(...)");

		AdapterView.AdapterContextMenuInfo info =(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// The same header offset is applied. The method returns true for every selection, so the
		// event is always consumed here.
		final int pos = info.position - listView.getHeaderViewsCount();
		if (pos >= 0) {
			switch (item.getItemId()) {  
			case 1:  
				// The flag is flipped on the local object before the request. The new value is
				// passed on, set again on success and flipped back on failure.
				paymentMethodsList.get(pos).setFavorite(!paymentMethodsList.get(pos).isFavorite());				
				// After the flip above, isFavorite() returns the requested new value.
				updatePaymentMethod(paymentMethodsList.get(pos), paymentMethodsList.get(pos).isFavorite());				
				break;  
			case 2:
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				// Set the dialog title
				builder.setTitle(getString(R.string.alert_deleting_payment_method))
				// Set the action buttons
				.setMessage(getString(R.string.alert_sure_delete_payment_method)+ " "+paymentMethodsList.get(pos).getFriendlyName()+"?") 
				.setPositiveButton(R.string.alert_yes_delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// pos is captured as final, and the list entry is read only when the user
						// confirms.
						deletePaymentMethod(paymentMethodsList.get(pos));
					}
				})
				.setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();

				break;
			} 
		}
		return true;
	}

	private void deletePaymentMethod(final PaymentMethod paymentMethod) {
		Log.v(TAG, "deletePaymentMethod()");


		DialogUtils.showLoadingProgressDialog(getActivity());

		// Delete the payment method
		HaloServices.getInstance().getPaymentMethodService().deletePaymentMethod(getActivity(), paymentMethod,
				new PaymentMethodService.PartialPaymentMethodServiceDelegate() {

			@Override
			public void deletedPaymentMethod(DataError error) {	
				if (error != null) {
					((WalletMasterApplication) getActivity().getApplication()).checkUserIsAuthenticated(getActivity());
					DialogUtils.dismissProgressDialog();
					DialogUtils.showAlert(getActivity(), 
							getString(R.string.label_error), getString(R.string.label_delete_payment_method_failure),
							getString(R.string.alert_ok));

				} else {
					// The object is removed from the local list only after the server reports
					// success.
					paymentMethodsList.remove(paymentMethod);    
					adapter.notifyDataSetChanged();

					// Removing the last entry switches to the no-items text, as buildList does for
					// an empty result.
					if(paymentMethodsList.isEmpty()){
						listView.setVisibility(View.GONE);
						textview_no_items.setVisibility(View.VISIBLE);
					}

					//delete encrypted data from secure storage
					HaloServices.getInstance().getDigitalWalletService().deleteEncryptedData(paymentMethod.getId());

					DialogUtils.dismissProgressDialog();
					CharSequence text = getString(R.string.label_delete_payment_method_success);
					Toast toast = Toast.makeText(getActivity(), 
							text, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		});
		
	}

	private void updatePaymentMethod(final PaymentMethod paymentMethod, final boolean favorite) {
		Log.v(TAG, "updatePaymentMethod()");
		
		DialogUtils.showLoadingProgressDialog(getActivity());

		// Update the payment method
		HaloServices.getInstance().getPaymentMethodService().updatePaymentMethod(getActivity(), paymentMethod,
				new PaymentMethodService.PartialPaymentMethodServiceDelegate() {

			@Override
			public void updatedPaymentMethod(PaymentMethodData paymentMethodData, DataError error) {	
				if (error != null ) {
					// On failure the flag goes back to its value from before the menu flipped it.
					paymentMethod.setFavorite(!favorite);
					((WalletMasterApplication) getActivity().getApplication()).checkUserIsAuthenticated(getActivity());
					DialogUtils.dismissProgressDialog();
					DialogUtils.showAlert(getActivity(), 
							getString(R.string.label_error), getString(R.string.label_update_payment_method_failure),
							getString(R.string.alert_ok));

				} else {

					// Only one favorite is kept. When A is the favorite and B is made favorite, A
					// is cleared by the id comparison and B stays set.
					if(favorite){
						for(PaymentMethod pm:paymentMethodsList){
							if(!pm.getId().equals(paymentMethod.getId()))
								pm.setFavorite(false);
						}
					}
					paymentMethod.setFavorite(favorite);
					adapter.notifyDataSetChanged();              

					DialogUtils.dismissProgressDialog();
					// The toast reads the friendly name followed by the label for the new favorite
					// state.
					CharSequence text = paymentMethod.getFriendlyName()+" "+
					(favorite ? 
							getString(R.string.label_is_now_favorite):getString(R.string.label_removed_from_favorites)
							);
					Toast toast = Toast.makeText(getActivity(), 
							text, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		});
	}	
}
