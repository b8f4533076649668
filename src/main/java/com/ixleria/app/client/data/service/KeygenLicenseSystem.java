/*
 * Manages licenses on a self-hosted Keygen licensing server reached over HTTPS on localhost, plus
 * the local records that tie those licenses back to the offline license keys they were issued for.
 * Every remote call follows the same path: get a bearer token (cached per admin user in
 * TokenStorage), build the endpoint from account id and host read from the Spring Environment,
 * build a fresh WebClient, send a blocking request, and wrap any failure in a typed exception with
 * a localized message. Creating a license first reuses or creates entitlements, product and
 * policy, then the license, then records the offline key in activation history. Reading the stored
 * License Manager license also re-validates it offline and suspends or reinstates every server
 * license to match.
 */
package com.ixleria.app.client.data.service;

import com.ixleria.app.client.data.model.KeygenActivationHistory;
import com.ixleria.app.client.data.model.LicenseFingerprint;
import com.ixleria.app.client.data.model.LicenseManagerLicense;
import com.ixleria.app.client.data.model.exceptions.EntitlementException;
import com.ixleria.app.client.data.model.exceptions.FingerprintException;
import com.ixleria.app.client.data.model.exceptions.LicenseException;
import com.ixleria.app.client.data.model.exceptions.MachineException;
import com.ixleria.app.client.data.model.exceptions.PolicyException;
import com.ixleria.app.client.data.model.exceptions.ProductException;
import com.ixleria.app.client.data.model.exceptions.ReinstateLicenseException;
import com.ixleria.app.client.data.model.exceptions.SuspendLicenseException;
import com.ixleria.app.client.data.model.exceptions.TokenException;
import com.ixleria.app.client.data.model.exceptions.ValidationException;
import com.ixleria.app.client.data.model.keygen.KeygenOfflineLicenseJsonData;
import com.ixleria.app.client.data.model.keygen.ValidateOfflineLicense;
import com.ixleria.app.client.data.model.keygen.entitlement.EntitlementAttributes;
import com.ixleria.app.client.data.model.keygen.entitlement.EntitlementData;
import com.ixleria.app.client.data.model.keygen.entitlement.EntitlementResponse;
import com.ixleria.app.client.data.model.keygen.entitlement.EntitlementsResponse;
import com.ixleria.app.client.data.model.keygen.license.LicenseData;
import com.ixleria.app.client.data.model.keygen.license.LicenseRelationships;
import com.ixleria.app.client.data.model.keygen.license.LicenseResponse;
import com.ixleria.app.client.data.model.keygen.license.LicenseResponses;
import com.ixleria.app.client.data.model.keygen.product.RelatedLink;
import com.ixleria.app.client.data.model.keygen.product.Relationship;
import com.ixleria.app.client.data.model.keygen.machine.MachinesResponse;
import com.ixleria.app.client.data.model.keygen.policy.PolicyData;
import com.ixleria.app.client.data.model.keygen.policy.PolicyResponse;
import com.ixleria.app.client.data.model.keygen.policy.PolicyResponses;
import com.ixleria.app.client.data.model.keygen.product.ProductData;
import com.ixleria.app.client.data.model.keygen.product.ProductResponse;
import com.ixleria.app.client.data.model.keygen.product.ProductResponses;
import com.ixleria.app.client.data.model.keygen.token.TokenResponse;
import com.ixleria.app.client.data.model.keygen.token.TokenResponses;
import com.ixleria.app.client.data.repositories.KeygenActivationHistoryRepository;
import com.ixleria.app.client.data.repositories.LicenseManagerLicenseRepository;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.net.ssl.SSLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.netty.http.client.HttpClient;

/**
 * Spring singleton bean that holds no per-request state apart from the token cache in
 * TokenStorage, so concurrent callers share one cached token per admin user. Spring calls
 * setEnvironment before the configuration getters are usable; before that every endpoint build
 * would fail on the null static Environment.
 */
@Component
public class KeygenLicenseSystem implements EnvironmentAware {

    /**
     * Loaded once per instance for the JVM default locale; every thrown exception message is
     * looked up here by key, and a key missing from the bundle makes getString throw
     * MissingResourceException instead of the intended typed exception.
     */
    private ResourceBundle bundle = ResourceBundle.getBundle("Messages", Locale.getDefault());
    /**
     * Static so the private getters read the same Environment from any instance; it is assigned
     * only through setEnvironment.
     */
    private static Environment environment;

    /**
     * Rows keyed by the offline license key, each recording the on-premise license key created for
     * it; this is what stops one offline key from producing two server licenses and lets listings
     * show the original key.
     */
    @Autowired
    private KeygenActivationHistoryRepository keygenActivationHistoryRepository;
    /**
     * Holds the License Manager's own license under the single fixed id "1", which
     * getLicenseManagerLicense reads.
     */
    @Autowired
    private LicenseManagerLicenseRepository licenseManagerLicenseRepository;
    /**
     * Caches the bearer token per admin email so that each API call does not need its own token
     * request.
     */
    @Autowired
    private TokenStorage tokenStorage;
    @Autowired
    private NetworkingUtils networkingUtils;
    /**
     * Receives the license validity flag after each License Manager license check.
     */
    @Autowired
    DockerService dockerService;

    /**
     * Chooses which per-license action runLicenseActionOnAllLicenses posts for every license on
     * the server.
     */
    public enum LicenseAction {
        SUSPEND,
        REINSTATE
    }

    public String getKeygenUrl() {
        String host = getKeygenHost();
        return "https://" + host;
    }

    /**
     * Retrieves the License Manager's license stored in the local database.
     *
     * @return The license as a LicenseManagerLicense object if present; otherwise, an object with default values indicating invalidity.
     */
    public LicenseManagerLicense getLicenseManagerLicense() {
        // Attempt to retrieve the license from the database using a predetermined ID.
        Optional<LicenseManagerLicense> optionalLicense = licenseManagerLicenseRepository.findById("1");
        // Fallback object that is returned, with error and invalid flags set, when no row with id
        // "1" exists.
        LicenseManagerLicense license = new LicenseManagerLicense();

        if (optionalLicense.isPresent()) {
            license = optionalLicense.get();
            license.setId("1");  // Ensuring the ID is consistently set to "1".

            try {
                // Get the current machine's fingerprint to validate against the license.
                String serverFingerPrint = getLicenseFingerprint().getFingerprint();

                // Construct the full key for license validation.
                String machineKey = license.getKey() + license.getFingerprint();
                // The stored key and stored fingerprint are concatenated and checked as a MACHINE
                // license, using the public key from KEYGEN_PUBLIC_KEY, against the stored license
                // file.
                KeygenOfflineLicenseJsonData licenseData = validateOfflineLicense(
                        ValidateOfflineLicense.LicenseType.MACHINE,
                        machineKey,
                        license.getLicense()
                );

                // Update license attributes based on validation results.
                license.setExpired(licenseData.isLicenseExpired());
                // Validity here compares the fingerprint inside the signed license data with the
                // fingerprint computed for this server now, so moving the database to another host
                // makes it invalid.
                license.setFingerprintValid(licenseData.isLicenseFingerprintValid(serverFingerPrint));
            } catch (ValidationException | FingerprintException e) {
                // Any validation or fingerprint failure falls back to the same state as a missing
                // license: not fingerprint-valid and expired, with the exception message kept in
                // the error field.
                e.printStackTrace();
                // Set defaults indicating problems with the license.
                license.setFingerprintValid(false);
                license.setExpired(true);
                license.setError("License exception: e=" + e.getMessage());
            }
        } else {
            // License not found, set defaults indicating invalidity.
            license.setFingerprintValid(false);
            license.setExpired(true);
            license.setError("No License Manager License");
        }

        // Runs on every call, before the bulk license action, using the combined validity flag; a
        // failure in the actions below does not undo this.
        dockerService.turnStartStopKeygenWebServerReverseProxy(license.isLicenseValid());
        try {
            // If the license is valid, all associated licenses are reinstated; otherwise, they are suspended.
            if (license.isLicenseValid()) {
                // Every call of this getter walks all server licenses and posts one action per
                // license, so reading the license has remote side effects and costs one request
                // per license.
                runLicenseActionOnAllLicenses(LicenseAction.REINSTATE);
            } else {
                runLicenseActionOnAllLicenses(LicenseAction.SUSPEND);
            }
        } catch (SuspendLicenseException | ReinstateLicenseException e) {
            // Log exceptions unless they are due to a specific HTTP error (422).
            if (!e.getMessage().contains("422")) {
                // Suspend and reinstate messages carry the HTTP status through the
                // GenericStatuscodeRequest format, which is what lets the 422 test above skip
                // printing those failures.
                e.printStackTrace();
            }
        } catch (Exception e) {
            // Token and retrieval failures are also swallowed, so the method always returns the
            // license object and callers see only the validity flags and error field.
            e.printStackTrace();
        }

        // The returned object is the entity loaded from the repository when one was found; its
        // expired, fingerprintValid and error values are set on it here and not saved back by this
        // method.
        return license;
    }

