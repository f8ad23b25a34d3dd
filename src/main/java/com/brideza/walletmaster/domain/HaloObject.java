/*
 * Shared contract for domain objects that expose a boxed Long identifier through getId.
 */
package com.brideza.walletmaster.domain;

public interface HaloObject {

    Long getId();
}
