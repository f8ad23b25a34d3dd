package com.brideza.walletmaster.domain;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A payment of an order: the amount and the tender it is paid with (null until one is chosen).
 */
public class Payment implements Serializable {
    private static final long serialVersionUID = 3390185046224728172L;
    private Long id;
    private BigDecimal amount;
    private Tender tender;

    public void setId(Long id) {
        this.id = id;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Tender getTender() {
        return tender;
    }

    public void setTender(Tender tender) {
        this.tender = tender;
    }
}
