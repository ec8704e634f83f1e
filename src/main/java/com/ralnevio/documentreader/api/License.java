package com.ralnevio.documentreader.api;

import androidx.annotation.Nullable;

import com.ralnevio.common.utils.RegulaLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Represents current license state
 */
public class License {
    private Date expiryDate;
    private ArrayList<String> countryFilter;
    private boolean isRfidAvailable;

    /**
     * Return Date object, that represents expiry date of the current license
     * @return Date object, that represents expiry date of the current license
     */
    @Nullable
    public Date getExpiryDate() {
        return expiryDate;
    }

    /**
     * Return list of supported countries
     * @return list of supported countries, returns null if there is no limits
     */
    @Nullable
    public List<String> getCountryFilter() {
        return countryFilter != null ? new ArrayList<>(countryFilter) : null;
    }

    /**
     * Shows is current document reader configuration includes RFID chip reading
     * @return shows is current document reader configuration includes RFID chip reading
     */
    public boolean isRfidAvailable(){
        return isRfidAvailable;
    }

    void fromJson(JSONObject license){
        try {
            expiryDate = license.has("expiryDate") ? new Date(license.getLong("expiryDate") * 1000): null;
            String countryFilter = license.optString("countryFilter");
            if (countryFilter !=  null && !countryFilter.isEmpty()){
                this.countryFilter = new ArrayList<>();
                for(String country : countryFilter.split(",")){
                    this.countryFilter.add(country.trim());
                }
            }
            this.isRfidAvailable = license.has("info") && license.optJSONObject("info").optBoolean("rfid");
        }
        catch (Exception e){
            RegulaLog.d(e);
        }
    }
}
