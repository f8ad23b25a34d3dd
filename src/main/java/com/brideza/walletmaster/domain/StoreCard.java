package com.brideza.walletmaster.domain;

/**
 * One favourite store in the wallet. position is slot * 5 + index in the slot (0 … 19). getId
 * returns the store's id.
 */
public class StoreCard implements HaloObject {
    private Store store;
    private int position;

    @Override
    public Long getId() {
        return store == null ? null : store.getStoreId();
    }

    public Store getStore() {
        return store;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