    /**
     * Validates with a caller-supplied public key instead of the one configured in the
     * environment; a new validator is built for each call.
     */
    public KeygenOfflineLicenseJsonData validateOfflineLicense(ValidateOfflineLicense.LicenseType licenseType, String licenseKey, String publicKey, String licenseFile) throws ValidationException {
        ValidateOfflineLicense validateOfflineLicense = new ValidateOfflineLicense();
        return validateOfflineLicense.validate(licenseType, licenseKey, publicKey, licenseFile);
    }

    /**
     * Same validation as the four-argument form, with the public key read from KEYGEN_PUBLIC_KEY.
     */
    public KeygenOfflineLicenseJsonData validateOfflineLicense(ValidateOfflineLicense.LicenseType licenseType, String licenseKey, String licenseFile) throws ValidationException {
        String publicKey = getKeygenPublickey();
        ValidateOfflineLicense validateOfflineLicense = new ValidateOfflineLicense();
        return validateOfflineLicense.validate(licenseType, licenseKey, publicKey, licenseFile);
    }

    /**
     * Fingerprint of the machine this code runs on, which the stored license is compared against.
     */
    public LicenseFingerprint getLicenseFingerprint() throws FingerprintException {
        return networkingUtils.getFingerprint();
    }


    /**
     * Every API method calls this first; it returns the cached token for KEYGEN_ADMIN_EMAIL when
     * present and requests a new one only on a cache miss, so a cached token is reused without any
     * expiry check here.
     */
    public String createKeygenToken() throws TokenException {
        String username = getKeygenUser();

        String token = tokenStorage.getToken(username);
        // Logs only whether a cached token existed, never the token itself.
        System.out.println("token cached=" + (token != null));
        if (token == null) {
            token = createKeygenTokenRequest();
        }
        return token;
    }

    /**
     * Exchanges the admin email and password for a token with a POST to the account's tokens
     * endpoint and stores the result in TokenStorage under the email. On an HTTP or runtime
     * failure the cached entry is removed before throwing, so the next createKeygenToken call
     * requests a fresh token.
     */
    public String createKeygenTokenRequest() throws TokenException {
        String accountId = getKeygenAccountId();
        String host = getKeygenHost();
        String endpoint = "https://" + host + "/v1/accounts/" + accountId + "/tokens";
        String username = getKeygenUser();
        String password = getKeygenPassword();
        TokenResponse response;
        System.out.println("CreateKeygenToken endpoint=" + endpoint);
        WebClient webClient;
        try {
            // A failure building the TLS context surfaces as TokenException with the TokenSSL
            // message; no request has been sent at that point.
            webClient = createInsecureWebClient(endpoint);
        } catch (SSLException e) {
            e.printStackTrace();
            System.out.println("Error: keygen token ssl exception " + e.getMessage());
            throw new TokenException(bundle.getString("error.TokenSSL"), e);
        }
        try {
            // Basic authentication is used only here; all other calls send the resulting token as
            // a bearer header.
            response = webClient
                    .post()
                    .uri(endpoint)
                    .headers(h -> h.setBasicAuth(username, password))
                    .retrieve()
                    .bodyToMono(TokenResponse.class)
                    .block();

            System.out.println("Response: " + response);
        } catch (WebClientResponseException e) {
            e.printStackTrace();
            // Dropping the cached entry on failure means a rejected token is not handed out again
            // by createKeygenToken.
            tokenStorage.removeToken(username);
            System.out.println("Error response code: " + e.getStatusCode());
            System.out.println("Error message: " + e.getResponseBodyAsString());
            throw new TokenException(bundle.getString("error.TokenRequest"), e);
        } catch (Exception e) {
            e.printStackTrace();
            tokenStorage.removeToken(username);
            System.out.println("Error in createKeygenTokenRequest message=" + e.getMessage());
            throw new TokenException(bundle.getString("error.TokenRuntime"), e);
        }
        // When the response has no data or attributes the token stays null and is still saved and
        // returned, so callers can receive null without an exception.
        String token = null;
        if (response != null && response.getData() != null && response.getData().getAttributes() != null) {
            token = response.getData().getAttributes().getToken();
        }

        System.out.println("finished creating token");
        // save token in the user token storage
        tokenStorage.saveToken(username, token);
        return token;
    }

