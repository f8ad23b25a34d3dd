/*
 * Contract for order operations, each reporting through a DataCallback: purchase history for a
 * store, an order's data, submitting an order, marking order details as favorite or not, and
 * emailing a receipt.
 */
package com.brideza.walletmaster.dao;

import android.content.Context;

import com.brideza.walletmaster.domain.Order;
import com.brideza.walletmaster.domain.OrderDetails;
import com.brideza.walletmaster.domain.Store;

public interface OrderDao {

	void purchaseHistory(Context context, int orderType, Store store, DataCallback callback);
	
	void getOrderData(Context context, Order order, DataCallback callback);
	
	void submitOrder(Context context, Order order, DataCallback callback);

	void setAsFavoriteOrder(Context context, OrderDetails orderDetails, boolean isFavorite, DataCallback callback);
	
	void sendEmailReceipt(Context context, Long orderID, DataCallback callback);
}
