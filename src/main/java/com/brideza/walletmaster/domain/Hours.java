package com.brideza.walletmaster.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * Opening hours for one day. dayOfWeek is 0 = Sunday … 6 = Saturday; openTime and closeTime are
 * seconds past midnight, and a closeTime before openTime means the store closes after midnight.
 * overrideDate is set on override entries only and is parsed by Gson's default Date handling.
 */
public class Hours implements Serializable {
    private static final long serialVersionUID = -7365126082390178243L;
    private int dayOfWeek;
    private int openTime;
    private int closeTime;
    private Date overrideDate;

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public int getOpenTime() {
        return openTime;
    }

    public int getCloseTime() {
        return closeTime;
    }

    public Date getOverrideDate() {
        return overrideDate;
    }
}
