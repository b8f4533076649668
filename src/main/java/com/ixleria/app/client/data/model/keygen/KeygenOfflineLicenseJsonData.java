/*
 * Holds the JSON of an offline license and reads its fields through org.json. setData stores the
 * whole document and marks it validated; setValidationFailed records an error and clears the flag.
 * Getters walk from the root into "data", "data.attributes", "meta" and the "included" array.
 * Required lookups throw JSONException when a key is absent, while the optional ones return null,
 * -1 or an empty list. Timestamps are parsed as UTC with millisecond precision, and the expiry and
 * fingerprint checks build on these getters.
 */
package com.ixleria.app.client.data.model.keygen;

import com.ixleria.app.client.data.model.keygen.entitlement.EntitlementAttributes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public class KeygenOfflineLicenseJsonData {

    private ResourceBundle bundle = ResourceBundle.getBundle("Messages", Locale.getDefault());
    private boolean validated;
    private JSONObject data;
    private String error;

    public KeygenOfflineLicenseJsonData() {

    }

    public boolean isValidated() {
        return validated;
    }

    public String getError() {
        return error;
    }

    /**
     * Only the flag and the message change, so data stored earlier can still be read.
     */
    public void setValidationFailed(String error) {
        this.error = error;
        this.validated = false;
    }

    /**
     * The flag is set by storing data alone; the JSON is not inspected here.
     */
    public void setData(JSONObject data) {
        this.data = data;
        this.validated = true;
    }

    public JSONObject getData() {
        // Returns the nested "data" object, not the stored root, so attribute getters start one
        // level down.
        return data.getJSONObject("data");
    }

    public JSONObject getDataAttributes() {
        return getData().getJSONObject("attributes");
    }

    public String getDataAttributesAttributeName() {
        return getDataAttributes().getString("name");
    }

    public String getDataAttributesAttributeExpiry() {
        return getDataAttributes().getString("expiry");
    }

    /**
     * maxMachines is optional and comes back as null when absent, but a missing "attributes"
     * object still throws from getDataAttributes.
     */
    public Integer getDataAttributesAttributeMaxMachines() {
        JSONObject attributes = getDataAttributes();
        if (attributes != null && attributes.has("maxMachines")) {
            return attributes.getInt("maxMachines");
        }
        else {
            return null;
        }
    }

    /**
     * An absent "included" array gives null here, which the product reader passes on as null and
     * the entitlement reader turns into an empty list.
     */
    public JSONArray getIncluded() {
        if (data != null && data.has("included")) {
            return data.getJSONArray("included");
        }
        else {
            return null;
        }
    }

    public JSONObject getMeta() {
        return data.getJSONObject("meta");
    }

    public DateTime getMetaIssuedAsDateTime() {
        String dateString = getMetaIssued();
        // The pattern needs exactly three fraction digits and a literal trailing Z, so a timestamp
        // without milliseconds fails to parse with IllegalArgumentException.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZoneUTC();
        DateTime dateTime = formatter.parseDateTime(dateString);
        return dateTime;
    }

    public String getMetaExpiry() {
        JSONObject meta = getMeta();
        if (meta != null && meta.has("expiry")) {
            return meta.getString("expiry");
        }
        else {
            return null;
        }
    }

    /**
     * Returns null when meta has no expiry, which isLicenseExpired takes to mean the license never
     * expires.
     */
    public DateTime getMetaExpiryAsDateTime() {
        String dateString = getMetaExpiry();
        if (dateString == null) {
            return null;
        }
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZoneUTC();
        DateTime dateTime = formatter.parseDateTime(dateString);
        return dateTime;
    }

    public String getMetaIssued() {
        JSONObject meta = getMeta();
        if (meta != null && meta.has("issued")) {
            return meta.getString("issued");
        }
        else {
            return null;
        }
    }

    /**
     * -1 stands for a missing ttl because the int return cannot be null.
     */
    public int getMetaTtl() {
        JSONObject meta = getMeta();
        if (meta != null && meta.has("ttl")) {
            return meta.getInt("ttl");
        }
        else {
            return -1;
        }
    }

    public String getFingerprint() {
        return getDataAttributes().getString("fingerprint");
    }

    public String getIncludedProductAttributesName() {
        JSONArray includedArray = getIncluded();
        if (includedArray == null) {
            return null;
        }
        // Starts from a localized message, so when included entries exist but none has type
        // "products", that text is returned instead of null; only the first products entry is
        // used.
        String product = bundle.getString("error.noProductInLicense");

        for (int i = 0; i < includedArray.length(); i++) {
            JSONObject jsonObject = includedArray.getJSONObject(i);
            String type = jsonObject.getString("type");
            if (type.equals("products")) {
                JSONObject attributes = jsonObject.getJSONObject("attributes");
                product = attributes.getString("name");
                break;
            }
        }
        return product;
    }

    /**
     * Collects every "entitlements" entry in array order; getString throws if an entry lacks name
     * or code.
     */
    public List<EntitlementAttributes> getIncludedEntitlements() {
        ArrayList<EntitlementAttributes> entitlements = new ArrayList<>();
        JSONArray includedArray = getIncluded();
        if (includedArray == null) {
            return entitlements;
        }
        for (int i = 0; i < includedArray.length(); i++) {
            JSONObject jsonObject = includedArray.getJSONObject(i);
            String type = jsonObject.getString("type");
            if (type.equals("entitlements")) {
                JSONObject attributes = jsonObject.getJSONObject("attributes");
                EntitlementAttributes entitlement = new EntitlementAttributes();
                entitlement.setName(attributes.getString("name"));
                entitlement.setCode(attributes.getString("code"));
                entitlements.add(entitlement);
            }
        }
        return entitlements;
    }

    public boolean isLicenseExpired() {
        DateTime expiry = getMetaExpiryAsDateTime();
        if (expiry == null) {
            // without expiry this will never expire
            return false;
        }
        // isAfter is strict, so a license is not yet expired at the exact instant of its expiry.
        return DateTime.now().isAfter(expiry);
    }

    /**
     * compareFingerprint must be non-null, and a missing fingerprint attribute throws from
     * getString instead of returning false.
     */
    public boolean isLicenseFingerprintValid(String compareFingerprint) {
        String licenseFingerprint = getFingerprint();
        return compareFingerprint.equals(licenseFingerprint);
    }
}
