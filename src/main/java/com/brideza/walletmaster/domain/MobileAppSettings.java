/*
 * Serializable set of app settings: two feature flags, landing page, web page and logo URLs, a
 * welcome tour theme name, and ColorScheme and AppTheme objects. The class has no logic beyond
 * accessors and toString. The flags are boxed Booleans, so null means unset and is distinct from
 * false.
 */
package com.brideza.walletmaster.domain;

import com.brideza.walletmaster.domain.ui.AppTheme;
import com.brideza.walletmaster.domain.ui.ColorScheme;

import java.io.Serializable;

public class MobileAppSettings implements Serializable {

    private static final long serialVersionUID = 8804055417824476302L;
    /**
     * Unboxing a null flag, as in if (settings.getScanAndPayEnabled()), throws
     * NullPointerException, so callers must check for null first.
     */
    private Boolean scanAndPayEnabled;
    private Boolean orderingEnabled;
    private String landingPageUrl;
    private String welcomeTourTheme;
    /**
     * Serializing this object succeeds only if a non-null ColorScheme and AppTheme are themselves
     * Serializable; otherwise writeObject throws NotSerializableException.
     */
    private ColorScheme colorScheme;
    private String webPageUrl;
    private String appLogoUrl;
    private AppTheme appTheme;


    public String getWebPageUrl() {
        return webPageUrl;
    }

    public void setWebPageUrl(String webPageUrl) {
        this.webPageUrl = webPageUrl;
    }

    public String getAppLogoUrl() {
        return appLogoUrl;
    }

    public void setAppLogoUrl(String appLogoUrl) {
        this.appLogoUrl = appLogoUrl;
    }

    public Boolean getScanAndPayEnabled() {
        return scanAndPayEnabled;
    }

    public void setScanAndPayEnabled(Boolean scanAndPayEnabled) {
        this.scanAndPayEnabled = scanAndPayEnabled;
    }

    public Boolean getOrderingEnabled() {
        return orderingEnabled;
    }

    public void setOrderingEnabled(Boolean orderingEnabled) {
        this.orderingEnabled = orderingEnabled;
    }

    public String getLandingPageUrl() {
        return landingPageUrl;
    }

    public void setLandingPageUrl(String landingPageUrl) {
        this.landingPageUrl = landingPageUrl;
    }

    public String getWelcomeTourTheme() {
        return welcomeTourTheme;
    }

    public void setWelcomeTourTheme(String welcomeTourTheme) {
        this.welcomeTourTheme = welcomeTourTheme;
    }

    public ColorScheme getColorScheme() {
        return colorScheme;
    }

    public void setColorScheme(ColorScheme colorScheme) {
        this.colorScheme = colorScheme;
    }

    public AppTheme getAppTheme() {
        return appTheme;
    }

    public void setAppTheme(AppTheme appTheme) {
        this.appTheme = appTheme;
    }

    /**
     * Prints colorScheme and appTheme through their own toString methods, and prints null for
     * unset fields.
     */
    @Override
    public String toString() {
        return "MobileAppSettings [scanAndPayEnabled=" + scanAndPayEnabled + ", orderingEnabled="
                + orderingEnabled + ", landingPageUrl=" + landingPageUrl + ", welcomeTourTheme="
                + welcomeTourTheme + ", colorScheme=" + colorScheme + ", webPageUrl=" + webPageUrl
                + ", appLogoUrl=" + appLogoUrl + ", appTheme=" + appTheme + "]";
    }
    

}
