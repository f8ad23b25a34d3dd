package com.brideza.walletmaster.domain;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A charge on an order: the tip when the name is "TIPAMOUNT", otherwise a tax or fee.
 */
public class Charge implements HaloObject, Serializable {
    private static final long serialVersionUID = -2871640391837305571L;
    private Long id;
    private String name;
    private BigDecimal amount;

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
