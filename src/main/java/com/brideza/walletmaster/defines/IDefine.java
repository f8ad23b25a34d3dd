/*
 * Groups app-wide constants into nested static classes: brand and power names read from Android
 * string resources, numeric limits, web URLs built by joining a base URL with path pieces, and
 * activity request codes. Each value that calls WalletMasterApplication.getInstance() is resolved
 * when its nested class is first loaded, so the application instance must already exist by then.
 */
package com.brideza.walletmaster.defines;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.utils.WalletMasterApplication;

public class IDefine {

    public static class Brand_Const {

        public static final String APPNAME = WalletMasterApplication.getInstance().getString(R.string.app_name);
        public static final String PUSH_NOTIFICATION_ACCT = WalletMasterApplication.getInstance()
                .getResources().getString(R.string.push_notification_acct);
    }

    public static class Constants {

        public static final String POWERNAME = WalletMasterApplication.getInstance().getString(
                R.string.powername);
        public static final String REALM = "Vivolicious";
        public static final int PUSH_NOTIFICATION = 12346;

        public static final long LOCATION_UPDATE_MIN_INTERVAL = 1000;
        public static final float LOCATION_UPDATE_MIN_DISTANCE = 100;
        public static final int MAX_NUM_SLOTS = 4;
        public static final int MAX_NUM_CARDS_PER_SLOT = 5;
        public static final int T1 = 20;
        public static final int T2 = 18;
        public static final int T3 = 16;
        public static final int T4 = 14;
        public static final int T5 = 12;
    }
    
    public static class URIs {
        
        /**
         * BASE_URL is read once, when URIs loads. The other URLs are joined from it at that same
         * moment, so assigning a new BASE_URL later leaves them unchanged; with base B,
         * WEB_BASE_LOGON_URL is B + "mobile/logon".
         */
        public static String BASE_URL = WalletMasterApplication.getInstance().getBaseUrl();
        public static String WEB_BASE_URL = BASE_URL + "mobile/";
        public static String WEB_BASE_LOGON_URL = WEB_BASE_URL + "logon";
        public static String WEB_BASE_PROFILE_URL = WEB_BASE_URL + "profile";
        public static String WEB_BASE_OFFERDETAILS_URL = WEB_BASE_URL + "offerdetails/";
        public static String WEB_BASE_RECEIPT_URL = WEB_BASE_URL + "receipt/";
        public static String WEB_BASE_CONFIRM_PAYMENT_URL = WEB_BASE_URL + "confirm_payment_method/";
        /**
         * The literal %qi token and the backbutton=1 query stay in the string as written, so
         * callers must replace the token themselves; String.format would reject the %q conversion.
         */
        public static String WEB_BASE_PURCHASE_HISTORY_URL = WEB_BASE_URL +"purchase_history/%qi?backbutton=1";
        public static String WEB_BASE_VIEWING_FAVORITE_ORDER = WEB_BASE_URL +"favorites/%qi?backbutton=1";
    }

    /**
     * The codes run 0 to 3 and must stay distinct so that each result can be matched to the
     * request that started it.
     */
    public static class Activity_Requests {
        public static final int REQUEST_LOGIN = 0;
        public static final int VERIFY_CARD = 1;
        public static final int ADD_CARD = 2;
        public static final int PROMPT_MODS = 3;
    }
}
