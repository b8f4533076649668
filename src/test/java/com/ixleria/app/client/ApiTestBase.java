/*
 * Abstract base for Spring Boot API tests that share one application context with MockMvc and the
 * KeygenLicenseSystem bean. A dynamic property source points the Keygen, database and public-key
 * settings at test values before the context starts. importLicense drives the same license
 * creation the controller performs. activateMachine then registers a machine against a license id
 * Keygen knows, such as one from importLicense, through the Keygen HTTP API with a fresh token.
 */
package com.ixleria.app.client;

import com.ixleria.app.client.data.model.keygen.entitlement.EntitlementAttributes;
import com.ixleria.app.client.data.model.keygen.license.LicenseResponse;
import com.ixleria.app.client.data.service.KeygenLicenseSystem;

import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;

import org.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * One application context for every test, with its settings pointed at the Keygen stand-in and an
 * in-memory database. powershell and docker come from stubs/ on the PATH (see pom.xml).
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class ApiTestBase {

    /** A fixed 32-byte Ed25519 public key whose private key nobody holds; nothing here signs. */
    public static final String PUBLIC_KEY = "79fbf88a59ca0194a9674c39b0d33a5f9658fd14bfffe47669d1801ad15dfb36";

    /**
     * Loaded under the same bundle name as in ValidateOfflineLicense, so tests can compare answers
     * against the message texts the application reads.
     */
    public static final ResourceBundle MESSAGES = ResourceBundle.getBundle("Messages");

    @Autowired
    protected MockMvc mockMvc;

    @Autowired
    protected KeygenLicenseSystem licenseSystem;

    /**
     * Runs before the context is built, so these values override the application's own
     * configuration. KeygenStub::port is a supplier, evaluated when the property is read.
     */
    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) {
        registry.add("NGINX_PORT", KeygenStub::port);
        registry.add("KEYGEN_ACCOUNT_ID", () -> KeygenStub.ACCOUNT);
        registry.add("KEYGEN_ADMIN_EMAIL", () -> KeygenStub.EMAIL);
        registry.add("KEYGEN_ADMIN_PASSWORD", () -> KeygenStub.PASSWORD);
        registry.add("KEYGEN_PUBLIC_KEY", () -> PUBLIC_KEY);
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database open until the JVM exits, so data
        // persists across connections and across tests in the shared context.
        registry.add("spring.datasource.url", () -> "jdbc:h2:mem:ilm;DB_CLOSE_DELAY=-1");
    }

    /**
     * A random UUID keeps names apart between tests sharing one context and database;
     * unique("product") gives "product-" followed by a 36-character UUID.
     */
    protected static String unique(String prefix) {
        return prefix + "-" + UUID.randomUUID();
    }

    /**
     * The name is derived from the code, so code "pro" gives name "pro name".
     */
    protected static EntitlementAttributes entitlement(String code) {
        EntitlementAttributes entitlement = new EntitlementAttributes();
        entitlement.setName(code + " name");
        entitlement.setCode(code);
        return entitlement;
    }

    /** The import that follows a valid offline file, as LicenseController makes it. */
    protected LicenseResponse importLicense(String product, String offlineKey, String... entitlementCodes) throws Exception {
        // Each code becomes one attribute object in the same order; no codes gives an empty list.
        List<EntitlementAttributes> entitlements = Arrays.stream(entitlementCodes).map(ApiTestBase::entitlement).toList();
        // Customer, expiry and the number 3 are fixed here, so tests vary only the product, the
        // entitlements and the offline key.
        return licenseSystem.createLicenseAndRelatedEntities(product, entitlements, "Customer", "2099-01-01T00:00:00.000Z", 3, offlineKey);
    }

    /** The activation a licensed program makes in Keygen; answers the new machine's id. */
    protected String activateMachine(String licenseId, String fingerprint) throws Exception {
        // Built from the configured Keygen base URL and KeygenStub's account, giving the account's
        // machines collection.
        String endpoint = licenseSystem.getKeygenUrl() + "/v1/accounts/" + KeygenStub.ACCOUNT + "/machines";
        // Gives {"data":{"type":"licenses","id":licenseId}}, the relationship object that ties the
        // new machine to the license.
        JSONObject license = new JSONObject().put("data", new JSONObject().put("type", "licenses").put("id", licenseId));
        JSONObject body = new JSONObject().put("data", new JSONObject()
                .put("type", "machines")
                .put("attributes", new JSONObject().put("fingerprint", fingerprint).put("name", "Test machine").put("hostname", "test-host"))
                .put("relationships", new JSONObject().put("license", license)));
        // A new token is created on every call, so each activation authenticates on its own.
        String token = licenseSystem.createKeygenToken();
        // block() waits on the test thread. An error status makes retrieve() fail the Mono, and
        // block() rethrows that, which the test sees as a failure.
        String answer = licenseSystem.createInsecureWebClient(endpoint).post().bodyValue(body.toString())
                .headers(h -> h.setBearerAuth(token)).retrieve().bodyToMono(String.class).block();
        // Reads data.id from the answer; a missing key throws JSONException.
        return new JSONObject(answer).getJSONObject("data").getString("id");
    }
}