    /**
     * Builds a new Reactor Netty client for every call, with the given URL as base URL and a JSON
     * Content-Type default header. SSLException can come only from building the TLS context, which
     * every caller maps to its own exception type.
     */
    public WebClient createInsecureWebClient(String baseUrl) throws SSLException {
        SslContext sslContext = SslContextBuilder.forClient()
                .trustManager(InsecureTrustManagerFactory.INSTANCE)
                .build();

        HttpClient httpClient = HttpClient.create()
                .secure(sslProviderBuilder -> sslProviderBuilder.sslContext(sslContext));

        return WebClient.builder()
                .clientConnector(new ReactorClientHttpConnector(httpClient))
                .baseUrl(baseUrl)
                .defaultHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE)
                .build();
    }

    /**
     * Creates a product whose name is the given string, placed into a hand-built JSON body; the
     * body is sent unchanged, so quotes or backslashes in the name end up inside the JSON text as
     * they stand. Returns the server's product response, or throws ProductException with a request
     * or runtime message.
     */
    public ProductResponse createProduct(String product) throws ProductException, TokenException {
        String token = createKeygenToken();
        String host = getKeygenHost();
        String accountId = getKeygenAccountId();
        String endpoint = "https://" + host + "/v1/accounts/" + accountId + "/products";

        //Prepare the request body
        String data = "{\n"
                + "        \"data\": {\n"
                + "            \"type\": \"product\",\n"
                + "            \"attributes\": {\n"
                + "                \"name\": \"" + product + "\"\n"
                + "            }\n"
                + "        }\n"
                + "    }";

        WebClient webClient;
        ProductResponse response;
        try {
            // The endpoint is also the base URL, and the same endpoint is passed to uri() again
            // below.
            webClient = createInsecureWebClient(endpoint);
        } catch (SSLException e) {
            System.out.println("Error: keygen token ssl exception " + e.getMessage());
            throw new ProductException(bundle.getString("error.ProductSSL"), e);
        }

        try {
            // block() makes this call synchronous; an HTTP error status is raised by retrieve() as
            // WebClientResponseException and caught in the next clause.
            response = webClient
                    .post()
                    .uri(endpoint)
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(data)
                    .headers(h -> h.setBearerAuth(token))
                    .retrieve()
                    .bodyToMono(ProductResponse.class)
                    .block();
            System.out.println("Response: " + response);
            return response;
        } catch (WebClientResponseException e) {
            System.out.println("Error response code: " + e.getStatusCode());
            System.out.println("Error message: " + e.getResponseBodyAsString());
            throw new ProductException(bundle.getString("error.ProductRequest"), e);

        } catch (Exception e) {
            e.printStackTrace();
            throw new ProductException(bundle.getString("error.ProductRuntime"), e);

        }
    }
      /**
       * Creates a policy tied to one product, named "<productName> License Policy", whose only
       * caller-chosen limit is maxMachines. createPolicyIfNeeded calls this only when no existing
       * policy has the same maxMachines and product id.
       */
      public PolicyResponse createPolicy_MaxConcurrentMachines(String productName, String productId, int maxMachines) throws PolicyException, TokenException {
        String token = createKeygenToken();
        String host = getKeygenHost();
        String accountId = getKeygenAccountId();
        String endpoint = "https://" + host + "/v1/accounts/" + accountId + "/policies";

        // maxMachines is written unquoted as a JSON number and the product id as a quoted string;
        // every other attribute is fixed, including strict and floating set to true, a heartbeat
        // duration of 120 with requireHeartbeat true, and an empty metadata object.
        String data = "{\n"
                + "        \"data\": {\n"
                + "            \"type\": \"policy\",\n"
                + "            \"attributes\": {\n"
                + "                \"name\": \"" + productName + " License Policy\",\n"
                + "                \"maxMachines\": " + maxMachines + ",\n"
                + "                \"duration\": null,\n"
                + "                \"strict\": true,\n"
                + "                \"floating\": true,\n"
                + "                \"usePool\": false,\n"
                + "                \"maxProcesses\": null,\n"
                + "                \"maxUsers\": null,\n"
                + "                \"maxCores\": null,\n"
                + "                \"maxUses\": null,\n"
                + "                \"machineUniquenessStrategy\": \"UNIQUE_PER_LICENSE\",\n"
                + "                \"machineMatchingStrategy\": \"MATCH_ANY\",\n"
                + "                \"componentUniquenessStrategy\": \"UNIQUE_PER_MACHINE\",\n"
                + "                \"componentMatchingStrategy\": \"MATCH_ANY\",\n"
                + "                \"expirationStrategy\": \"RESTRICT_ACCESS\",\n"
                + "                \"expirationBasis\": \"FROM_CREATION\",\n"
                + "                \"renewalBasis\": \"FROM_EXPIRY\",\n"
                + "                \"transferStrategy\": \"KEEP_EXPIRY\",\n"
                + "                \"authenticationStrategy\": \"LICENSE\",\n"
                + "                \"machineLeasingStrategy\": \"PER_LICENSE\",\n"
                + "                \"processLeasingStrategy\": \"PER_MACHINE\",\n"
                + "                \"overageStrategy\": \"NO_OVERAGE\",\n"
                + "                \"scheme\": null,\n"
                + "                \"encrypted\": false,\n"
                + "                \"protected\": true,\n"
                + "                \"requireProductScope\": false,\n"
                + "                \"requirePolicyScope\": false,\n"
                + "                \"requireMachineScope\": false,\n"
                + "                \"requireFingerprintScope\": false,\n"
                + "                \"requireComponentsScope\": false,\n"
                + "                \"requireUserScope\": false,\n"
                + "                \"requireChecksumScope\": false,\n"
                + "                \"requireVersionScope\": false,\n"
                + "                \"requireCheckIn\": false,\n"
                + "                \"checkInInterval\": null,\n"
                + "                \"checkInIntervalCount\": null,\n"
                + "                \"heartbeatDuration\": 120,\n"
                + "                \"heartbeatCullStrategy\": \"DEACTIVATE_DEAD\",\n"
                + "                \"heartbeatResurrectionStrategy\": \"NO_REVIVE\",\n"
                + "                \"heartbeatBasis\": \"FROM_CREATION\",\n"
                + "                \"requireHeartbeat\": true,\n"
                + "                \"metadata\": {}              },\n"
                + "            \"relationships\": {\n"
                + "                \"product\": {\n"
                + "                \"data\": {\n"
                + "                    \"type\": \"product\",\n"
                + "                    \"id\": \"" + productId + "\"\n"
                + "                }\n"
                + "            }\n"
                + "        }\n"
                + "    }\n"
                + "}";

        // Failures map to PolicyException with SSL, request or runtime message keys, matching the
        // pattern of the other create methods.
        WebClient webClient;
        PolicyResponse response;
        try {
            webClient = createInsecureWebClient(endpoint);
        } catch (SSLException e) {
            System.out.println("Error: keygen token ssl exception " + e.getMessage());
            throw new PolicyException(bundle.getString("error.PolicySSL"), e);
        }

        try {
            response = webClient
                    .post()
                    .uri(endpoint)
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(data)
                    .headers(h -> h.setBearerAuth(token))
                    .retrieve()
                    .bodyToMono(PolicyResponse.class)
                    .block();
            System.out.println("Response: " + response);
            return response;
        } catch (WebClientResponseException e) {
            System.out.println("Error response code: " + e.getStatusCode());
            System.out.println("Error message: " + e.getResponseBodyAsString());
            throw new PolicyException(bundle.getString("error.PolicyRequest"), e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new PolicyException(bundle.getString("error.PolicyRuntime"), e);
        }
    }

    /**
     * Looks up activation history by the offline key as primary id; the result is only whether a
     * row exists, and the value read inside the branch does not change it.
     */
    public boolean hasLicenseAlreadyBeenCreatedForOfflineLicense(String offlineLicenseKey) {
        Optional<KeygenActivationHistory> found = keygenActivationHistoryRepository.findById(offlineLicenseKey);
        if (found.isPresent()) {
            KeygenActivationHistory history = found.get();
            String license_key = history.getOnPremiseLicenseKeyCreatedFor();
        }
        return found.isPresent();
    }

    /**
     * Issues a server license for one offline key: reuse or create entitlements, product and
     * policy, create the license, attach the entitlements, then record the history row. Each step
     * can throw its own exception type, and earlier remote changes are not undone when a later
     * step fails.
     */
    public LicenseResponse createLicenseAndRelatedEntities(String product, List<EntitlementAttributes> entitlements, String name, String expiry, int maxMachines, String offlineLicenseKey) throws EntitlementException, ProductException, PolicyException, LicenseException, TokenException{
        // do not proceed, if a license has already been issued for the offline license key
        boolean licenseExitsAlready = hasLicenseAlreadyBeenCreatedForOfflineLicense(offlineLicenseKey);
        // A repeated offline key stops here before any remote call, with the LicenseAlreadyUsed
        // message.
        if (licenseExitsAlready) {
            throw new LicenseException(bundle.getString("error.LicenseAlreadyUsed"));
        }

        // Entitlements are resolved first so their ids are ready to attach once the license
        // exists.
        List<String> entitlementIds = createEntitlementsIfNeeded(entitlements);

        // Products are matched by exact name, so the same product name always maps to one product
        // id.
        ProductResponse productResponse = createProductIfNeeded(product);
        String productId = productResponse.getData().getId();

        // The product id links the policy; a policy with the same maxMachines on that product is
        // reused.
        PolicyResponse policyResponse = createPolicyIfNeeded(product, productId, maxMachines);
        String policyId = policyResponse.getData().getId();

        // The offline key is also written into the license metadata as original_license_key on the
        // server side.
        LicenseResponse licenseResponse = createLicense(policyId, name, expiry, offlineLicenseKey);
        // The response of the attach call is discarded; a failure still throws and prevents the
        // history row below from being written.
        attachEntitlementsToLicense(licenseResponse.getData().getId(), entitlementIds );

        // The history row is saved only after every remote step succeeded, so a failed run leaves
        // the offline key reusable while any product, policy or entitlement already created is
        // picked up again by the IfNeeded lookups.
        KeygenActivationHistory history = new KeygenActivationHistory();
        history.setOfflineKeygenShLicenseKey(offlineLicenseKey);
        history.setOnPremiseLicenseKeyCreatedFor(licenseResponse.getData().getAttributes().getKey());
        // The saved on-premise key is what getAllLicenses uses to show the original offline key
        // and what deleteLicense uses to remove this row.
        keygenActivationHistoryRepository.save(history);

        return licenseResponse;
    }

    /**
     * Returns server ids for the requested entitlements, reusing those whose code matches an
     * existing entitlement and creating the rest. Ids of existing matches come first, then ids of
     * newly created ones; an empty input list returns an empty list and creates nothing.
     */
    public List<String> createEntitlementsIfNeeded(List<EntitlementAttributes> entitlements) throws EntitlementException, TokenException {
        ArrayList<String> entitlementIds = new ArrayList<>();
        // get existing entitlements
        EntitlementsResponse allEntitlements = getAllEntitlements(100, 1);
        // Only the first page of 100 entitlements is fetched, so an existing entitlement beyond
        // that page is not seen and gets created again.
        List<EntitlementData> existingEntitlements = allEntitlements.getData();

        ArrayList<EntitlementAttributes> entitlementsToCreate = new ArrayList<>();

        for (EntitlementAttributes licenseEntitlement: entitlements) {
            // Codes are compared with Objects.equals, so a null code matches an existing
            // entitlement whose code is also null.
            Optional<EntitlementData> foundExistingEntitlement = existingEntitlements.stream().filter(ent -> Objects.equals(ent.getAttributes().getCode(), licenseEntitlement.getCode())).findFirst();
            // For example requested codes A and B, with A already on the server under id e1: e1 is
            // added now and B is queued for creation.
            foundExistingEntitlement.ifPresentOrElse(entitlementData -> entitlementIds.add(entitlementData.getId()), () -> entitlementsToCreate.add(licenseEntitlement));
        }

        // Each queued entitlement is one POST; a failure midway throws, leaving the earlier ones
        // created on the server.
        for (EntitlementAttributes entitlementToCreate: entitlementsToCreate) {
            EntitlementResponse entitlementResponse = createEntitlement(entitlementToCreate);
            entitlementIds.add(entitlementResponse.getData().getId());
        }
        return entitlementIds;
    }

    /**
     * Returns the existing product with this exact name, wrapped in a new ProductResponse, or the
     * response from creating it; only the first page of 100 products is searched.
     */
    public ProductResponse createProductIfNeeded(String product) throws ProductException, TokenException {
        ProductResponse productResponse = new ProductResponse();

        ProductResponses productResponses = getAllProducts(100, 1);
        List<ProductData> existingProducts = productResponses.getData();

        // Name matching is exact and case-sensitive; with two products of the same name the first
        // one in the page wins.
        Optional<ProductData> foundExistingProduct = existingProducts.stream().filter(prd -> Objects.equals(prd.getAttributes().getName(), product)).findFirst();

        if (foundExistingProduct.isPresent()) {
            productResponse.setData(foundExistingProduct.get());
        } else {
            productResponse =  createProduct(product);
        }
        return productResponse;
    }

    /**
     * Returns a policy for this product with this machine limit, reusing the first match on the
     * first page of 100 policies or creating a new one.
     */
    public PolicyResponse createPolicyIfNeeded(String productName, String productId, int maxMachines) throws PolicyException, TokenException {
        PolicyResponse policyResponse = new PolicyResponse();

        PolicyResponses policyResponses = getAllPolicies(100, 1);
        List<PolicyData> existingPolicies = policyResponses.getData();

        // A match needs equal maxMachines, a product relationship of type "products" and the same
        // product id, for example maxMachines 5 and product p1 matches only a policy with limit 5
        // linked to p1; the policy name is not compared.
        Optional<PolicyData> foundExistingPolicy = existingPolicies.stream().filter(pol -> Objects.equals(pol.getAttributes().getMaxMachines(), maxMachines)
                        && Objects.equals(pol.getRelationships().getProduct().getData().getType(), "products")
                        && Objects.equals(pol.getRelationships().getProduct().getData().getId(), productId)).findFirst();

        // A reused policy is wrapped in a new PolicyResponse so callers read getData().getId() the
        // same way in both branches.
        if (foundExistingPolicy.isPresent()) {
            policyResponse.setData(foundExistingPolicy.get());
        } else {
            policyResponse = createPolicy_MaxConcurrentMachines(productName, productId, maxMachines);
        }
        return policyResponse;
    }

    /**
     * Fetches one page of entitlements; all failures, including TLS setup, map to
     * EntitlementException with the same runtime message key.
     */
    public EntitlementsResponse getAllEntitlements(int pageSize, int page) throws EntitlementException, TokenException {
        String token = createKeygenToken();
        String host = getKeygenHost();
        String accountId = getKeygenAccountId();

        // Page parameters go straight into the query string, for example pageSize 100 and page 1
        // give "?page[size]=100&page[number]=1".
        String endpoint = "https://" + host + "/v1/accounts/" + accountId + "/entitlements?page[size]=" + pageSize + "&page[number]=" + page;
        WebClient webClient;
        EntitlementsResponse response;
        try {
            webClient = createInsecureWebClient(endpoint);
        } catch (SSLException e) {
            System.out.println("Error: keygen token ssl exception " + e.getMessage());
            throw new EntitlementException(bundle.getString("error.EntitlementRuntime"), e);
        }

        try {
            response = webClient
                    .get()
                    .uri(endpoint)
                    .headers(h -> h.setBearerAuth(token))
                    .retrieve()
                    .bodyToMono(EntitlementsResponse.class)
                    .block();

            System.out.println("Response: " + response);
            return response;

        } catch (WebClientResponseException e) {
            System.out.println("Error response code: " + e.getStatusCode());
            System.out.println("Error message: " + e.getResponseBodyAsString());
            throw new EntitlementException(bundle.getString("error.EntitlementRuntime"), e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new EntitlementException(bundle.getString("error.EntitlementRuntime"), e);
        }
    }

    /**
     * Creates one entitlement from the given name and code and returns the server response that
     * carries its new id.
     */
    public EntitlementResponse createEntitlement(EntitlementAttributes entitlement) throws EntitlementException, TokenException {
        String token = createKeygenToken();
        String host = getKeygenHost();
        String accountId = getKeygenAccountId();
        String endpoint = "https://" + host + "/v1/accounts/" + accountId + "/entitlements";

        // Name and code are inserted as quoted JSON strings with no escaping, and the type is
        // "entitlements".
        String data = "{\n"
                + "        \"data\": {\n"
                + "            \"type\": \"entitlements\",\n"
                + "            \"attributes\": {\n"
                + "                \"name\": \"" + entitlement.getName() + "\",\n"
                + "                \"code\": \"" + entitlement.getCode() + "\"\n"
                + "            }\n"
                + "        }\n"
                + "    }";

        WebClient webClient;
        EntitlementResponse response;
        try {
            webClient = createInsecureWebClient(endpoint);
        } catch (SSLException e) {
            System.out.println("Error: keygen token ssl exception " + e.getMessage());
            throw new EntitlementException(bundle.getString("error.EntitlementSSL"), e);
        }

        try {
            response = webClient
                    .post()
                    .uri(endpoint)
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(data)
                    .headers(h -> h.setBearerAuth(token))
                    .retrieve()
                    .bodyToMono(EntitlementResponse.class)
                    .block();
            System.out.println("Response: " + response);
            return response;
        } catch (WebClientResponseException e) {
            System.out.println("Error response code: " + e.getStatusCode());
            System.out.println("Error message: " + e.getResponseBodyAsString());
            throw new EntitlementException(bundle.getString("error.EntitlementRuntime"), e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new EntitlementException(bundle.getString("error.EntitlementRuntime"), e);
        }
    }

    /**
     * Creates a license under the given policy with the given name and expiry string, storing the
     * offline key in its metadata as original_license_key.
     */
    public LicenseResponse createLicense(String policyId, String name, String expiry, String offlineLicenseKey) throws LicenseException, TokenException {
        String token = createKeygenToken();
        String host = getKeygenHost();
        String accountId = getKeygenAccountId();
        String endpoint = "https://" + host + "/v1/accounts/" + accountId + "/licenses";

        // expiry is sent as a quoted string exactly as passed; a null expiry becomes the text
        // "null" inside quotes rather than JSON null.
        String data = "{\n"
                + "        \"data\": {\n"
                + "            \"type\": \"license\",\n"
                + "            \"attributes\": {\n"
                + "                \"expiry\": \"" + expiry + "\",\n"
                + "                \"name\": \"" + name + "\",\n"
                + "                \"metadata\": {\n"
                + "                    \"original_license_key\": \"" + offlineLicenseKey + "\"\n"
                + "                }\n"
                + "            },\n"
                + "            \"relationships\": {\n"
                + "            \"policy\": {\n"
                + "            \"data\": {\n"
                + "                \"type\": \"policy\",\n"
                + "                \"id\": \"" + policyId + "\"\n"
                + "                }\n"
                + "            }\n"
                + "        }\n"
                + "    }\n"
                + "}";

        WebClient webClient;
        LicenseResponse response;
        try {
            webClient = createInsecureWebClient(endpoint);
        } catch (SSLException e) {
            System.out.println("Error: keygen token ssl exception " + e.getMessage());
            throw new LicenseException(bundle.getString("error.LicenseSSL"), e);
        }

        try {
            response = webClient
                    .post()
                    .uri(endpoint)
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(data)
                    .headers(h -> h.setBearerAuth(token))
                    .retrieve()
                    .bodyToMono(LicenseResponse.class)
                    .block();
            System.out.println("Response: " + response);
            return response;
        } catch (WebClientResponseException e) {
            System.out.println("Error response code: " + e.getStatusCode());
            System.out.println("Error message: " + e.getResponseBodyAsString());
            throw new LicenseException(bundle.getString("error.LicenseRequest"), e);
        }  catch (Exception e) {
            e.printStackTrace();
            throw new LicenseException(bundle.getString("error.LicenseRuntime"), e);
        }
    }

    /**
     * Attaches the listed entitlement ids to one license in a single POST and returns the server
     * response.
     */
    public LicenseResponses attachEntitlementsToLicense(String licenseId, List<String> entitlementIds) throws LicenseException, TokenException {
        String token = createKeygenToken();
        String host = getKeygenHost();
        String accountId = getKeygenAccountId();
        String endpoint = "https://" + host + "/v1/accounts/" + accountId + "/licenses/" + licenseId + "/entitlements";

        //Prepare the request body
        String data = "{\n    \"data\": [\n";

        // Each id becomes one JSON object in the data array.
        for (int i = 0; i < entitlementIds.size(); i++) {
            String entitlementId = entitlementIds.get(i);
            data += "        {\n"
                    + "            \"type\": \"entitlements\",\n"
                    + "            \"id\": \"" + entitlementId + "\"\n"
                    + "        }";
            // A comma follows every element except the last; for ids e1 and e2 the array holds the
            // e1 object, a comma, then the e2 object. An empty list produces an empty array.
            data += (i == entitlementIds.size() - 1) ? "\n" : ",\n";
        }

        // Closes the array and the outer object opened before the loop.
        data += "    ]\n}";

        WebClient webClient;
        LicenseResponses response;
        try {
            webClient = createInsecureWebClient(endpoint);
        } catch (SSLException e) {
            System.out.println("Error: keygen token ssl exception " + e.getMessage());
            throw new LicenseException(bundle.getString("error.LicenseSSL"), e);
        }

        try {
            response = webClient
                    .post()
                    .uri(endpoint)
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(data)
                    .headers(h -> h.setBearerAuth(token))
                    .retrieve()
                    .bodyToMono(LicenseResponses.class)
                    .block();
            System.out.println("Response: " + response);
            return response;
        } catch (WebClientResponseException e) {
            System.out.println("Error response code: " + e.getStatusCode());
            System.out.println("Error message: " + e.getResponseBodyAsString());
            throw new LicenseException(bundle.getString("error.LicenseEntitlementRequest"), e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new LicenseException(bundle.getString("error.LicenseEntitlementRuntime"), e);
        }
    }

    /**
     * Fetches one page of licenses and fills in each license's product, entitlements and original
     * offline key. Each license adds two further requests, and a TLS setup failure returns null
     * instead of throwing.
     */
    public LicenseResponses getAllLicenses(int pageSize, int page) throws TokenException, LicenseException {
        String token = createKeygenToken();
        String host = getKeygenHost();
        String accountId = getKeygenAccountId();
        String endpoint = "https://" + host + "/v1/accounts/" + accountId + "/licenses?page[size]=" + pageSize + "&page[number]=" + page;
        WebClient webClient;
        LicenseResponses response;
        try {
            webClient = createInsecureWebClient(endpoint);
        } catch (SSLException e) {
            System.out.println("Error: keygen token ssl exception " + e.getMessage());
            // Callers must handle null here; runLicenseActionOnAllLicenses checks for it.
            return null;
        }

        try {
            response = webClient
                    .get()
                    .uri(endpoint)
                    .headers(h -> h.setBearerAuth(token))
                    .retrieve()
                    .bodyToMono(LicenseResponses.class)
                    .block();

            System.out.println("Response: " + response);

        } catch (WebClientResponseException e) {
            System.out.println("Error response code: " + e.getStatusCode());
            System.out.println("Error message: " + e.getResponseBodyAsString());
            throw new LicenseException(bundle.getString("error.LicenseRetrievalRequest"), e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new LicenseException(bundle.getString("error.LicenseRetrievalRuntime"), e);
        }
        // The enrichment below runs only when the response and its data list are present.
        if (response != null && response.getData() != null) {

            // Maps on-premise license key to offline key from every history row that has both; if
            // two rows share an on-premise key, the merge function keeps the first.
            Map<String, String> originalKeysMap = keygenActivationHistoryRepository.findAll().stream().filter(history -> history.getOnPremiseLicenseKeyCreatedFor() != null && history.getOfflineKeygenShLicenseKey() != null).collect(Collectors.toMap(KeygenActivationHistory::getOnPremiseLicenseKeyCreatedFor, KeygenActivationHistory::getOfflineKeygenShLicenseKey, (a,b)->a));

            // Licenses not created through createLicenseAndRelatedEntities have no history row, so
            // their original key is set to null.
            for (LicenseData license: response.getData()) {
                // Product and entitlement failures are printed and skipped inside these helpers,
                // but a TokenException still aborts the whole listing.
                setLicenseProductIfAvailable(license);
                setLicenseEntitlementsIfAvailable(license);
                // also set the original offline license key from which the license was created
                license.setOriginalKey(originalKeysMap.get(license.getAttributes().getKey()));
            }
        }
        return  response;
    }

    /**
     * Fetches a single license by server id; a TLS setup failure returns null rather than
     * throwing.
     */
    public LicenseResponse getLicense(String id) throws TokenException, LicenseException {
        String token = createKeygenToken();
        String host = getKeygenHost();
        String accountId = getKeygenAccountId();
        String endpoint = "https://" + host + "/v1/accounts/" + accountId + "/licenses/" + id;
        WebClient webClient;
        LicenseResponse response;
        try {
            webClient = createInsecureWebClient(endpoint);
        } catch (SSLException e) {
            System.out.println("Error: keygen token ssl exception " + e.getMessage());
            // deleteLicense reads the key from this result, so a null here would fail there.
            return null;
        }

        try {
           response = webClient
                    .get()
                    .uri(endpoint)
                    .headers(h -> h.setBearerAuth(token))
                    .retrieve()
                    .bodyToMono(LicenseResponse.class)
                    .block();

            System.out.println("Response: " + response);
            return response;
        } catch (WebClientResponseException e) {
            System.out.println("Error response code: " + e.getStatusCode());
            System.out.println("Error message: " + e.getResponseBodyAsString());
            throw new LicenseException(bundle.getString("error.LicenseRequestRetrieval"), e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new LicenseException(bundle.getString("error.LicenseRetrievalRuntime"), e);
        }
    }

    /**
     * Patches the license metadata with the given map, each value written as a quoted string of
     * its toString, for example {tier=2, region=eu} gives "tier": "2" and "region": "eu". An empty
     * map sends an empty metadata object.
     */
    public LicenseResponse updateLicense(String licenseId, Map<String, Object> metadata) throws LicenseException, TokenException {
        String token = createKeygenToken();
        String host = getKeygenHost();
        String accountId = getKeygenAccountId();
        String endpoint = "https://" + host + "/v1/accounts/" + accountId + "/licenses/" + licenseId;

        // Build metadata JSON string dynamically
        String metadataJson = metadata.entrySet().stream()
                .map(entry -> "\"" + entry.getKey() + "\": \"" + entry.getValue() + "\"")
                .collect(Collectors.joining(",\n"));

        // The metadata entries were joined with ",\n" before being placed inside the metadata
        // object here; keys and values are not escaped.
        String data = "{\n"
                + "        \"data\": {\n"
                + "            \"type\": \"licenses\",\n"
                + "            \"id\": \"" + licenseId + "\",\n"
                + "            \"attributes\": {\n"
                + "                \"metadata\": {\n"
                + "                    " + metadataJson + "\n"
                + "                }\n"
                + "            }\n"
                + "        }\n"
                + "    }";

        WebClient webClient;
        LicenseResponse response;
        try {
            webClient = createInsecureWebClient(endpoint);
        } catch (SSLException e) {
            System.out.println("Error: keygen token ssl exception " + e.getMessage());
            throw new LicenseException(bundle.getString("error.LicenseSSL"), e);
        }

        try {
            response = webClient
                    .patch()
                    .uri(endpoint)
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(data)
                    .headers(h -> h.setBearerAuth(token))
                    .retrieve()
                    .bodyToMono(LicenseResponse.class)
                    .block();
            System.out.println("Response: " + response);
            return response;
        } catch (WebClientResponseException e) {
            System.out.println("Error response code: " + e.getStatusCode());
            System.out.println("Error message: " + e.getResponseBodyAsString());
            throw new LicenseException(bundle.getString("error.LicenseRequest"), e);
        }  catch (Exception e) {
            e.printStackTrace();
            throw new LicenseException(bundle.getString("error.LicenseRuntime"), e);
        }
    }

    /**
     * Follows the license's product related link and stores the fetched product on the license;
     * product errors are printed and ignored so one failing license does not stop the listing.
     */
    private void setLicenseProductIfAvailable(LicenseData license) throws TokenException {
        LicenseRelationships relationships = license.getRelationships();
        if (relationships != null) {
            Relationship productRel = relationships.getProduct();
            RelatedLink links = productRel.getLinks();
            String related = links.getRelated();
            if (related != null) {
                try {
                    // The related value is a path, which getProduct appends to the host.
                    ProductResponse productResponse = getProduct(related);
                    if (productResponse != null && productResponse.getData() != null) {
                        license.setProductData(productResponse.getData());
                    }
                } catch (ProductException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Follows the license's entitlements related link and stores the fetched list on the license,
     * ignoring entitlement retrieval failures the same way as the product lookup.
     */
    private void setLicenseEntitlementsIfAvailable(LicenseData license) throws TokenException {
        LicenseRelationships relationships = license.getRelationships();
        if (relationships != null) {
            Relationship entitlementsRel = relationships.getEntitlements();
            RelatedLink links = entitlementsRel.getLinks();
            String related = links.getRelated();
            if (related != null) {
                try {
                    // getLicenseEntitlements reports its failures as ProductException, which is
                    // why that type is caught here.
                    EntitlementsResponse licenseEntitlementsResponse = getLicenseEntitlements(related);
                    if (licenseEntitlementsResponse != null && licenseEntitlementsResponse.getData() != null) {
                        license.setEntitlements(licenseEntitlementsResponse.getData());
                    }
                } catch (ProductException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Fetches entitlements from a related path given by the server; the path is appended to the
     * host with no separator, so it must start with a slash.
     */
    public EntitlementsResponse getLicenseEntitlements(String relatedUrl) throws ProductException, TokenException {
        String token = createKeygenToken();
        String host = getKeygenHost();
        // For example a related path "/v1/accounts/a1/licenses/l1/entitlements" with host
        // "localhost:8443" gives that full URL under https.
        String endpoint = "https://" + host + relatedUrl;
        WebClient webClient;
        EntitlementsResponse response;
        try {
            webClient = createInsecureWebClient(endpoint);
        } catch (SSLException e) {
            System.out.println("Error: keygen token ssl exception " + e.getMessage());
            throw new ProductException(bundle.getString("error.GenericSSL"), e);
        }

        try {
            response = webClient
                    .get()
                    .uri(endpoint)
                    .headers(h -> h.setBearerAuth(token))
                    .retrieve()
                    .bodyToMono(EntitlementsResponse.class)
                    .block();

            System.out.println("Response: " + response);
            return response;

        } catch (WebClientResponseException e) {
            System.out.println("Error response code: " + e.getStatusCode());
            System.out.println("Error message: " + e.getResponseBodyAsString());
            throw new ProductException(bundle.getString("error.LicenseEntitlementRetrievalRequest"), e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ProductException(bundle.getString("error.LicenseEntitlementRetrievalRuntime"), e);

        }
    }

    /**
     * The key must be read before the remote delete, since afterwards the license can no longer be
     * fetched; the history rows for that key are then removed so the offline key can be used
     * again.
     */
    @Transactional
    public void deleteLicense(String id) throws TokenException, LicenseException {
        // fetch the license first to know its key for the local history cleanup
        LicenseResponse licenseResponse = getLicense(id);
        // delete the remote license
        deleteLicenseInKeygen(id);
        // Deletes by on-premise key, so the transaction covers only this local delete; the remote
        // deletion above is already done if this step fails.
        keygenActivationHistoryRepository.deleteByOnPremiseLicenseKeyCreatedFor(licenseResponse.getData().getAttributes().getKey());
    }

    /**
     * Deletes the license on the server; the response body is only logged, and any failure becomes
     * LicenseException.
     */
    public void deleteLicenseInKeygen(String id) throws TokenException, LicenseException {
        String token = createKeygenToken();
        String host = getKeygenHost();
        String accountId = getKeygenAccountId();
        String endpoint = "https://" + host + "/v1/accounts/" + accountId + "/licenses/" + id;
        WebClient webClient;
        String response;
        try {
            webClient = createInsecureWebClient(endpoint);
        } catch (SSLException e) {
            System.out.println("Error: keygen token ssl exception " + e.getMessage());
            throw new LicenseException(bundle.getString("error.GenericSSL"), e);
        }

        try {
            // The body, when present, is read as plain text only for logging.
            response = webClient
                    .delete()
                    .uri(endpoint)
                    .headers(h -> h.setBearerAuth(token))
                    .retrieve()
                    .bodyToMono(String.class)
                    .block();

            System.out.println("Response: " + response);
        } catch (WebClientResponseException e) {
            String error = "Error message: " + e.getResponseBodyAsString();
            System.out.println(error);
            throw new LicenseException(bundle.getString("error.GenericSSL"), e);
        } catch (Exception e) {
            throw new LicenseException(bundle.getString("error.GenericRuntime"), e);
        }
    }

    /**
     * Fetches one page of policies; createPolicyIfNeeded calls it with page size 100 and page 1.
     */
    public PolicyResponses getAllPolicies(int pageSize, int page) throws TokenException, PolicyException {
        String token = createKeygenToken();
        String host = getKeygenHost();
        String accountId = getKeygenAccountId();
        String endpoint = "https://" + host + "/v1/accounts/" + accountId + "/policies?page[size]=" + pageSize + "&page[number]=" + page;
        WebClient webClient;
        PolicyResponses response;
        try {
            webClient = createInsecureWebClient(endpoint);
        } catch (SSLException e) {
            System.out.println("Error: keygen token ssl exception " + e.getMessage());
            throw new PolicyException(bundle.getString("error.GenericSSL"), e);
        }

        try {
            response = webClient
                    .get()
                    .uri(endpoint)
                    .headers(h -> h.setBearerAuth(token))
                    .retrieve()
                    .bodyToMono(PolicyResponses.class)
                    .block();

            System.out.println("Response: " + response);
            return response;
        } catch (WebClientResponseException e) {
            String error = "Error message: " + e.getResponseBodyAsString();
            System.out.println(error);
            throw new PolicyException(bundle.getString("error.GenericSSL"), e);
        } catch (Exception e) {
            throw new PolicyException(bundle.getString("error.GenericRuntime"), e);
        }
    }

    /**
     * Fetches one page of machines; all failures map to MachineException.
     */
    public MachinesResponse getAllMachines(int pageSize, int page) throws TokenException, MachineException {
        String token = createKeygenToken();
        String host = getKeygenHost();
        String accountId = getKeygenAccountId();
        String endpoint = "https://" + host + "/v1/accounts/" + accountId + "/machines?page[size]=" + pageSize + "&page[number]=" + page;
        WebClient webClient;
        MachinesResponse response;
        try {
            webClient = createInsecureWebClient(endpoint);
        } catch (SSLException e) {
            System.out.println("Error: keygen token ssl exception " + e.getMessage());
            throw new MachineException(bundle.getString("error.GenericSSL"), e);
        }

        try {
            response = webClient
                    .get()
                    .uri(endpoint)
                    .headers(h -> h.setBearerAuth(token))
                    .retrieve()
                    .bodyToMono(MachinesResponse.class)
                    .block();

            System.out.println("Response: " + response);
            return response;
        } catch (WebClientResponseException e) {
            String error = "Error message: " + e.getResponseBodyAsString();
            System.out.println(error);
            throw new MachineException(bundle.getString("error.GenericSSL"), e);
        } catch (Exception e) {
            throw new MachineException(bundle.getString("error.GenericRuntime"), e);
        }
    }

    /**
     * Sends a DELETE for one machine and returns an empty MachinesResponse on success, so callers
     * get no machine data back.
     */
    public MachinesResponse deactivateMachine(String id) throws TokenException, MachineException {
        String token = createKeygenToken();
        String host = getKeygenHost();
        String accountId = getKeygenAccountId();
        String endpoint = "https://" + host + "/v1/accounts/" + accountId + "/machines/" + id;
        WebClient webClient;
        try {
            webClient = createInsecureWebClient(endpoint);
        } catch (SSLException e) {
            System.out.println("Error: keygen token ssl exception " + e.getMessage());
            throw new MachineException(bundle.getString("error.GenericSSL"), e);
        }

        // This object is never filled; it exists so the success path returns a non-null value.
        MachinesResponse machineResponse = new MachinesResponse();
        String response;
        try {
            response = webClient
                    .delete()
                    .uri(endpoint)
                    .headers(h -> h.setBearerAuth(token))
                    .retrieve()
                    .bodyToMono(String.class)
                    .block();

            System.out.println("Response: " + response);
            return machineResponse;
        } catch (WebClientResponseException e) {
            String error = "Error message: " + e.getResponseBodyAsString();
            System.out.println(error);
            throw new MachineException(bundle.getString("error.GenericSSL"), e);
        } catch (Exception e) {
            throw new MachineException(bundle.getString("error.GenericRuntime"), e);
        }
    }

    /**
     * Fetches a product from a server-given related path; here a slash is put between host and
     * path, unlike getLicenseEntitlements.
     */
    public ProductResponse getProduct(String relatedUrl) throws ProductException, TokenException {
        String token = createKeygenToken();
        String host = getKeygenHost();

        String endpoint = "https://" + host + "/" + relatedUrl;
        WebClient webClient;
        ProductResponse response;
        try {
            webClient = createInsecureWebClient(endpoint);
        } catch (SSLException e) {
            System.out.println("Error: keygen token ssl exception " + e.getMessage());
            throw new ProductException(bundle.getString("error.GenericSSL"), e);
        }

        try {
             response = webClient
                    .get()
                    .uri(endpoint)
                    .headers(h -> h.setBearerAuth(token))
                    .retrieve()
                    .bodyToMono(ProductResponse.class)
                    .block();
            System.out.println("Response: " + response);
            return response;

        } catch (WebClientResponseException e) {
            System.out.println("Error response code: " + e.getStatusCode());
            System.out.println("Error message: " + e.getResponseBodyAsString());
            throw new ProductException(bundle.getString("error.GenericRequest"), e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ProductException(bundle.getString("error.GenericRuntime"), e);
        }
    }

    /**
     * Fetches one page of products; createProductIfNeeded searches only the first page of 100 from
     * here.
     */
    public ProductResponses getAllProducts(int pageSize, int page) throws TokenException, ProductException {
        String token = createKeygenToken();
        String host = getKeygenHost();
        String accountId = getKeygenAccountId();
        String endpoint = "https://" + host + "/v1/accounts/" + accountId + "/products?page[size]=" + pageSize + "&page[number]=" + page;
        WebClient webClient;
        ProductResponses response;
        try {
            webClient = createInsecureWebClient(endpoint);
        } catch (SSLException e) {
            System.out.println("Error: keygen token ssl exception " + e.getMessage());
            throw new ProductException(bundle.getString("error.GenericSSL"), e);
        }

        try {
             response = webClient
                    .get()
                    .uri(endpoint)
                    .headers(h -> h.setBearerAuth(token))
                    .retrieve()
                    .bodyToMono(ProductResponses.class)
                    .block();
            System.out.println("Response: " + response);
            return response;

        } catch (WebClientResponseException e) {
            System.out.println("Error response code: " + e.getStatusCode());
            System.out.println("Error message: " + e.getResponseBodyAsString());
            throw new ProductException(bundle.getString("error.GenericRequest"), e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ProductException(bundle.getString("error.GenericRuntime"), e);
        }
    }

    /**
     * Lists tokens using a token from createKeygenToken; failures map to TokenException with
     * generic messages.
     */
    public TokenResponses getAllTokens(int pageSize, int page) throws TokenException {
        String token = createKeygenToken();
        String host = getKeygenHost();
        String accountId = getKeygenAccountId();
        String endpoint = "https://" + host + "/v1/accounts/" + accountId + "/tokens?page[size]=" + pageSize + "&page[number]=" + page;
        WebClient webClient;
        TokenResponses response;
        try {
            webClient = createInsecureWebClient(endpoint);
        } catch (SSLException e) {
            System.out.println("Error: keygen token ssl exception " + e.getMessage());
            throw new TokenException(bundle.getString("error.GenericSSL"), e);
        }

        try {
            response = webClient
                    .get()
                    .uri(endpoint)
                    .headers(h -> h.setBearerAuth(token))
                    .retrieve()
                    .bodyToMono(TokenResponses.class)
                    .block();
            System.out.println("Response: " + response);
            return response;

        } catch (WebClientResponseException e) {
            System.out.println("Error response code: " + e.getStatusCode());
            System.out.println("Error message: " + e.getResponseBodyAsString());
            throw new TokenException(bundle.getString("error.GenericRequest"), e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new TokenException(bundle.getString("error.GenericRuntime"), e);
        }
    }

    /**
     * Pages through all licenses ten at a time and posts the given action for each one. The first
     * failing suspend or reinstate throws and stops the remaining licenses and pages.
     */
    public void runLicenseActionOnAllLicenses(LicenseAction action) throws TokenException, SuspendLicenseException, ReinstateLicenseException, LicenseException {
        int pageSize = 10;
        int page = 1;
        // Starts false so that a null first page ends the loop after one pass.
        boolean morePages = false;

        // The do-while always fetches page 1 at least once; with 23 licenses it reads pages 1, 2
        // and 3 and stops when page 3 has no next link.
        do {
            LicenseResponses response = getAllLicenses(pageSize, page);
            if (response !=  null && response.getData() != null) {
                List<LicenseData> licenses = response.getData();

                for (LicenseData license : licenses) {
                    if (action == LicenseAction.SUSPEND) {
                        suspendLicense(license.getId());
                    } else if (action == LicenseAction.REINSTATE) {
                        reinstateLicense(license.getId());
                    }
                }
                // Check if there are more pages
                morePages = response.getLinks().getNext() != null;
            }
            // The page counter advances even when the response was null.
            page++;
        } while (morePages);
    }

    /**
     * Posts the suspend action for one license with no request body; an HTTP error is rethrown
     * with its status code in the message.
     */
    public void suspendLicense(String licenseId) throws TokenException, SuspendLicenseException {
        String token = createKeygenToken();
        String host = getKeygenHost();
        String accountId = getKeygenAccountId();
        String endpoint = "https://" + host + "/v1/accounts/" + accountId + "/licenses/" + licenseId + "/actions/suspend";
        WebClient webClient;
        String response;
        try {
            webClient = createInsecureWebClient(endpoint);
            // The response starts as null here so it is definitely assigned before the request
            // block.
            response = null;
        } catch (SSLException e) {
            System.out.println("Error: keygen token ssl exception " + e.getMessage());
            throw new SuspendLicenseException(bundle.getString("error.GenericSSL"), e);
        }

        try {
            response = webClient
                    .post()
                    .uri(endpoint)
                    .headers(h -> h.setBearerAuth(token))
                    .retrieve()
                    .bodyToMono(String.class)
                    .block();

            System.out.println("Response: " + response);
        } catch (WebClientResponseException e) {
            System.out.println("Error response code: " + e.getStatusCode());
            System.out.println("Error message: " + e.getResponseBodyAsString());
            // The status code is formatted into the message, which lets getLicenseManagerLicense
            // recognise a 422 answer by searching for "422".
            throw new SuspendLicenseException(String.format(bundle.getString("error.GenericStatuscodeRequest"), e.getStatusCode()), e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SuspendLicenseException(bundle.getString("error.GenericRuntime"), e);
        }
    }

    /**
     * Mirror of suspendLicense that posts the reinstate action and reports errors with the status
     * code in the message.
     */
    public void reinstateLicense(String licenseId) throws TokenException, ReinstateLicenseException {
        String token = createKeygenToken();
        String host = getKeygenHost();
        String accountId = getKeygenAccountId();
        String endpoint = "https://" + host + "/v1/accounts/" + accountId + "/licenses/" + licenseId + "/actions/reinstate";
        WebClient webClient;
        String response;
        try {
            webClient = createInsecureWebClient(endpoint);
            response = null;
        } catch (SSLException e) {
            System.out.println("Error: keygen token ssl exception " + e.getMessage());
            throw new ReinstateLicenseException(bundle.getString("error.GenericSSL"), e);
        }

        try {
            response = webClient
                    .post()
                    .uri(endpoint)
                    .headers(h -> h.setBearerAuth(token))
                    .retrieve()
                    .bodyToMono(String.class)
                    .block();

            System.out.println("Response: " + response);
        } catch (WebClientResponseException e) {
            System.out.println("Error response code: " + e.getStatusCode());
            System.out.println("Error message: " + e.getResponseBodyAsString());
            throw new ReinstateLicenseException(String.format(bundle.getString("error.GenericStatuscodeRequest"), e.getStatusCode()), e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ReinstateLicenseException(bundle.getString("error.GenericRuntime"), e);
        }
    }

    /**
     * Called by Spring through EnvironmentAware; storing into the static field makes the
     * configuration visible to every instance.
     */
    public void setEnvironment(Environment environment) {
        KeygenLicenseSystem.environment = environment;
    }

    /**
     * Account id that every account-scoped endpoint path includes; null when KEYGEN_ACCOUNT_ID is
     * unset.
     */
    private String getKeygenAccountId() {
        return environment.getProperty("KEYGEN_ACCOUNT_ID");
    }

    /**
     * The host is always localhost with the NGINX_PORT port, for example port 8443 gives
     * "localhost:8443"; only the port comes from configuration.
     */
    private String getKeygenHost() {
        return  "localhost" + ":" + environment.getProperty("NGINX_PORT");
    }

    /**
     * The admin email is both the basic-auth user name and the key of the token cache.
     */
    private String getKeygenUser() {
        return environment.getProperty("KEYGEN_ADMIN_EMAIL");
    }
    /**
     * Used only for the basic-auth token request.
     */
    private String getKeygenPassword() {
        return environment.getProperty("KEYGEN_ADMIN_PASSWORD");
    }
    
    /**
     * Public key used by the three-argument validateOfflineLicense when checking the License
     * Manager license.
     */
    private String getKeygenPublickey() {
        return environment.getProperty("KEYGEN_PUBLIC_KEY");
    }
}
