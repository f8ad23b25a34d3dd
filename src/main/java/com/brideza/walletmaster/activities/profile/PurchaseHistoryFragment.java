/*
 * Shows a list of orders fetched from the order service, with a swipe-down-to-refresh header and
 * an empty-state message. The host drives loading: onViewCreated and onRefresh only notify the
 * listener activity, which calls getOrders back. The service delegate then replaces
 * orderDetailsList, rebuilds the adapter and clears the progress indicators. Opening an order
 * serialises it to JSON and starts the details screen for a result; a result code of 2 updates or
 * removes that order in place. ORDER_TYPE, set by getOrders, decides both the removal rule and the
 * empty-state text.
 */
package com.brideza.walletmaster.activities.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brideza.walletmaster.R;
import com.brideza.walletmaster.activities.order.NativeOrderDetailsActivity;
import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.domain.OrderDetails;
import com.brideza.walletmaster.domain.Store;
import com.brideza.walletmaster.service.HaloServices;
import com.brideza.walletmaster.service.OrderService;
import com.brideza.walletmaster.ui.adapter.OrderDetailsArrayAdapter;
import com.brideza.walletmaster.utils.DialogUtils;
import com.brideza.walletmaster.utils.Fonts;
import com.brideza.walletmaster.utils.WalletMasterApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class keeps a view which show orders' list(purchases history/favorites)
 * In Favorite fragment, user can delete order from favorites list
 */
public class PurchaseHistoryFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener {

    private final String TAG = this.getClass().getName();
    /**
     * Request code for the details screen; onActivityResult acts only on results that carry it.
     */
    private final int PURCHASE_DETAILS = 0;
    private PurchaseHistoryFragmentListener purchaseHistoryFragmentListener;
    /**
     * Replaced as a whole on each successful fetch. buildList hands this same list object to the
     * adapter, and updateOrderStatus edits it in place before notifying the adapter.
     */
    private List<OrderDetails> orderDetailsList = new ArrayList<OrderDetails>();
    private OrderDetailsArrayAdapter adapter;
    private ListView listView;
    private TextView textview_no_items;
    /**
     * Sent to the details screen as the ALLOW_POST_TO_FACEBOOK extra. It stays true unless
     * setAllowPostToFacebook changes it before an order is opened.
     */
    private boolean allowPostToFacebook = true;
    private SwipeRefreshLayout swipe_container;
    /**
     * Added as the list's first row, so ListView positions are one ahead of positions in the
     * adapter's list.
     */
    private View listViewHeader;

    /**
     * ORDER_TYPE could be: ORDER_ALL, ORDER_FAVORITE
     */
    private int ORDER_TYPE;

    /**
     * The listener is fixed here, before any view exists, so onViewCreated and onRefresh can call
     * it without a null check.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            purchaseHistoryFragmentListener = (PurchaseHistoryFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PurchaseHistoryFragmentListener");
        }
    }

    /**
     * Callbacks to the host: the first fires once the fragment's view is ready, the second on a
     * swipe-down. In the host activity shown, both lead back to getOrders.
     */
    public interface PurchaseHistoryFragmentListener {
        void onPurchaseHistoryFragmentCreated();
        void onRefreshRequested();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView(...)");

        // Prepare for styling
        Typeface normal_italic = Fonts.getTypeface(Fonts.Weight.NORMAL, true);

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.purchase_history_fragment, container, false);

        // Inflated with no parent and configured here; setUpScreenContents later attaches it to
        // the list.
        listViewHeader = inflater.inflate(R.layout.list_view_header, null);
        TextView textView = (TextView) listViewHeader.findViewById(R.id.textView);
        textView.setText(getString(R.string.label_swipe_down_to_refresh));
        textView.setTypeface(normal_italic);

        // The header must already exist because setUpScreenContents adds it to the list view.
        setUpScreenContents(view);

