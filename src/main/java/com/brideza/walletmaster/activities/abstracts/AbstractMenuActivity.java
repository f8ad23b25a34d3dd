/*
 * Declares the two callbacks a menu activity must supply: one for a changed order and one for a
 * changed state.
 */
package com.brideza.walletmaster.activities.abstracts;

import android.support.v4.app.FragmentActivity;

public abstract class AbstractMenuActivity extends FragmentActivity {
  public abstract void orderUpdated();

  public abstract void updateState();
}
