/*
 * Drives ValidateOfflineLicense through its refusal paths using files built in the test. Each case
 * stops at one check and must throw a ValidationException whose message is the matching bundle
 * text. A file is base64 of a JSON certificate, holding enc, sig and alg, framed by BEGIN and END
 * lines.
 */
package com.ixleria.app.client.data.model.keygen;

import static com.ixleria.app.client.ApiTestBase.MESSAGES;
import static com.ixleria.app.client.ApiTestBase.PUBLIC_KEY;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ixleria.app.client.data.model.exceptions.ValidationException;
import com.ixleria.app.client.data.model.keygen.ValidateOfflineLicense.LicenseType;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Only refusals can be tried here: no file is signed, and no signing key is made.
 */
class ValidateOfflineLicenseTest {

    private final ValidateOfflineLicense validator = new ValidateOfflineLicense();

    @Test
    void refusesMissingKeysAndAWrongHeader() {
        String machineFile = file("MACHINE FILE", certificate("base64+ed25519"));
        // This machine file is refused on its header by a LICENSE check at the third call. The
        // first two calls still get the key messages, which shows that both keys are checked
        // before the header. A MACHINE check also refuses a file that holds only its begin line.
        assertRefused(LicenseType.LICENSE, "", PUBLIC_KEY, machineFile, "error.ValidationNoLicenseKey");
        assertRefused(LicenseType.LICENSE, "KEY", null, machineFile, "error.ValidationNoPublicKey");
        assertRefused(LicenseType.LICENSE, "KEY", PUBLIC_KEY, machineFile, "error.ValidationHeader");
        assertRefused(LicenseType.MACHINE, "KEY", PUBLIC_KEY, "-----BEGIN MACHINE FILE-----", "error.ValidationHeader");
    }

    @Test
    void refusesContentThatIsNoCertificateAndAnUnknownAlgorithm() {
        assertRefused(LicenseType.LICENSE, "KEY", PUBLIC_KEY, file("LICENSE FILE", "not json"), "error.ValidationFormat");
        assertRefused(LicenseType.LICENSE, "KEY", PUBLIC_KEY, file("LICENSE FILE", certificate("rsa-sha256")), "error.ValidationAlgorithm");
    }

    @Test
    void refusesASignatureThatDoesNotVerifyOrAKeyThatIsNone() {
        String licenseFile = file("LICENSE FILE", certificate("base64+ed25519"));
        // The signature is 64 zero bytes, so it fails against the real public key. A malformed
        // public key yields error.ValidationPublicKey instead.
        assertRefused(LicenseType.LICENSE, "KEY", PUBLIC_KEY, licenseFile, "error.ValidationSignature");
        assertRefused(LicenseType.LICENSE, "KEY", "abcd", licenseFile, "error.ValidationPublicKey");
    }

    private void assertRefused(LicenseType type, String key, String publicKey, String file, String message) {
        assertThatThrownBy(() -> validator.validate(type, key, publicKey, file))
                .isInstanceOf(ValidationException.class)
                .hasMessage(MESSAGES.getString(message));
    }

    private static String certificate(String alg) {
        // enc is base64 of a JSON with empty meta and data; only alg changes between calls.
        String enc = base64("{\"meta\":{},\"data\":{}}");
        return new JSONObject().put("enc", enc).put("sig", Base64.getEncoder().encodeToString(new byte[64])).put("alg", alg).toString();
    }

    private static String file(String label, String content) {
        // The content is base64-encoded and placed between BEGIN and END lines for the given
        // label.
        return "-----BEGIN " + label + "-----\n" + base64(content) + "\n-----END " + label + "-----\n";
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
