/*
 * REST endpoints under /api/settings that report application settings and store the
 * license-manager license. The app-settings call combines IP helper status, the version and build
 * tag from the Spring environment, the stored host (falling back to localhost), and the current
 * license. Failures of the host or license lookup are printed, not returned as errors. Saving a
 * license checks that the license text and key are present, then validates the offline license
 * against the key joined with this server's fingerprint. It fills in the issue, expiry and
 * fingerprint fields and stores the result under a fixed id. Spring hands the Environment to
 * setEnvironment on this EnvironmentAware bean, and the version getters read it from that static
 * field.
 */
package com.ixleria.app.client.endpoints;

import com.ixleria.app.client.data.model.AppSettings;
import com.ixleria.app.client.data.model.LicenseManagerLicense;
import com.ixleria.app.client.data.model.Settings;
import com.ixleria.app.client.data.model.exceptions.FingerprintException;
import com.ixleria.app.client.data.model.exceptions.ValidationException;
import com.ixleria.app.client.data.model.keygen.KeygenOfflineLicenseJsonData;
import com.ixleria.app.client.data.model.keygen.ValidateOfflineLicense;
import com.ixleria.app.client.data.repositories.LicenseManagerLicenseRepository;
import com.ixleria.app.client.data.repositories.SettingsRepository;
import com.ixleria.app.client.data.service.IpHelperService;
import com.ixleria.app.client.data.service.KeygenLicenseSystem;

import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/settings")
public class SettingsController implements EnvironmentAware {

    /**
     * Error texts come from the Messages bundle for the JVM default locale, loaded once when the
     * controller is created.
     */
    private ResourceBundle bundle = ResourceBundle.getBundle("Messages", Locale.getDefault());

    private static Environment environment;
    @Autowired
    private KeygenLicenseSystem licenseSystem;

    @Autowired
    private LicenseManagerLicenseRepository licenseManagerLicenseRepository;

    @Autowired
    private SettingsRepository settingsRepository;

    @Autowired
    private IpHelperService ipHelperService;

    @GetMapping(value = "/app")
    public ResponseEntity<AppSettings> getAppSettings() {
        AppSettings appSettings = new AppSettings();

        appSettings.setIpHelperRunning(ipHelperService.isRunning());
        appSettings.setVersion(getProjectVersion());
        appSettings.setBuildTag(getProjectBuildTag());

        try {
            Optional<Settings> foundHost = settingsRepository.findById(Settings.Types.HOST.toString());
            // The host is stored with the HOST type name as its id; with no such row, localhost is
            // reported.
            appSettings.setHost(foundHost.isPresent() ? foundHost.get().getValue() : "localhost");
        } catch (Exception e) {
            e.printStackTrace();
            appSettings.setHost("localhost");
        }

        try {
            // If the license lookup throws, the response is still 200 with only the license left
            // unset.
            appSettings.setLicense(licenseSystem.getLicenseManagerLicense());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ResponseEntity.status(HttpStatus.OK).body(appSettings);
    }

    @GetMapping(value = "/license")
    public ResponseEntity<LicenseManagerLicense> getLicenseManagerLicense() {
          LicenseManagerLicense license = licenseSystem.getLicenseManagerLicense();
        return ResponseEntity.status(HttpStatus.OK).body(license);
    }

    @PostMapping(value = "/license")
    public ResponseEntity<LicenseManagerLicense> saveLicenseManagerLicense(@RequestBody LicenseManagerLicense license) {
        // The missing-field messages are appended to each other, so a request lacking both license
        // and key gets both texts in one error string.
        String errors = "";
        if(license.getLicense() == null || license.getLicense().isEmpty()) {
            errors += (bundle.getString("error.error.SettingsControllerNoLicense"));
        }

        if(license.getKey() == null || license.getKey().isEmpty()) {
            errors += (bundle.getString("error.SettingsControllerNoLicenseKey"));
        }

        if (!errors.isEmpty()) {
            license.setError(errors);
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(license);
        }
        String machineKey = null;
        String serverFingerPrint = null;
        KeygenOfflineLicenseJsonData licenseData = null;
        try {
            serverFingerPrint = licenseSystem.getLicenseFingerprint().getFingerprint();
            // The machine key is the license key followed directly by the fingerprint; key "ABC"
            // with fingerprint "f1" gives "ABCf1".
            machineKey = license.getKey() + serverFingerPrint;
        } catch (FingerprintException e) {
            license.setError(bundle.getString("error.SettingsControllerFingerprintRetrieval"));
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(license);
        }

        try {
            // Validation uses the MACHINE license type, so the license must have been issued for
            // this key-plus-fingerprint combination.
            licenseData = licenseSystem.validateOfflineLicense(ValidateOfflineLicense.LicenseType.MACHINE, machineKey,
                    license.getLicense());
            license.setIssued(licenseData.getMetaIssuedAsDateTime());
            license.setExpires(licenseData.getMetaExpiryAsDateTime());
            license.setFingerprint(serverFingerPrint);
            license.setExpired(licenseData.isLicenseExpired());
            // An expired license or a mismatched fingerprint is only recorded in these flags and
            // does not stop the save below.
            license.setFingerprintValid(licenseData.isLicenseFingerprintValid(serverFingerPrint));
            license.setError(null);
        } catch (ValidationException e) {
            // On failure, every derived field is cleared and the license is marked expired with an
            // invalid fingerprint. This keeps the client from seeing values left over from the
            // request body.
            e.printStackTrace();
            license.setError(e.getMessage());
            license.setFingerprintValid(false);
            license.setExpired(true);
            license.setIssued(null);
            license.setExpires(null);
            license.setFingerprint(null);
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(license);
        }

        if(license.getError() != null) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(license);
        }

        // A fixed id means each successful save replaces the single stored license record.
        license.setId("1");
        licenseManagerLicenseRepository.save(license);

        return ResponseEntity.status(HttpStatus.OK).body(license);

    }

    @Override
    public void setEnvironment(Environment environment) {
        // The field is static, so every instance reads whatever Environment was set last.
        SettingsController.environment = environment;
    }

    private String getProjectVersion() {
        // Returns null when the property is not defined in the environment.
        return environment.getProperty("PROJECT_VERSION");
    }

    private String getProjectBuildTag() {
        return environment.getProperty("PROJECT_BUILD_TAG");
    }
}
