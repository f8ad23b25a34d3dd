/*
 * Wraps a list of HaloObjects as one HaloObject; it has no id of its own, so getId returns null,
 * and the list is stored as given.
 */
package com.brideza.walletmaster.domain;

import java.io.Serializable;
import java.util.List;

public class ResultSet implements HaloObject, Serializable {

    private static final long serialVersionUID = -5007465609392595280L;
    @Override
    public Long getId() {
        return null;
    }

    private List<HaloObject> results;

    public ResultSet(List<HaloObject> results) {
        super();
        this.results = results;
    }

    public List<HaloObject> getResults() {
        return results;
    }
}
