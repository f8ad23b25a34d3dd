package com.brideza.walletmaster.service;

import android.content.Context;

import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.domain.Country;
import com.brideza.walletmaster.domain.MobileAppSettings;
import com.brideza.walletmaster.domain.Month;
import com.brideza.walletmaster.domain.Year;

import java.util.List;

public interface ApplicationSettingsService {

    void getApplicationSettings(Context context, ApplicationSettingsServiceDelegate delegate);
    
    List<Country> getSupportedCountries();
    
    /**
     *  This returns the list of months that may be selected by a user.
     */
    List<Month> getMonths();
    
    /**
     *  This returns the list of years that may be selected by a user.
     */
    List<Year> getYears();
    
    interface ApplicationSettingsServiceDelegate {
        void gotApplicationSettings(MobileAppSettings mobileAppSettings, DataError error);
    }
    abstract class PartialApplicationSettingsServiceDelegate
        implements ApplicationSettingsServiceDelegate {

        public void gotApplicationSettings(MobileAppSettings mobileAppSettings, DataError error) {
            // Do nothing
        }
    }
}
