/*
 * A group of modifier choices for a menu item. It holds an id, a name, a repeat count, flags for
 * closing, combo and price handling, a list of MenuLineItemWithModifiers, and a list of discounts.
 * Since each modifier can hold its own groups, groups nest recursively. The transient isSatisfied
 * flag records whether the user's current selections meet the group's needs.
 */
package com.brideza.walletmaster.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ModifierGroup implements HaloObject, Serializable {

    private static final long serialVersionUID = 7637568897729083296L;
    private Long modifierGroupId;
    private String modifierGroupName;
    /**
     * Defaults to 0 when no value is set.
     */
    private int repeatTimes;
    private boolean allowClose;

    /**
     * Its accessors are named isCombo and setCombo, so the bean property is combo, not isCombo.
     */
    private boolean isCombo;
    private boolean ignorePrice;
    private List<MenuLineItemWithModifiers> modifiers = new ArrayList<MenuLineItemWithModifiers>();
    /**
     * Starts empty rather than null, as does modifiers.
     */
    private List<Discount> discounts = new ArrayList<Discount>();
    
    /**
     * Transient - if the modifier group is satisfied with the modifiers selected (by the user)
     */
    private transient boolean isSatisfied = false;


    @Override
    public Long getId() {
        // Returns the boxed modifierGroupId, so the result is null until an id is set.
        return this.modifierGroupId;
    }
    
    public Long getModifierGroupId() {
        return modifierGroupId;
    }

    public void setModifierGroupId(Long modifierGroupId) {
        this.modifierGroupId = modifierGroupId;
    }

    public String getModifierGroupName() {
        return modifierGroupName;
    }

    public void setModifierGroupName(String modifierGroupName) {
        this.modifierGroupName = modifierGroupName;
    }

    public int getRepeatTimes() {
        return repeatTimes;
    }

    public void setRepeatTimes(int repeatTimes) {
        this.repeatTimes = repeatTimes;
    }

    public boolean isAllowClose() {
        return allowClose;
    }

    public void setAllowClose(boolean allowClose) {
        this.allowClose = allowClose;
    }

    public boolean isCombo() {
        return isCombo;
    }

    public void setCombo(boolean isCombo) {
        this.isCombo = isCombo;
    }

    public boolean isIgnorePrice() {
        return ignorePrice;
    }

    public void setIgnorePrice(boolean ignorePrice) {
        this.ignorePrice = ignorePrice;
    }

    public List<MenuLineItemWithModifiers> getModifiers() {
        return modifiers;
    }

    public void setModifiers(List<MenuLineItemWithModifiers> modifiers) {
        this.modifiers = modifiers;
    }

    public List<Discount> getDiscounts() {
        return discounts;
    }

    public void setDiscounts(List<Discount> discounts) {
        this.discounts = discounts;
    }

    /**
     * The flag is transient, so a deserialized group reads false here, the same as a new one,
     * until it is set again.
     */
    public boolean isSatisfied() {
        return isSatisfied;
    }

    public void setSatisfied(boolean isSatisfied) {
        this.isSatisfied = isSatisfied;
    }

    /**
     * Prints the whole nested tree, because each modifier's toString prints its own modifier
     * groups in turn.
     */
    @Override
    public String toString() {
        return "ModifierGroup [modifierGroupId=" + modifierGroupId + ", modifierGroupName="
                + modifierGroupName + ", repeatTimes=" + repeatTimes + ", allowClose=" + allowClose
                + ", isCombo=" + isCombo + ", ignorePrice=" + ignorePrice + ", modifiers="
                + modifiers + ", discounts=" + discounts + ", isSatisfied=" + isSatisfied + "]";
    }
}
