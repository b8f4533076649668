/*
 * Exercises the /api/license endpoints through MockMvc against the stub: the host fingerprint,
 * license-file import, the paged license list, license deletion, and machine listing and
 * deactivation. Setup uses importLicense and activateMachine, and the history repository shows
 * what import and delete leave behind. Several refusals answer 200 and carry an error field in the
 * JSON body.
 */
package com.ixleria.app.client.endpoints;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.ixleria.app.client.ApiTestBase;
import com.ixleria.app.client.data.model.exceptions.LicenseException;
import com.ixleria.app.client.data.repositories.KeygenActivationHistoryRepository;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

class LicenseControllerTest extends ApiTestBase {

    @Autowired
    KeygenActivationHistoryRepository historyRepository;

    @Test
    void fingerprintIsTheHashOfThisHostAndItsSortedMacs() throws Exception {
        // The endpoint answers 201 Created and names this host as InetAddress reports it.
        String answer = mockMvc.perform(get("/api/license/fingerprint"))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.hostname").value(InetAddress.getLocalHost().getHostName()))
                .andReturn().getResponse().getContentAsString();
        JSONObject fingerprint = new JSONObject(answer);
        List<String> macs = new ArrayList<>();
        fingerprint.getJSONArray("macAddresses").forEach(mac -> macs.add((String) mac));
        // There must be at least one MAC, and each must be six uppercase hex pairs joined by
        // hyphens.
        assertThat(macs).isNotEmpty().allMatch(mac -> mac.matches("([0-9A-F]{2}-){5}[0-9A-F]{2}"));

        // Rebuilds the fingerprint: the MACs are sorted, appended to the hostname with no
        // separator, hashed with SHA-256 and Base64-encoded. The 32 hash bytes give 44 characters,
        // the last being padding. With MACs found as M2 and then M1, the hashed text is the
        // hostname followed by M1 and then M2.
        Collections.sort(macs);
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest((fingerprint.getString("hostname") + String.join("", macs)).getBytes(StandardCharsets.UTF_8));
        assertThat(fingerprint.getString("fingerprint")).hasSize(44).isEqualTo(Base64.getEncoder().encodeToString(hash));

        // A second call must return the same fingerprint.
        mockMvc.perform(get("/api/license/fingerprint"))
                .andExpect(jsonPath("$.fingerprint").value(fingerprint.getString("fingerprint")));
    }

    @Test
    void importRefusesAnEmptyKeyOrFileAndAFileThatFailsValidation() throws Exception {
        // A key that is only a space counts as missing, and an empty license text is refused. A
        // body between the headers that is not valid base64 fails with error.ValidationFormat.
        // None of these refusals leaves a history entry for KEY.
        importFile("{\"key\":\" \",\"license\":\"file\"}")
                .andExpect(jsonPath("$.error").value(MESSAGES.getString("error.LicenseControllerNoLicenseKey")));
        importFile("{\"key\":\"KEY\",\"license\":\"\"}")
                .andExpect(jsonPath("$.error").value(MESSAGES.getString("error.LicenseControllerNoLicenseContents")));
        importFile("{\"key\":\"KEY\",\"license\":\"-----BEGIN LICENSE FILE-----\\n!!!\\n-----END LICENSE FILE-----\"}")
                .andExpect(jsonPath("$.error").value(MESSAGES.getString("error.ValidationFormat")));
        assertThat(historyRepository.findById("KEY")).isEmpty();
    }

    @Test
    void licensesPageCarriesProductEntitlementsAndOriginalKey() throws Exception {
        String product = unique("Product");
        String olderKey = unique("offline");
        String newerKey = unique("offline");
        importLicense(product, olderKey, unique("code"), unique("code"));
        importLicense(product, newerKey, unique("code"));

        // Page 1 with size 2 holds the two newest licenses, newest first: newerKey with one
        // entitlement, then olderKey with two. Each carries its original key and its product data.
        JSONArray licenses = new JSONObject(listLicenses(1, 2).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString()).getJSONArray("data");
        assertThat(licenses.length()).isEqualTo(2);
        assertThat(licenses.getJSONObject(0).getString("originalKey")).isEqualTo(newerKey);
        assertThat(licenses.getJSONObject(0).getJSONArray("entitlements").length()).isEqualTo(1);
        assertThat(licenses.getJSONObject(1).getString("originalKey")).isEqualTo(olderKey);
        assertThat(licenses.getJSONObject(1).getJSONArray("entitlements").length()).isEqualTo(2);
        assertThat(licenses.getJSONObject(1).getJSONObject("productData").getJSONObject("attributes").getString("name"))
                .isEqualTo(product);

        // A page size of 0 still answers 200, with error.LicenseRetrievalRequest in the body.
        listLicenses(1, 0).andExpect(status().isOk())
                .andExpect(jsonPath("$.error").value(MESSAGES.getString("error.LicenseRetrievalRequest")));
    }

    @Test
    void deleteRemovesTheLicenseInKeygenAndItsHistory() throws Exception {
        String offlineKey = unique("offline");
        String id = importLicense(unique("Product"), offlineKey).getData().getId();

        // Deletion answers 204 and removes both the license in the stub and the history entry for
        // its offline key. A second delete of the same id answers 400 with
        // error.LicenseRequestRetrieval.
        mockMvc.perform(delete("/api/license/" + id)).andExpect(status().isNoContent());
        assertThatThrownBy(() -> licenseSystem.getLicense(id)).isInstanceOf(LicenseException.class);
        assertThat(historyRepository.findById(offlineKey)).isEmpty();

        mockMvc.perform(delete("/api/license/" + id))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value(MESSAGES.getString("error.LicenseRequestRetrieval")));
    }

    @Test
    void machinesAreListedAndDeactivated() throws Exception {
        String licenseId = importLicense(unique("Product"), unique("offline")).getData().getId();
        String fingerprint = unique("fingerprint");
        String machineId = activateMachine(licenseId, fingerprint);

        // The JSONPath filter finds the new machine by id and checks that it carries the
        // fingerprint it was activated with.
        listMachines().andExpect(status().isOk())
                .andExpect(jsonPath("$.data[?(@.id == '" + machineId + "')].attributes.fingerprint").value(fingerprint));

        mockMvc.perform(delete("/api/license/machines/" + machineId))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.error").doesNotExist());
        listMachines().andExpect(jsonPath("$.data[*].id", not(hasItem(machineId))));

        // Deactivating a machine that is already gone still answers 200, but the body carries
        // error.GenericSSL.
        mockMvc.perform(delete("/api/license/machines/" + machineId))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.error").value(MESSAGES.getString("error.GenericSSL")));
    }

    private ResultActions importFile(String body) throws Exception {
        // Every import call is expected to answer 200, so the tests read refusals from the JSON
        // body.
        return mockMvc.perform(post("/api/license").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isOk());
    }

    private ResultActions listLicenses(int page, int pageSize) throws Exception {
        // The status is left to the caller, because a bad page size still answers 200.
        return mockMvc.perform(post("/api/license/licenses").contentType(MediaType.APPLICATION_JSON)
                .content("{\"page\":" + page + ",\"pageSize\":" + pageSize + "}"));
    }

    private ResultActions listMachines() throws Exception {
        return mockMvc.perform(post("/api/license/machines").contentType(MediaType.APPLICATION_JSON)
                .content("{\"page\":1,\"pageSize\":100}"));
    }
}
