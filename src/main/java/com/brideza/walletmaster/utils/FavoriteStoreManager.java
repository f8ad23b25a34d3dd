package com.brideza.walletmaster.utils;

import android.content.Context;
import android.util.Log;

import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.domain.Store;
import com.brideza.walletmaster.domain.StoreCard;
import com.brideza.walletmaster.service.HaloServices;
import com.brideza.walletmaster.service.StoreService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Process-wide cache of the user's favourite store cards. A position is slot * MAX_CARDS_PER_SLOT
 * + index in slot, giving 0 to 19 over 4 slots; for example, 13 is slot 2, index 3.
 */
public class FavoriteStoreManager {
	protected final String TAG = "com.brideza.walletmaster.utils.FavoriteStoreManager";

	public interface FavoriteStoreManagerDelegate {
		public void didFindFavoriteStores(List<StoreCard> cards);
	}

	private final static int MAX_SLOTS = 4;
	private final static int MAX_CARDS_PER_SLOT = 5;

	private static FavoriteStoreManager shared;
	private List<StoreCard> cards;
	private boolean favoritesChanged;

	public FavoriteStoreManager() {
		favoritesChanged = false;
		cards = new ArrayList<StoreCard>();
	}

	public static synchronized FavoriteStoreManager getInstance() {
		if (shared == null) {
			shared = new FavoriteStoreManager();
		}
		return shared;
	}

	/**
	 * Matches on store id, and the first match wins. Store ids must not be null.
	 */
	public synchronized StoreCard findCardForStore(Store store) {
		Log.v(TAG, "findCardForStore(...)");
		for (StoreCard card : cards) {
			if (card.getStore().getStoreId().equals(store.getStoreId())) {
				Log.d(TAG, "findCardForStore(...) card: " + card);
				return card;
			}
		}
		return null;
	}

	public synchronized boolean isFavorite(Store store) {
		return findCardForStore(store) != null;
	}

	public synchronized List<StoreCard> findCardsInSlot(int slotNumber) {
		Log.v(TAG, "findCardsInSlot(...)");
		List<StoreCard> slot = new ArrayList<StoreCard>();

		for (StoreCard card : cards) {
			// Integer division gives the slot; for example, 7 / 5 = 1.
			if (card.getPosition() / FavoriteStoreManager.MAX_CARDS_PER_SLOT == slotNumber) {
				slot.add(card);
			}
		}

		return slot;
	}

	public synchronized StoreCard findCardInPosition(int position) {
		Log.v(TAG, "findCardInPosition(...)");
		for (StoreCard card : cards) {
			if (card.getPosition() == position) {
				return card;
			}
		}
		return null;
	}

	/**
	 * Scans slot by slot, so the lowest free position is filled first. Returns -1 when all 20
	 * positions are taken.
	 */
	public int findAvailablePosition() {
		Log.v(TAG, "findAvailablePosition()");

		for (int i = 0; i < MAX_SLOTS; i++) {
			for (int j = 0; j < MAX_CARDS_PER_SLOT; j++) {
				int candidate = i * MAX_CARDS_PER_SLOT + j;
				if (findCardInPosition(candidate) == null) {
					return candidate;
				}
			}
		}
		return -1;
	}

	public int count() {
		return cards.size();
	}

	/**
	 * Push the current status of cards to the store service.
	 * 
	 * @param context
	 *            A Context suitable for Service methods
	 */
	public synchronized void save(Context context) {
		HaloServices.getInstance().getStoreService().updateFavoriteStores(context, cards, null);
	}

	public synchronized void clearCards() {
		cards.clear();
	}

	/**
	 * return if we have locally cached cards, otherwise fetch them from the
	 * store service
	 * 
	 * @param context
	 *            A Context suitable for service methods
	 * @param delegate
	 *            delegate to inform when done
	 */
	public synchronized void findStoreCardsForDelegate(final Context context,
			final FavoriteStoreManagerDelegate delegate) {
		Log.v(TAG, "findStoreCardsForDelegate(...)");

		// No cached cards, or they changed: fetch them again
		if (cards == null || cards.size() == 0 || favoritesChanged) {
			// When the service answers, the callback sets cards and clears favoritesChanged. A
			// null result becomes an empty list, and dataError is not passed on.
			HaloServices.getInstance().getStoreService()
					.findFavoriteStores(context, new StoreService.PartialStoreServiceDelegate() {
						@Override
						public void didFindFavoriteStores(List<StoreCard> foundCards, DataError dataError) {
							if (foundCards == null) {
								cards = new ArrayList<StoreCard>();
							} else {
								cards = foundCards;
							}
							if (delegate != null) {
								delegate.didFindFavoriteStores(cards);
							}
							favoritesChanged = false;
						}
					});
		} else {
			// Cached and unchanged: the delegate gets the cached list at once.
			if (delegate != null) {
				delegate.didFindFavoriteStores(cards);
			}
		}
	}

