/*
 * Declares setter and getter pairs for app preferences: the Facebook access token and posting
 * choices, the signed-in user and profile, the store list, and scan-and-pay and ordering switches.
 * It also covers first-run and first-order flags, logo, landing and web page URLs, the primary
 * email, and three separate visual settings. The contract states no ordering between calls and no
 * defaults for unset values.
 */
package com.brideza.walletmaster.service;

import com.facebook.AccessToken;
import com.brideza.walletmaster.domain.ConsumerProfile;
import com.brideza.walletmaster.domain.ConsumerUser;
import com.brideza.walletmaster.domain.Store;
import com.brideza.walletmaster.domain.ui.AppTheme;
import com.brideza.walletmaster.domain.ui.ColorScheme;

import java.util.List;

public interface PreferencesService {

    public void setFbAccessToken(AccessToken fbAccessToken);

    public AccessToken getFbAccessToken();

    public void setUser(ConsumerUser user);

    public ConsumerUser getUser();

    /**
     * Paired with setFbManualPostCount; the contract puts no bound on the count.
     */
    public int getFbManualPostCount();

    public void setFbManualPostCount(int manualPostCount);

    public boolean isFbNeverAsk();

    public void setFbNeverAsk(boolean neverAsk);

    public void setProfile(ConsumerProfile profile);

    public ConsumerProfile getProfile();

    /**
     * The contract does not say whether the list is copied, so callers should not rely on later
     * edits to it being either reflected or isolated.
     */
    public void setStores(List<Store> stores);

    public List<Store> getStores();

    public boolean isScanAndPayEnabled();

    public void setScanAndPayEnabled(boolean enable);

    public void setAppFirstRun(boolean firstRun);

    /**
     * Reads the flag written by setAppFirstRun.
     */
    public boolean isAppFirsRun();

    public boolean isOrderingEnabled();

    public void setOrderingEnabled(boolean enabled);

    public boolean isFirstOrder();

    public void setFirstOrder(boolean firstOrder);

    public void setAppLogoUrl(String appLogoUrl);

    public String getAppLogoUrl();

    public String getLandingPageUrl();

    public void setLandingPageUrl(String landingPageUrl);

    public String getWebPageUrl();

    public void setWebPageUrl(String webPageUrl);

    public String getPrimaryEmailAddress();

    public void setPrimaryEmailAddress(String primaryEmailAddress);

    public void setColorScheme(ColorScheme colorScheme);

    public ColorScheme getColorScheme();

    public void setWelcomeTourTheme(String theme);

    /**
     * The setter takes a String while this returns UiService.Theme, so an implementation converts
     * between the two and a caller cannot assume the string comes back unchanged.
     */
    public UiService.Theme getWelcomeTourTheme();

    /**
     * AppTheme is held apart from ColorScheme and the welcome tour theme, so setting one leaves
     * the others as they were.
     */
    public void setAppTheme(AppTheme appTheme);

    public AppTheme getAppTheme();

}
