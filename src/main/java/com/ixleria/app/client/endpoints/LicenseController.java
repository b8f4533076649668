/*
 * REST endpoints under /api/license that delegate to KeygenLicenseSystem for fingerprinting,
 * importing offline licenses, deleting licenses, and listing licenses, listing machines or
 * deactivating machines. Import validates the supplied key and license file and rejects the file
 * once its issue time plus TTL has passed. It then creates the license and its related entities
 * from the validated data. Most failures are reported in an error field of the response body
 * rather than thrown. Import, listing and deactivation answer those errors with 200 OK, while
 * fingerprint and delete use 400.
 */
package com.ixleria.app.client.endpoints;

import com.ixleria.app.client.data.model.License;
import com.ixleria.app.client.data.model.LicenseFingerprint;
import com.ixleria.app.client.data.model.exceptions.EntitlementException;
import com.ixleria.app.client.data.model.exceptions.FingerprintException;
import com.ixleria.app.client.data.model.exceptions.LicenseException;
import com.ixleria.app.client.data.model.exceptions.MachineException;
import com.ixleria.app.client.data.model.exceptions.PolicyException;
import com.ixleria.app.client.data.model.exceptions.ProductException;
import com.ixleria.app.client.data.model.exceptions.TokenException;
import com.ixleria.app.client.data.model.exceptions.ValidationException;
import com.ixleria.app.client.data.model.keygen.KeygenOfflineLicenseJsonData;
import com.ixleria.app.client.data.model.keygen.ValidateOfflineLicense;
import com.ixleria.app.client.data.model.keygen.entitlement.EntitlementAttributes;
import com.ixleria.app.client.data.model.keygen.license.LicenseResponses;
import com.ixleria.app.client.data.model.keygen.machine.MachinesResponse;
import com.ixleria.app.client.data.model.requests.DataRequest;
import com.ixleria.app.client.data.service.KeygenLicenseSystem;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/license")
public class LicenseController {
    private ResourceBundle bundle = ResourceBundle.getBundle("Messages", Locale.getDefault());

    @Autowired
    private KeygenLicenseSystem licenseSystem;

