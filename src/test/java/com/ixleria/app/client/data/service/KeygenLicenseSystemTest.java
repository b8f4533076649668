/*
 * Tests KeygenLicenseSystem against the stub server. Importing a license creates the product,
 * policy and entitlements that are missing and reuses those that exist, and an offline key used
 * once is refused. A second test saves tokens into TokenStorage from four threads at once.
 * counts() reads the three lists from the stub so each step can be checked by the change it made.
 */
package com.ixleria.app.client.data.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ixleria.app.client.ApiTestBase;
import com.ixleria.app.client.data.model.exceptions.LicenseException;
import com.ixleria.app.client.data.model.keygen.license.LicenseResponse;
import com.ixleria.app.client.data.repositories.KeygenActivationHistoryRepository;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class KeygenLicenseSystemTest extends ApiTestBase {

    @Autowired
    KeygenActivationHistoryRepository historyRepository;

    @Autowired
    TokenStorage tokenStorage;

    @Test
    void importCreatesWhatIsMissingReusesWhatExistsAndRefusesAUsedKey() throws Exception {
        String product = unique("Product");
        String codeA = unique("code");
        String codeB = unique("code");
        String firstKey = unique("offline");
        List<Integer> before = counts();

        // The first import of a new product with two new codes adds one product, one policy and
        // two entitlements. It also stores, in the history under the offline key, the key of the
        // license made for it.
        LicenseResponse first = importLicense(product, firstKey, codeA, codeB);
        List<Integer> afterFirst = counts();
        assertThat(afterFirst).containsExactly(before.get(0) + 1, before.get(1) + 1, before.get(2) + 2);
        assertThat(first.getData().getAttributes().getName()).isEqualTo("Customer");
        assertThat(first.getData().getAttributes().getMaxMachines()).isEqualTo(3);
        assertThat(first.getData().getAttributes().getMetadata()).containsEntry("original_license_key", firstKey);
        assertThat(historyRepository.findById(firstKey).orElseThrow().getOnPremiseLicenseKeyCreatedFor())
                .isEqualTo(first.getData().getAttributes().getKey());

        // A new offline key with the same product and codes reuses all of them, so the counts stay
        // as they were after the first import.
        importLicense(product, unique("offline"), codeA, codeB);
        assertThat(counts()).isEqualTo(afterFirst);

        // another machine count for the same product needs a policy of its own
        licenseSystem.createLicenseAndRelatedEntities(product, List.of(entitlement(codeA)), "Customer",
                "2099-01-01T00:00:00.000Z", 5, unique("offline"));
        // Only the policy count grows; the product and codeA's entitlement are reused.
        assertThat(counts()).containsExactly(afterFirst.get(0), afterFirst.get(1) + 1, afterFirst.get(2));

        // Importing firstKey a second time is refused with error.LicenseAlreadyUsed.
        assertThatThrownBy(() -> importLicense(product, firstKey, codeA))
                .isInstanceOf(LicenseException.class)
                .hasMessage(MESSAGES.getString("error.LicenseAlreadyUsed"));
    }

    @Test
    void tokensSavedByConcurrentRequestsAreAllKept() throws Exception {
        String prefix = unique("user");
        ExecutorService requests = Executors.newFixedThreadPool(4);
        // Four threads each save 5000 tokens under distinct names, 20000 in all. Calling get() on
        // each future waits for it to finish and rethrows any failure from its worker.
        List<Future<?>> saves = IntStream.range(0, 4).<Future<?>>mapToObj(t -> requests.submit(() ->
                IntStream.range(0, 5000).forEach(i -> tokenStorage.saveToken(prefix + t + "-" + i, "token" + i)))).toList();
        for (Future<?> save : saves) {
            save.get();
        }
        requests.shutdown();
        // Collects every index whose stored token is missing or different; an empty result means
        // no concurrent save was lost.
        assertThat(IntStream.range(0, 4).flatMap(t -> IntStream.range(0, 5000)
                .filter(i -> !("token" + i).equals(tokenStorage.getToken(prefix + t + "-" + i))))).isEmpty();
    }

    /** Products, policies and entitlements in Keygen. */
    private List<Integer> counts() throws Exception {
        // Reads only the first page, of up to 100 entries, of each list.
        return List.of(licenseSystem.getAllProducts(100, 1).getData().size(),
                licenseSystem.getAllPolicies(100, 1).getData().size(),
                licenseSystem.getAllEntitlements(100, 1).getData().size());
    }
}