	/**
	 * make this store favorite
	 * 
	 * @param store
	 *            store desired
	 * @param favorite
	 *            true if you want the store to be in the list of favorites
	 * @return false if there is no space for that thing
	 */
	public synchronized boolean setFavorite(Context context, Store store, boolean favorite) {
		Log.v(TAG, "setFavorite(...)");
		StoreCard card = findCardForStore(store);
		if (card == null) {
			if (favorite) {
				// only add a card if the user wants a favorite
				int position = findAvailablePosition();
				if (position == -1) {
					// no room at this inn
					return false;
				} else {
					card = new StoreCard();
					card.setStore(store);
					card.setPosition(position);
					cards.add(card);
				}
			}
		} else {
			if (favorite == false) {
				// card is already present, but user wants to unfavorite
				// Once it's not a favorite, we remove it from the list
				// altogether
				List<StoreCard> slot = findCardsInSlot(card.getPosition() / MAX_CARDS_PER_SLOT);

				// Slide down anything in the slot that was below it
				for (int i = 0; i < slot.size(); i++) {
					StoreCard otherCardInSlot = slot.get(i);

					if (otherCardInSlot.getPosition() > card.getPosition()) {
						otherCardInSlot.setPosition(otherCardInSlot.getPosition() - 1);
					}
				}

				cards.remove(card);
			}
		}
		save(context);
		return true;
	}

	/**
	 * Only the positions swap; the two cards may be in different slots.
	 */
	public synchronized void swapStoreCards(Context context, StoreCard aCard, StoreCard anotherCard) {
		Log.v(TAG, "swapStoreCards(...)");
		// swapping the position of 2 cards
		int position = aCard.getPosition();
		aCard.setPosition(anotherCard.getPosition());
		anotherCard.setPosition(position);
		save(context);
	}

	/**
	 * Move a card to a new slot
	 * 
	 * @param context
	 *            A Context suitable for calling service methods
	 * @param card
	 *            the card to move
	 * @param newSlot
	 *            the 0 indexed slot you want the card to move to
	 * @return true if the cards moved
	 */
	public synchronized boolean moveCardToSlot(Context context, StoreCard card, int newSlot) {
		Log.v(TAG, "moveCardToSlot(...)");
		int n = findCardsInSlot(newSlot).size();
		// A full slot refuses the card and leaves every position untouched.
		if (n == MAX_CARDS_PER_SLOT) {
			// full!
			return false;
		} else {
			int oldPosition = card.getPosition();
			card.setPosition(newSlot * MAX_CARDS_PER_SLOT);
			for (StoreCard aCard : cards) {
				if (aCard != card) {
					if (aCard.getPosition() / MAX_CARDS_PER_SLOT == newSlot) {
						// if this card is in the new row, move it down; a card below the moved
						// one in its own row keeps its place
						if (newSlot != oldPosition / MAX_CARDS_PER_SLOT || aCard.getPosition() < oldPosition) {
							aCard.setPosition(aCard.getPosition() + 1);
						}
					} else if (aCard.getPosition() / MAX_CARDS_PER_SLOT == oldPosition / MAX_CARDS_PER_SLOT
							&& aCard.getPosition() > oldPosition) {
						// if this card is in the old row below the moved card, move it up
						aCard.setPosition(aCard.getPosition() - 1);
					}
				}
			}
			save(context);
			return true;
		}
	}

	/**
	 * Removes every card for the store. Unlike setFavorite, it neither closes the gap nor saves.
	 */
	public void removeCard(Store store) {
		for (Iterator<StoreCard> iterator = cards.iterator(); iterator.hasNext();) {
			StoreCard card = iterator.next();
			if (card.getStore().getStoreId().equals(store.getStoreId())) {
				Log.d(TAG, "Removing store card");
				iterator.remove();
			}
		}
	}

	public boolean isFavoritesChanged() {
		return favoritesChanged;
	}

	public void setFavoritesChanged(boolean favoritesChanged) {
		Log.v(TAG, "setFavoritesChanged: " + favoritesChanged);
		this.favoritesChanged = favoritesChanged;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<StoreCard> getCards() {
		return cards;
	}

	/**
	 * The list is kept as given. A null list makes count and the finder methods throw.
	 */
	public void setCards(List<StoreCard> cards) {
		this.cards = cards;
	}
}