    @GetMapping("/fingerprint")
    public ResponseEntity<LicenseFingerprint> getLicenseFingerprint() {
        try {
            LicenseFingerprint licenseFingerprint = licenseSystem.getLicenseFingerprint();
            // A successful fingerprint is answered with 201 Created rather than 200.
            return ResponseEntity.status(HttpStatus.CREATED).body(licenseFingerprint);
        } catch (FingerprintException e) {
            LicenseFingerprint error = new LicenseFingerprint();
            // An otherwise empty fingerprint object carries the exception message back to the
            // client with status 400.
            error.setError(e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
        }
    }

    @PostMapping
    public ResponseEntity<License> createOrSaveLicense(@RequestBody License license) {
        // A null, empty or whitespace-only key is rejected before any validation, and the request
        // body is returned with 200 and an error message.
        if (license.getKey() == null || license.getKey().trim().isEmpty()) {
            license.setError(bundle.getString("error.LicenseControllerNoLicenseKey"));
            return ResponseEntity.status(HttpStatus.OK).body(license);
        }

        if (license.getLicense() == null || license.getLicense().trim().isEmpty()) {
            license.setError(bundle.getString("error.LicenseControllerNoLicenseContents"));
            return ResponseEntity.status(HttpStatus.OK).body(license);
        }

        String offlineLicenseKey = license.getKey();
        String offlineLicenseFile = license.getLicense();

        KeygenOfflineLicenseJsonData validation = null;
        try {
            // Validation receives the offline key and license file with type LICENSE; a
            // ValidationException ends the request with its message in the body.
            validation = licenseSystem.validateOfflineLicense(ValidateOfflineLicense.LicenseType.LICENSE,
                                                              offlineLicenseKey,
                                                              offlineLicenseFile);
        } catch (ValidationException e) {
            license.setError(e.getMessage());
            return ResponseEntity.status(HttpStatus.OK).body(license);
        }

        // The file is accepted only for ttl seconds after its issue time: issued at 10:00 with ttl
        // 3600, it expires at 11:00, so a request at 11:01 is rejected and both times appear in
        // the message.
        int ttl = validation.getMetaTtl();
        Duration ttlDuration = Seconds.seconds(ttl).toStandardDuration();
        DateTime issuedDateTime = validation.getMetaIssuedAsDateTime();
        DateTime ttlExpiresOn = issuedDateTime.plus(ttlDuration);
        // isAfter is strict, so a request at exactly the expiry instant still passes.
        if (DateTime.now().isAfter(ttlExpiresOn)) {
            String error = String.format(bundle.getString("error.ttlExpired"), issuedDateTime, ttlExpiresOn);
            license.setError(error);
            return ResponseEntity.status(HttpStatus.OK).body(license);
        }

        // Product name, expiry, license name, machine limit and entitlements are read from the
        // validated payload only after the TTL check has passed.
        var product = validation.getIncludedProductAttributesName();
        var expiry = validation.getDataAttributesAttributeExpiry();
        var name = validation.getDataAttributesAttributeName();
        var maxMachines = validation.getDataAttributesAttributeMaxMachines();
        List<EntitlementAttributes> entitlements = validation.getIncludedEntitlements();

        try {
            // The offline key is passed along with the extracted fields; any of the five caught
            // exception types returns 200 with its message.
            licenseSystem.createLicenseAndRelatedEntities(product, entitlements, name, expiry, maxMachines, offlineLicenseKey);
        } catch (EntitlementException | ProductException | PolicyException | LicenseException | TokenException e) {
            license.setError(e.getMessage());
            return ResponseEntity.status(HttpStatus.OK).body(license);
        }

        // On success the request body is echoed back with 201 Created.
        return ResponseEntity.status(HttpStatus.CREATED).body(license);
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<LicenseResponses> deleteLicense(@PathVariable("id") String id) {
        try {
            // Success returns 204 with no body, while token or license failures return 400 with
            // the message in a fresh LicenseResponses.
            licenseSystem.deleteLicense(id);
        } catch (TokenException | LicenseException e) {
            LicenseResponses error = new LicenseResponses();
            error.setError(e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
        }

        return ResponseEntity.noContent().build();
    }

    @PostMapping("/licenses")
    public ResponseEntity<LicenseResponses> getLicenses(@RequestBody DataRequest request) {
        // Page and page size come straight from the request body and are passed on unchecked, in
        // the order pageSize then page.
        int pageSize = request.getPageSize();
        int page = request.getPage();
        LicenseResponses response = null;

        try {
            response = licenseSystem.getAllLicenses(pageSize, page);
        } catch (TokenException | LicenseException e) {
            LicenseResponses error = new LicenseResponses();
            error.setError(e.getMessage());
            return ResponseEntity.status(HttpStatus.OK).body(error);
        }

        // A null result from the license system maps to 404; the errors above were already
        // answered with 200.
        if (response != null) {
            return ResponseEntity.ok(response);
        } else {
            return ResponseEntity.notFound().build();
        }
    }

    @PostMapping("/machines")
    public ResponseEntity<MachinesResponse> getMachines(@RequestBody DataRequest request) {
        int pageSize = request.getPageSize();
        int page = request.getPage();
        MachinesResponse response = null;

        try {
            // Mirrors getLicenses, with MachineException in place of LicenseException.
            response = licenseSystem.getAllMachines(pageSize, page);
        } catch (TokenException | MachineException e) {
            MachinesResponse error = new MachinesResponse();
            error.setError(e.getMessage());
            return ResponseEntity.status(HttpStatus.OK).body(error);
        }

        if (response != null) {
            return ResponseEntity.ok(response);
        } else {
            return ResponseEntity.notFound().build();
        }
    }

    /**
     * Deactivates the machine with this id.
     */
    @DeleteMapping("/machines/{id}")
    public ResponseEntity<MachinesResponse> deactivateMachine(@PathVariable("id") String id) {
        // A null result from deactivateMachine becomes 404, and token or machine failures return
        // 200 with the message in a new MachinesResponse.
        MachinesResponse response = null;

        try {
            response = licenseSystem.deactivateMachine(id);
        } catch (TokenException | MachineException e) {
            MachinesResponse error = new MachinesResponse();
            error.setError(e.getMessage());
            return ResponseEntity.status(HttpStatus.OK).body(error);
        }

        if (response != null) {
            return ResponseEntity.ok(response);
        } else {
            return ResponseEntity.notFound().build();
        }
    }
}
