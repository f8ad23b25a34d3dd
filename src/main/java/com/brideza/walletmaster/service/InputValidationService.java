/*
 * The isValid checks, passwordsMatch and isCurrentPasswordValid return false on null or empty
 * input before applying their rule, using Android's TextUtils and Patterns.
 */
package com.brideza.walletmaster.service;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * A class to centralize the logic for determining if form elements are
 * valid.
 *
 */
public class InputValidationService {
    public static final int MIN_PASSWORD_LENGTH = 6;
    public static final int MIN_CARD_NUMBER_LENGTH = 4;

    public static boolean isEmptyText(String text) {
        return TextUtils.isEmpty(text);
    }

    public static boolean isValidEmail(String email) {
        return TextUtils.isEmpty(email) ? false : Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidCardNumber(String number) {
        // The number must be digits only and strictly longer than MIN_CARD_NUMBER_LENGTH: "1234"
        // fails and "12345" passes.
        return !(TextUtils.isEmpty(number) || !TextUtils.isDigitsOnly(number) || number.length() <= MIN_CARD_NUMBER_LENGTH);
    }

    public static boolean isValidNumber(String number) {
        return !(TextUtils.isEmpty(number) || !TextUtils.isDigitsOnly(number));
    }

    public static boolean isValidPhone(String phone) {
        return TextUtils.isEmpty(phone) ? false : Patterns.PHONE.matcher(phone).matches();
    }

    public static boolean isValidPassword(String password) {
        // Checks length only, at least MIN_PASSWORD_LENGTH: "abcdef" passes and "abcde" fails.
        return !(TextUtils.isEmpty(password) || password.length() < MIN_PASSWORD_LENGTH);
    }

    public static boolean passwordsMatch(String password1, String password2) {
        return !(TextUtils.isEmpty(password1) || TextUtils.isEmpty(password2) || !password1.equals(password2));
    }

    public static boolean isCurrentPasswordValid(String userInput) {
        // Compares against the password held on the cached logged-in consumer, so a consumer must
        // be logged in when this is called.
        return !(TextUtils.isEmpty(userInput) || !userInput.equals(HaloServices.getInstance().getAuthenticationService().loggedInConsumer().getPassword()));
    }
}
