package com.brideza.walletmaster.domain;

import java.io.Serializable;

/**
 * A discount of a modifier group. The app reads none of its values, so Gson skips every key.
 */
public class Discount implements Serializable {
    private static final long serialVersionUID = 6074125832791602841L;
}