        // Report screen to google analytics
        ((WalletMasterApplication) getActivity().getApplication()).reportScreenToGoogleAnalytics(getString(R.string.ga_screen_purchase_history));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.v(TAG, "onViewCreated(...)");
        super.onViewCreated(view, savedInstanceState);
        // Notifying only after the view exists means the host's getOrders call finds
        // swipe_container and listView assigned.
        purchaseHistoryFragmentListener.onPurchaseHistoryFragmentCreated();
    }

    private void setUpScreenContents(View view) {
        // Prepare for styling
        Typeface typeface_normal = Fonts.getTypeface(Fonts.Weight.NORMAL, false);

        listView = (ListView) view.findViewById(R.id.items_listView);
        // Added before buildList sets any adapter; older platform versions reject addHeaderView
        // after setAdapter.
        listView.addHeaderView(listViewHeader);

        swipe_container = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipe_container.setOnRefreshListener(this);

        textview_no_items = (TextView) view.findViewById(R.id.textview_no_items);
        textview_no_items.setTypeface(typeface_normal);
    }

    /**
     * Stores orderType for later use by updateOrderStatus and updateUI, then requests the history.
     * A null store asks for it without a store filter.
     */
    public void getOrders(int orderType, Store store) {
        Log.v(TAG, "getOrders(...)");

        ORDER_TYPE = orderType;

        // During a swipe refresh the refresh spinner is already showing, so the modal dialog is
        // skipped. Both indicators are cleared in either branch of the delegate.
        if (!swipe_container.isRefreshing()) {
            DialogUtils.showLoadingProgressDialog(getActivity());
        }

        HaloServices.getInstance().getOrderService().getPurchaseHistory(getActivity(), ORDER_TYPE, store, new OrderService.PartialOrderServiceDelegate() {
            @Override
            public void gotPurchaseHistory(List<OrderDetails> orders, DataError error) {
                // A null list is handled like an error: authentication is checked, indicators are
                // cleared and an alert is shown. orderDetailsList and the adapter keep their
                // previous contents.
                if (error != null || orders == null) {
                    ((WalletMasterApplication) getActivity().getApplication()).checkUserIsAuthenticated(getActivity());
                    DialogUtils.dismissProgressDialog();
                    swipe_container.setRefreshing(false);
                    String title = getString(R.string.label_error);
                    String message = getString(R.string.label_get_purchase_history_failure);
                    DialogUtils.showAlert(getActivity(), title, message, getString(R.string.alert_ok));
                    return;
                }

                // The fetched list replaces the old one rather than being merged, so a refresh
                // drops any order the service no longer returns.
                orderDetailsList = orders;
                buildList(orderDetailsList, ORDER_TYPE);
                DialogUtils.dismissProgressDialog();
                swipe_container.setRefreshing(false);
            }
        });

    }

    /**
     * Each fetch builds a new adapter instead of updating the old one. A null list becomes an
     * empty one, so the adapter and updateUI get a non-null list and the empty-state message
     * appears.
     */
    private void buildList(List<OrderDetails> list, int orderType) {
        Log.v(TAG, "buildList(...)");

        if (list == null) {
            list = new ArrayList<OrderDetails>();
        }

        adapter = new OrderDetailsArrayAdapter(getActivity(), this, 0, list);
        listView.setAdapter(adapter);
        // Calling this again on each rebuild only sets the same context-menu listener on the list
        // view again.
        registerForContextMenu(listView);
        updateUI(list);
    }

    public void onOrderClick(OrderDetails orderDetails) {
        Log.v(TAG, "onOrderClick(...)");
        showOrderDetails(orderDetails);
    }

    @Override
    public void onRefresh() {
        Log.v(TAG, "onRefresh()");
        purchaseHistoryFragmentListener.onRefreshRequested();
    }

    /**
     * If Gson serialisation throws, the error is logged and no screen opens. Otherwise the JSON
     * goes out under ORDER_DETAILS, with IS_RECEIPT false.
     */
    public void showOrderDetails(OrderDetails orderDetails) {
        Log.v(TAG, "showOrderDetails(...)");
        String orderDetailsAsJson;

        try {
            Gson gson = new GsonBuilder().create();
            orderDetailsAsJson = gson.toJson(orderDetails);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return;
        }

        Intent intent = new Intent(getActivity(), NativeOrderDetailsActivity.class);
        intent.putExtra("ORDER_DETAILS", orderDetailsAsJson);
        intent.putExtra("IS_RECEIPT", false);
        intent.putExtra("ALLOW_POST_TO_FACEBOOK", allowPostToFacebook);
        // Started from the fragment, so the result comes back to this fragment's onActivityResult
        // with PURCHASE_DETAILS.
        startActivityForResult(intent, PURCHASE_DETAILS);
    }

    public void setAllowPostToFacebook(boolean allowPostToFacebook) {
        this.allowPostToFacebook = allowPostToFacebook;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult(...)");

        if (requestCode == PURCHASE_DETAILS) {
            // Result code 2: the order's favorite status was changed
            if (resultCode == 2) {
                Log.d(TAG, "Refresh list");
                // getLong returns 0 when ORDER_ID is absent, so updateOrderStatus then matches
                // only an order whose id equals 0.
                Long orderId = data.getExtras().getLong("ORDER_ID");
                boolean isFavorite = data.getExtras().getBoolean("IS_FAVORITE");
                updateOrderStatus(orderId, isFavorite);
            }
        }
    }

    /**
     * Stops at the first order whose id equals orderId. Example: with ORDER_TYPE ORDER_FAVORITE
     * and isFavorite false, the order is removed and the empty-state is checked again. With
     * ORDER_TYPE ORDER_ALL and isFavorite false, the order stays and its flag becomes false.
     */
    public void updateOrderStatus(Long orderId, boolean isFavorite) {
        Log.v(TAG, "updateOrderStatus(...)");
        Iterator<OrderDetails> iterator = orderDetailsList.iterator();
        while (iterator.hasNext()) {
            OrderDetails order = iterator.next();
            if (order.getOrderId().equals(orderId)) {
                /**
                 * If in favorite fragment, remove order from list
                 * If in purchase fragment, update order status
                 */
                if (ORDER_TYPE == OrderDetails.ORDER_FAVORITE && !isFavorite) {
                    // Removal goes through the iterator rather than the list, as the loop is still
                    // iterating it.
                    iterator.remove();
                    Log.d(TAG, "Order " + orderId + " removed from list");
                    updateUI(orderDetailsList);
                } else {
                    order.setFavorite(isFavorite);
                    Log.d(TAG, "Status updated for " + orderId);
                }
                break;
            }
        }
        // Runs even when no id matched. The adapter holds this same list object, so a removal or
        // flag change shows up after notification.
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows the no-items text for a null or empty list, picking the history or favorites message
     * by ORDER_TYPE. For any other type the text becomes visible but keeps whatever it said
     * before. A non-empty list hides it.
     */
    private void updateUI(List<OrderDetails> list) {
        Log.v(TAG, "updateUI(...)");
        if (list == null || list.isEmpty()) {
            textview_no_items.setVisibility(View.VISIBLE);
            if (ORDER_TYPE == OrderDetails.ORDER_ALL) {
                textview_no_items.setText(getString(R.string.message_no_history));
            } else if (ORDER_TYPE == OrderDetails.ORDER_FAVORITE) {
                textview_no_items.setText(getString(R.string.message_no_favorites));
            }
        } else {
            textview_no_items.setVisibility(View.GONE);
        }
    }

}
