/*
 * Holds the user's profile fields and a nested ConsumerAddress through plain getters and setters.
 * profileId has a getter but no setter, so code here cannot assign it and it stays null on a
 * profile built locally.
 */
package com.brideza.walletmaster.domain;

/**
 * The user's profile as sent and returned by /profile and /profiles. The password is only set when
 * a profile is created.
 */
public class ConsumerProfile {
    private Long profileId;
    private String firstName;
    private String lastName;
    private String emailAddress;
    private String phoneNumber;
    private String password;
    /**
     * May be null; getAddress returns it as is, so callers reading its fields need their own null
     * check.
     */
    private ConsumerAddress address;
    /**
     * A primitive, so it is false until set, never null.
     */
    private boolean fbAllowAutoShare;

    public Long getProfileId() {
        return profileId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * @return the display name: first name, a space, last name
     */
    public String getFullname() {
        // Joins the two fields without null checks, so a missing part shows as the text "null":
        // first name "A" with no last name gives "A null".
        return firstName + " " + lastName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public ConsumerAddress getAddress() {
        return address;
    }

    public void setAddress(ConsumerAddress address) {
        this.address = address;
    }

    public boolean isFbAllowAutoShare() {
        return fbAllowAutoShare;
    }

    public void setFbAllowAutoShare(boolean fbAllowAutoShare) {
        this.fbAllowAutoShare = fbAllowAutoShare;
    }
}
