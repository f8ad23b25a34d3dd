/*
 * Contract for an indicator bound to a ViewPager that hears page changes itself and can forward
 * them to another listener.
 */
package com.brideza.walletmaster.ui.component;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

	void setViewPager(ViewPager view);
	void setViewPager(ViewPager view, int initialPosition);
	void setCurrentItem(int item);
	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

}
