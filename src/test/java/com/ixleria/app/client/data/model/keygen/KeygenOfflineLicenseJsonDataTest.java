/*
 * Tests the values KeygenOfflineLicenseJsonData reads from hand-built JSON, with no signature
 * involved: TTL, the included product and entitlements, expiry and the fingerprint match.
 */
package com.ixleria.app.client.data.model.keygen;

import static com.ixleria.app.client.ApiTestBase.MESSAGES;
import static org.assertj.core.api.Assertions.assertThat;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The rules read from a payload, on JSON written here as a checked file would carry it.
 */
class KeygenOfflineLicenseJsonDataTest {

    /**
     * Builds {"meta":meta,"data":{"attributes":{"fingerprint":"FP"}}} and adds an "included" array
     * only when included is not null, so each test varies just meta or included.
     */
    private static KeygenOfflineLicenseJsonData payload(String meta, String included) {
        KeygenOfflineLicenseJsonData data = new KeygenOfflineLicenseJsonData();
        data.setData(new JSONObject("{\"meta\":" + meta + ",\"data\":{\"attributes\":{\"fingerprint\":\"FP\"}}"
                + (included == null ? "" : ",\"included\":" + included) + "}"));
        return data;
    }

    @Test
    void ttlIsMinusOneWhenAbsent() {
        assertThat(payload("{\"ttl\":3600}", null).getMetaTtl()).isEqualTo(3600);
        // A meta without ttl reads as -1, not 0.
        assertThat(payload("{}", null).getMetaTtl()).isEqualTo(-1);
    }

    @Test
    void productAndEntitlementsComeFromWhatIsIncluded() {
        // With no included array, the product name is null and the entitlements are empty. An
        // included array that has no products entry yields the error.noProductInLicense text as
        // the name.
        assertThat(payload("{}", null).getIncludedProductAttributesName()).isNull();
        assertThat(payload("{}", null).getIncludedEntitlements()).isEmpty();

        KeygenOfflineLicenseJsonData noProduct = payload("{}", "[{\"type\":\"entitlements\",\"attributes\":{\"name\":\"E\",\"code\":\"E1\"}}]");
        assertThat(noProduct.getIncludedProductAttributesName())
                .isEqualTo(MESSAGES.getString("error.noProductInLicense"));
        assertThat(noProduct.getIncludedEntitlements()).singleElement()
                .satisfies(entitlement -> assertThat(entitlement.getCode()).isEqualTo("E1"));

        assertThat(payload("{}", "[{\"type\":\"products\",\"attributes\":{\"name\":\"P\"}}]").getIncludedProductAttributesName())
                .isEqualTo("P");
    }

    @Test
    void expiredOnlyOncePassed() {
        assertThat(payload("{\"expiry\":\"2020-01-01T00:00:00.000Z\"}", null).isLicenseExpired()).isTrue();
        assertThat(payload("{\"expiry\":\"2999-01-01T00:00:00.000Z\"}", null).isLicenseExpired()).isFalse();
        // A past expiry counts as expired and a far-future one does not; meta without an expiry
        // never counts as expired.
        assertThat(payload("{}", null).isLicenseExpired()).isFalse();
    }

    @Test
    void fingerprintMustMatch() {
        // The given value is compared with the fingerprint FP that payload puts in the data
        // attributes.
        assertThat(payload("{}", null).isLicenseFingerprintValid("FP")).isTrue();
        assertThat(payload("{}", null).isLicenseFingerprintValid("OTHER")).isFalse();
    }
}
