/*
 * Holds four ad and API setting strings read from a Gson JsonObject through
 * Feature.getSettingString, with value-based equality so two settings objects can be compared
 * field by field.
 */
package com.quavaren.wallaby.data;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.Feature;

public class XappSettings {
    private static final String JSON_API_KEY = "api_key";
    private static final String JSON_APP_KEY = "app_key";
    private static final String JSON_DFP_NETWORK = "dfp_network";
    private static final String JSON_DFP_AD_UNIT = "dfp_adunit";

    public final String apiKey;
    public final String appKey;
    public final String dfpNetwork;
    public final String dfpAdUnit;

    public XappSettings(JsonObject obj) {
        apiKey = Feature.getSettingString(JSON_API_KEY, obj);
        appKey = Feature.getSettingString(JSON_APP_KEY, obj);
        dfpNetwork = Feature.getSettingString(JSON_DFP_NETWORK, obj);
        dfpAdUnit = Feature.getSettingString(JSON_DFP_AD_UNIT, obj);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires exactly the same class, so an instance of a subclass never equals an
        // XappSettings.
        if (o == null || XappSettings.class != o.getClass()) return false;

        XappSettings that = (XappSettings) o;

        // Each field is compared null-safely: two nulls match, while null against a value does
        // not.
        if (apiKey != null ? !apiKey.equals(that.apiKey) : that.apiKey != null) return false;
        if (appKey != null ? !appKey.equals(that.appKey) : that.appKey != null) return false;
        if (dfpNetwork != null ? !dfpNetwork.equals(that.dfpNetwork) : that.dfpNetwork != null) return false;
        return dfpAdUnit != null ? dfpAdUnit.equals(that.dfpAdUnit) : that.dfpAdUnit == null;

    }

    @Override
    public int hashCode() {
        // Null fields hash as 0 and are combined with the usual 31 multiplier over the same four
        // fields that equals compares, so equal objects get equal hashes.
        int result = apiKey != null ? apiKey.hashCode() : 0;
        result = 31 * result + (appKey != null ? appKey.hashCode() : 0);
        result = 31 * result + (dfpNetwork != null ? dfpNetwork.hashCode() : 0);
        result = 31 * result + (dfpAdUnit != null ? dfpAdUnit.hashCode() : 0);
        return result;
    }
}
