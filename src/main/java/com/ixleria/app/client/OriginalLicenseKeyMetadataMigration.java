/*
 * Runs once at application startup to copy original license keys into license metadata. It builds
 * a lookup from each on-premise license key to the offline license key recorded in activation
 * history. It then pages through all licenses from the license system and writes the matching
 * offline key under a metadata entry wherever that entry is absent. The pass ends early on an
 * empty response or a page fetch error. A failed update for one license is printed and skipped,
 * and the remaining licenses are still processed.
 */
package com.ixleria.app.client;

import com.ixleria.app.client.data.model.KeygenActivationHistory;
import com.ixleria.app.client.data.model.keygen.license.LicenseData;
import com.ixleria.app.client.data.model.keygen.license.LicenseResponses;
import com.ixleria.app.client.data.repositories.KeygenActivationHistoryRepository;
import com.ixleria.app.client.data.service.KeygenLicenseSystem;

import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

@Component
public class OriginalLicenseKeyMetadataMigration implements ApplicationRunner {

    private static final String ORIGINAL_LICENSE_KEY_METADATA_KEY = "original_license_key";
    private static final int PAGE_SIZE = 10;

    @Autowired
    KeygenActivationHistoryRepository keygenActivationHistoryRepository;

    @Autowired
    KeygenLicenseSystem keygenLicenseSystem;

    @Override
    public void run(ApplicationArguments args) {
        // History rows missing either key are dropped. When two rows share an on-premise key, the
        // merge function keeps the first value, so toMap does not throw on the duplicate.
        Map<String, String> originalKeysByGeneratedKey = keygenActivationHistoryRepository.findAll()
                .stream()
                .filter(history -> history.getOnPremiseLicenseKeyCreatedFor() != null && history.getOfflineKeygenShLicenseKey() != null)
                .collect(Collectors.toMap(
                        KeygenActivationHistory::getOnPremiseLicenseKeyCreatedFor,
                        KeygenActivationHistory::getOfflineKeygenShLicenseKey,
                        (a, b) -> a));

        // Pages are 1-based here, so with a page size of 10, licenses 11 to 20 come from page 2.
        int page = 1;
        boolean morePages;
        do {
            LicenseData[] licenses;
            boolean hasNext;
            try {
                LicenseResponses response = keygenLicenseSystem.getAllLicenses(PAGE_SIZE, page);
                // A missing response or data list ends the whole migration, not only this page.
                if (response == null || response.getData() == null) {
                    return;
                }

                licenses = response.getData().toArray(new LicenseData[0]);
                // Only a next link decides whether another page is requested; a full page of 10
                // without a next link still ends the loop.
                hasNext = response.getLinks() != null && response.getLinks().getNext() != null;
            } catch (Exception e) {
                System.out.println("Error fetching licenses page " + page + " for original license key migration: " + e.getMessage());
                return;
            }

            for (LicenseData license : licenses) {
                String originalKey = originalKeysByGeneratedKey.get(license.getAttributes().getKey());
                if (originalKey != null) {
                    Map<String, Object> metadata = license.getAttributes().getMetadata();
                    // Null metadata counts as missing. Any existing entry is left alone, even one
                    // with a different value, so later startups only write licenses that still
                    // lack it.
                    if (metadata == null || !metadata.containsKey(ORIGINAL_LICENSE_KEY_METADATA_KEY)) {
                        try {
                            keygenLicenseSystem.updateLicense(license.getId(), Map.of(ORIGINAL_LICENSE_KEY_METADATA_KEY, originalKey));
                        } catch (Exception e) {
                            System.out.println("Error migrating original license key metadata for license " + license.getId() + ": " + e.getMessage());
                        }
                    }
                }
            }

            morePages = hasNext;
            page++;
        } while (morePages);
    }
}
