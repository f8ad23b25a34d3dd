/*
 * Frame for one wallet slot that stacks LocationCards vertically as they are added. Each card gets
 * a fixed-size layout with top-centred gravity. The first card's top margin comes from a per-slot
 * height resource minus an overlap gap, and each later card sits a fixed padding below the
 * previous one. Adding a card also records its index in the slot and rewrites its StoreCard
 * position from slotId, so setSlotId should be called before cards are added.
 */
package com.brideza.walletmaster.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.defines.IDefine;

public class WalletSlot extends FrameLayout {
	protected final String TAG = "com.brideza.walletmaster.ui.layout.WalletSlot";
	private int slotId;
	/**
	 * Card size is read once from dimension resources and truncated to whole pixels.
	 */
	private final int storecard_width;
	private final int storecard_height;
	/**
	 * Rebuilt on each addView and handed to the card being added.
	 */
	FrameLayout.LayoutParams lp;
	FrameLayout.LayoutParams mlp;

	public WalletSlot(Context context, AttributeSet attrs) {
		super(context, attrs);
		storecard_width = (int) getResources().getDimension(R.dimen.store_card_width);
		storecard_height = (int) getResources().getDimension(R.dimen.store_card_height);
	}

	@Override
	public void addView(View v) {
		Log.v(TAG, "addView(...)");
		LocationCard card = (LocationCard) v;
		int numOfChildren = getChildCount();
		if (numOfChildren > 0) {
			LocationCard lstCard = (LocationCard) getChildAt(numOfChildren - 1);
			FrameLayout.LayoutParams lp_lstCard = (FrameLayout.LayoutParams) lstCard.getLayoutParams();
			lp = new FrameLayout.LayoutParams(storecard_width, storecard_height);
			// Stacks below the newest card; for example, a previous topMargin of 100 with a
			// padding of 20 gives 120.
			lp.topMargin = lp_lstCard.topMargin + (int) getResources().getDimension(R.dimen.store_slotcards_padding);
			lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		} else {
			lp = new FrameLayout.LayoutParams(storecard_width, storecard_height);
			lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

			// initial height for any Slot
			int height = getHeight();
			lp.topMargin = height;

			// the virtual height for the each wallet slot
			int slot_height = (int) getResources().getDimension(R.dimen.slot1_height);

			// slotId 0, and any id outside 1 to 3, keeps the slot1_height default; ids 1, 2 and 3
			// map to slot2, slot3 and slot4 heights.
			if (slotId == 1) {
				slot_height = (int) getResources().getDimension(R.dimen.slot2_height);
			} else if (slotId == 2) {
				slot_height = (int) getResources().getDimension(R.dimen.slot3_height);
			} else if (slotId == 3) {
				slot_height = (int) getResources().getDimension(R.dimen.slot4_height);
			}

			// keep the first card in each slot visible,
			// overlapping_gap defines how much of it shows
			lp.topMargin = slot_height - (int) getResources().getDimension(R.dimen.store_card_overlapping_gap);

		}
		card.setIndexAtSlot(numOfChildren);

		Log.d(TAG, "card's position=" + card.getFavStoreCard().getPosition() + " card's added postion="
				+ (slotId * IDefine.Constants.MAX_NUM_CARDS_PER_SLOT + numOfChildren));

		// update a card with its new positon
		card.getFavStoreCard().setPosition(slotId * IDefine.Constants.MAX_NUM_CARDS_PER_SLOT + numOfChildren);

		// Params are set on the card before the frame adds it, so the first layout already uses
		// them.
		card.setLayoutParams(lp);
		super.addView(card);
	}

	public int getSlotId() {
		return slotId;
	}

	public void setSlotId(int slotId) {
		this.slotId = slotId;
	}

	@Override
	public String toString() {
		return "WalletSlot [slotId=" + slotId + ", storecard_width=" + storecard_width + ", storecard_height="
				+ storecard_height + "]";
	}
}
