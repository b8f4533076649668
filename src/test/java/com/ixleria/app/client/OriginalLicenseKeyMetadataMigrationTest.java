/*
 * Checks that the metadata migration writes original_license_key, taken from the imported offline
 * key, onto licenses that lack it, and leaves an existing value unchanged.
 */
package com.ixleria.app.client;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class OriginalLicenseKeyMetadataMigrationTest extends ApiTestBase {

    @Autowired
    OriginalLicenseKeyMetadataMigration migration;

    @Test
    void addsTheOriginalKeyOnlyWhereItIsMissing() throws Exception {
        String missingKey = unique("offline");
        String missingId = importLicense(unique("Product"), missingKey).getData().getId();
        // An empty metadata map is written to this license, which gives the migration a case it
        // must fill back in with missingKey.
        licenseSystem.updateLicense(missingId, Map.of());
        String keptId = importLicense(unique("Product"), unique("offline")).getData().getId();
        licenseSystem.updateLicense(keptId, Map.of("original_license_key", "kept"));

        // Runs the migration directly, with null as its argument.
        migration.run(null);

        assertThat(licenseSystem.getLicense(missingId).getData().getAttributes().getMetadata())
                .containsEntry("original_license_key", missingKey);
        assertThat(licenseSystem.getLicense(keptId).getData().getAttributes().getMetadata())
                .containsEntry("original_license_key", "kept");
    }
}
