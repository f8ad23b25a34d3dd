/*
 * Draggable linear layout that stores two values for the code that moves it: a dragged flag and
 * the card's index within its slot. This class stores both values and never reads them.
 */
package com.brideza.walletmaster.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DragView extends LinearLayout {
	private boolean onDragged;
	/**
	 * Set by WalletSlot.addView to the number of cards already in the slot, so the first card gets
	 * 0.
	 */
	private int indexAtSlot;

	public DragView(Context context) {
		super(context);
	}

	public DragView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isOnDragged() {
		return onDragged;
	}

	public void setOnDragged(boolean onDragged) {
		this.onDragged = onDragged;
	}

	public int getIndexAtSlot() {
		return indexAtSlot;
	}

	public void setIndexAtSlot(int indexAtSlot) {
		this.indexAtSlot = indexAtSlot;
	}
}
