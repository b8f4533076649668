/*
 * Exercises the settings endpoints and the effects of the program's own license, the License
 * Manager license stored under id 1. It covers the app settings, saving that license, and what
 * happens when the license is absent or fails validation. OutputCaptureExtension lets one test
 * read what the program printed. The tests here expect no own license to be stored, so the test
 * that stores one removes it again.
 */
package com.ixleria.app.client.endpoints;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.ixleria.app.client.ApiTestBase;
import com.ixleria.app.client.data.model.LicenseManagerLicense;
import com.ixleria.app.client.data.model.keygen.license.LicenseData;
import com.ixleria.app.client.data.repositories.LicenseManagerLicenseRepository;
import com.ixleria.app.client.data.service.KeygenLicenseSystem.LicenseAction;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.MediaType;

@ExtendWith(OutputCaptureExtension.class)
class SettingsControllerTest extends ApiTestBase {

    @Autowired
    LicenseManagerLicenseRepository licenseManagerLicenseRepository;

    @Test
    void appSettingsAnswerIpHelperHostAndOwnLicense() throws Exception {
        // With no own license stored, the app settings report it as invalid, next to the IP helper
        // state and the host.
        mockMvc.perform(get("/api/settings/app"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.ipHelperRunning").value(true))
                .andExpect(jsonPath("$.host").value("localhost"))
                .andExpect(jsonPath("$.license.licenseValid").value(false));
    }

    @Test
    void savingOwnLicenseRefusesEmptyFieldsAndFilesThatFailValidation() throws Exception {
        // An empty body answers 400 with two messages joined together, one for the missing license
        // and one for the missing key.
        mockMvc.perform(post("/api/settings/license").contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value(MESSAGES.getString("error.error.SettingsControllerNoLicense")
                        + MESSAGES.getString("error.SettingsControllerNoLicenseKey")));

        String licenseFileAsMachineFile = "-----BEGIN LICENSE FILE-----\ne30=\n-----END LICENSE FILE-----";
        // A file with a license-file header is refused as the own license with
        // error.ValidationHeader, and nothing is saved under id 1.
        mockMvc.perform(post("/api/settings/license").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"key\":\"KEY\",\"license\":\"" + licenseFileAsMachineFile.replace("\n", "\\n") + "\"}"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value(MESSAGES.getString("error.ValidationHeader")))
                .andExpect(jsonPath("$.licenseValid").value(false));
        assertThat(licenseManagerLicenseRepository.findById("1")).isEmpty();
    }

    @Test
    void withoutValidOwnLicenseEveryLicenseIsSuspendedAndTheProxyStopped(CapturedOutput output) throws Exception {
        importLicense(unique("Product"), unique("offline"));
        importLicense(unique("Product"), unique("offline"));

        // Reading the own license when none is stored answers 200 with an error. It also suspends
        // every license in the stub and stops the ilm-web-server container. The captured output
        // must show the docker stop command and the container name it echoes, and no stop error.
        mockMvc.perform(get("/api/settings/license"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.error").value("No License Manager License"))
                .andExpect(jsonPath("$.licenseValid").value(false));
        assertThat(allLicenses()).isNotEmpty().allMatch(license -> license.getAttributes().isSuspended());
        assertThat(output).contains("runCmd cmd=docker stop ilm-web-server\nilm-web-server").doesNotContain("Error stopping");

        // what a valid own license would do, called behind the offline-file check
        licenseSystem.runLicenseActionOnAllLicenses(LicenseAction.REINSTATE);
        assertThat(allLicenses()).noneMatch(license -> license.getAttributes().isSuspended());
    }

    @Test
    void aStoredLicenseThatFailsValidationCountsAsExpired() throws Exception {
        // A record that fails validation is saved under id 1, the id the own license uses.
        LicenseManagerLicense stored = new LicenseManagerLicense();
        stored.setId("1");
        stored.setKey("KEY");
        stored.setFingerprint("FP");
        stored.setLicense("not a machine file");
        licenseManagerLicenseRepository.save(stored);
        try {
            // It is reported as expired, with an invalid fingerprint, and the validation message
            // appears after the prefix "License exception: e=".
            mockMvc.perform(get("/api/settings/license"))
                    .andExpect(jsonPath("$.expired").value(true))
                    .andExpect(jsonPath("$.fingerprintValid").value(false))
                    .andExpect(jsonPath("$.error").value("License exception: e=" + MESSAGES.getString("error.ValidationHeader")));
        } finally {
            // Deleting in finally stops this record from turning other tests, which expect no own
            // license, into this case.
            licenseManagerLicenseRepository.deleteAll();
        }
    }

    private List<LicenseData> allLicenses() throws Exception {
        // Reads the first page, of up to 100 licenses, from the stub.
        return licenseSystem.getAllLicenses(100, 1).getData();
    }
}
