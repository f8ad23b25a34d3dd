/*
 * Wraps five order endpoints of the remote API: purchase history, order submission, order data for
 * a list of line items, favorite marking and emailed receipts. Each method builds a relative path,
 * sometimes with query parameters or a store or order id. It then creates one AsyncRequest for
 * that path and relays the Response's error and raw body unchanged to the caller's DataCallback.
 * The class holds no fields beyond the log tag and the path constants.
 */
package com.brideza.walletmaster.dao;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.brideza.walletmaster.domain.FavoriteOrder;
import com.brideza.walletmaster.domain.MobileOrder;
import com.brideza.walletmaster.domain.Order;
import com.brideza.walletmaster.domain.OrderDetails;
import com.brideza.walletmaster.domain.OrderLineItem;
import com.brideza.walletmaster.domain.Store;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Order endpoints. Each call hands the caller (error, body), and error is null only after a 2xx
 * reply.
 */
public class OrderDaoAPIImpl extends AbstractDaoAPIImpl implements OrderDao {

	private final String TAG = this.getClass().getName();
	
	/**
	 * These are relative paths. The templates that hold %qi are passed with an id to pathWithIds
	 * rather than used as they stand.
	 */
	private static final String PURCHASE_HISTORY = "/profiles/orders";
	private static final String SUBMIT_ORDER = "/stores/%qi/orders";
	private static final String GET_ORDER_DATA = "/stores/%qi/orders/data";
	private static final String SET_AS_FAVORITE = "/stores/orders/favorites";
	private static final String SEND_EMAIL_RECEIPT = "/profiles/orders/%qi/emailReceipt";
	
    @Override
    public void purchaseHistory(Context context, int orderType, Store store, final DataCallback callback) {
    	Log.v(TAG, "purchaseHistory(...)");

    	String url = OrderDaoAPIImpl.PURCHASE_HISTORY;

    	Uri.Builder builder = new Uri.Builder();
    	
    	// Only the favorite order type adds this filter; any other orderType value sends no
    	// favorite parameter.
    	if (orderType == OrderDetails.ORDER_FAVORITE) {
    		builder.appendQueryParameter("favorite", String.valueOf(true));
    	}
    	
    	// The store must have a non-null id, since toString is called on it. With the favorite
    	// type and store id 7, the built Uri prints as "?favorite=true&storeId=7", giving
    	// "/profiles/orders?favorite=true&storeId=7". With neither filter it prints as an empty
    	// string and the path stays bare.
    	if (store != null) {
    		builder.appendQueryParameter("storeId", store.getStoreId().toString());
    	}
    	
    	Uri urlParams = builder.build();

    	if (urlParams != null) {
    		url += urlParams;
    	}
    	
    	AsyncRequest request = new AsyncRequest(context, url);
    	// A GET with no body. The raw response text reaches the caller whether or not the call
    	// failed.
    	request.sendRequest(AsyncRequest.METHOD.GET, null, new ResponseCallback() {
           @Override
           public void performCallback(Response response) {
               callback.performCallback(response.getError(), response.getOriginalResponse());
           }
       });
    }

    @Override
    public void submitOrder(final Context context, final Order order, final DataCallback callback) {
    	Log.v(TAG, "submitOrder(...)");
    	
    	// The order must carry a store with an id, or this line throws before any request is made.
    	String path = pathWithIds(OrderDaoAPIImpl.SUBMIT_ORDER, order.getStore().getStoreId());
    	
    	AsyncRequest request = new AsyncRequest(context, path);
    	// The order is converted to its MobileOrder form, and that object, not the Order itself,
    	// is the POST body.
    	MobileOrder params = order.toMobileOrder(order);
    	request.sendRequest(AsyncRequest.METHOD.POST, params, new ResponseCallback() {
           @Override
           public void performCallback(Response response) {
        	   callback.performCallback(response.getError(), response.getOriginalResponse());
           }
       });
    }

	@Override
	public void setAsFavoriteOrder(Context context, OrderDetails orderDetails, boolean isFavorite, final DataCallback callback) {
		
    	Log.v(TAG, "setAsFavoriteOrder(...)");
    	
    	AsyncRequest request = new AsyncRequest(context, OrderDaoAPIImpl.SET_AS_FAVORITE);
    	
    	Map<String, FavoriteOrder> params = new HashMap<String, FavoriteOrder>();
    	FavoriteOrder favoriteOrder = new FavoriteOrder();
    	// The flag sent is the opposite of isFavorite, so passing true sends favorite=false and
    	// passing false sends favorite=true.
    	favoriteOrder.setFavorite(!isFavorite);
    	favoriteOrder.setOrderNumber(orderDetails.getOrderId());
    	// The body is a map that wraps the FavoriteOrder under the single key "order".
    	params.put("order", favoriteOrder);

    	request.sendRequest(AsyncRequest.METHOD.PUT, params, new ResponseCallback() {
	    	@Override
	        public void performCallback(Response response) {
	     	   callback.performCallback(response.getError(), response.getOriginalResponse());
	        }
	    });
	}

	@Override
	public void sendEmailReceipt(Context context, Long orderId, final DataCallback callback) {

    	Log.v(TAG, "sendEmailReceipt(...)");
    	
    	// The order id is passed with the receipt template to pathWithIds, and the POST below
    	// carries no body.
    	String path = pathWithIds(OrderDaoAPIImpl.SEND_EMAIL_RECEIPT, orderId);
    	
    	Log.i(TAG, "path: "+path);
    	
    	AsyncRequest request = new AsyncRequest(context, path);
    	request.sendRequest(AsyncRequest.METHOD.POST, null, new ResponseCallback() {
           @Override
           public void performCallback(Response response) {
        	   callback.performCallback(response.getError(), response.getOriginalResponse());
           }
       });
	}

	@Override
	public void getOrderData(Context context, Order order, final DataCallback callback) {

    	Log.v(TAG, "getOrderData(...)");
    	
    	String path = pathWithIds(OrderDaoAPIImpl.GET_ORDER_DATA, order.getStore().getStoreId());
    	
    	AsyncRequest request = new AsyncRequest(context, path);
    	// The order's line item list is the PUT body, while the store id taken from the order
    	// selects the path.
    	List<OrderLineItem> params = order.getOrderLineItems();
    	request.sendRequest(AsyncRequest.METHOD.PUT, params, new ResponseCallback() {
           @Override
           public void performCallback(Response response) {
    			// Logs the raw body at debug level before handing it on.
    			Log.d(TAG, "getOrderData response: " + response.getOriginalResponse());
        	   callback.performCallback(response.getError(), response.getOriginalResponse());
           }
       });
	}

}
