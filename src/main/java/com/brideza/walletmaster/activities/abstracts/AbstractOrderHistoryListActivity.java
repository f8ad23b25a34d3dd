/*
 * Declares the single callback an order-history list activity must supply, which takes the order
 * number of a clicked entry.
 */
package com.brideza.walletmaster.activities.abstracts;

import android.support.v4.app.FragmentActivity;

public abstract class AbstractOrderHistoryListActivity extends FragmentActivity {

  public abstract void setOrderDetailsClickedOrderNumber(Long orderNumber);

}
