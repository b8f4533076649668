/*
 * Validates an offline license or machine file in a fixed order. It checks the arguments, matches
 * the header and footer, decodes the certificate from Base64 and JSON, and checks the algorithm.
 * It then verifies the Ed25519 signature over the prefixed enc string, and only after that
 * decrypts or decodes the payload. Every failure becomes a ValidationException whose message comes
 * from the Messages bundle, with the underlying exception as cause where there is one. Because the
 * signature is checked first, nothing inside enc is decrypted or parsed until the public key has
 * verified it.
 */
package com.ixleria.app.client.data.model.keygen;

import com.ixleria.app.client.data.model.exceptions.ValidationException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks a signed offline license or machine file and reads its payload.
 * <p>
 * The file holds, between its BEGIN and END lines, the Base64 of a JSON certificate
 * {"enc", "sig", "alg"}. sig is the Ed25519 signature of "license/" or "machine/" followed by enc.
 * With alg "aes-256-gcm+ed25519", enc is "ciphertext.iv.tag", encrypted with the SHA-256 of the
 * license key; with "base64+ed25519", enc is the Base64 of the payload JSON.
 */
public class ValidateOfflineLicense {

    public enum LicenseType {
        LICENSE,
        MACHINE
    }

    private static final String ALG_ENCRYPTED = "aes-256-gcm+ed25519";
    private static final String ALG_BASE64 = "base64+ed25519";
    // DER prefix that turns a raw 32-byte Ed25519 key into an X.509 SubjectPublicKeyInfo
    private static final String ED25519_X509_PREFIX = "302a300506032b6570032100";

    /**
     * Loaded once per instance in the default locale; a missing Messages bundle throws
     * MissingResourceException at construction, and a missing key throws it from getString at the
     * failing check.
     */
    private ResourceBundle bundle = ResourceBundle.getBundle("Messages", Locale.getDefault());

    /**
     * publicKey is the raw Ed25519 key in hex. Any failure throws ValidationException with a
     * message from the bundle; the returned data is always marked validated.
     */
    public KeygenOfflineLicenseJsonData validate(LicenseType licenseType, String licenseKey, String publicKey, String licenseFile) throws ValidationException {
        // The key checks come first, so an empty license key fails even for a base64+ed25519 file
        // that never uses it.
        if (licenseKey == null || licenseKey.isEmpty()) {
            throw new ValidationException(bundle.getString("error.ValidationNoLicenseKey"));
        }
        if (publicKey == null || publicKey.isEmpty()) {
            throw new ValidationException(bundle.getString("error.ValidationNoPublicKey"));
        }

        // Anything other than MACHINE, including a null licenseType, is handled as LICENSE for
        // both the signing prefix and the label.
        String prefix = licenseType == LicenseType.MACHINE ? "machine" : "license";
        String label = licenseType == LicenseType.MACHINE ? "MACHINE FILE" : "LICENSE FILE";
        String header = "-----BEGIN " + label + "-----";
        String footer = "-----END " + label + "-----";
        // A null file becomes empty text, which then fails the header check instead of throwing
        // NullPointerException.
        String text = licenseFile == null ? "" : licenseFile.trim();
        // The header is 28 characters and the footer 26 for LICENSE FILE, since both end and begin
        // with five dashes. The 49-character text "-----BEGIN LICENSE FILE-----END LICENSE
        // FILE-----" passes both prefix tests. Without the length test, it would make the
        // substring below throw StringIndexOutOfBoundsException, which that catch does not handle.
        if (!text.startsWith(header) || !text.endsWith(footer) || text.length() < header.length() + footer.length()) {
            throw new ValidationException(bundle.getString("error.ValidationHeader"));
        }

        String enc;
        String sig;
        String alg;
        try {
            // All whitespace is removed so that line-wrapped Base64 decodes; the basic decoder
            // rejects line breaks with IllegalArgumentException.
            String encoded = text.substring(header.length(), text.length() - footer.length()).replaceAll("\\s", "");
            // A bad Base64 character throws IllegalArgumentException and a missing field throws
            // JSONException; both map to the same format message.
            JSONObject certificate = new JSONObject(new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8));
            enc = certificate.getString("enc");
            sig = certificate.getString("sig");
            alg = certificate.getString("alg");
        } catch (IllegalArgumentException | JSONException e) {
            throw new ValidationException(bundle.getString("error.ValidationFormat"), e);
        }

        // Compared exactly and case-sensitively; any other value fails before the signature is
        // looked at.
        if (!alg.equals(ALG_ENCRYPTED) && !alg.equals(ALG_BASE64)) {
            throw new ValidationException(bundle.getString("error.ValidationAlgorithm"));
        }

        // The signed bytes are the prefix, a slash and enc exactly as it appears in the
        // certificate, so a license file signature does not verify as a machine file, nor the
        // reverse.
        verifySignature(publicKey, prefix + "/" + enc, sig);

        // Only the encrypted form uses the license key; for base64+ed25519 it was required above
        // but plays no part here.
        String payload = alg.equals(ALG_ENCRYPTED) ? decrypt(enc, licenseKey) : decodeBase64(enc);
        KeygenOfflineLicenseJsonData data = new KeygenOfflineLicenseJsonData();
        try {
            // A payload that is not a JSON object, such as an array or plain text, fails here with
            // the format message.
            data.setData(new JSONObject(payload));
        } catch (JSONException e) {
            throw new ValidationException(bundle.getString("error.ValidationFormat"), e);
        }
        return data;
    }

    /**
     * Builds the key by putting the 12-byte DER header before the raw key, giving 44 bytes of
     * X.509 encoding for a 32-byte key. HexFormat throws IllegalArgumentException on bad digits or
     * an odd length; that and a rejected key spec both give the public-key message.
     */
    private void verifySignature(String publicKeyHex, String signedData, String signatureBase64) throws ValidationException {
        PublicKey publicKey;
        try {
            byte[] x509 = HexFormat.of().parseHex(ED25519_X509_PREFIX + publicKeyHex);
            publicKey = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(x509));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new ValidationException(bundle.getString("error.ValidationPublicKey"), e);
        }

        boolean verified;
        try {
            Signature signature = Signature.getInstance("Ed25519");
            signature.initVerify(publicKey);
            signature.update(signedData.getBytes(StandardCharsets.UTF_8));
            // The signature is decoded inside the try, so bad Base64 there also maps to the
            // signature message; a plain false from verify needs its own throw below.
            verified = signature.verify(Base64.getDecoder().decode(signatureBase64));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new ValidationException(bundle.getString("error.ValidationSignature"), e);
        }
        if (!verified) {
            throw new ValidationException(bundle.getString("error.ValidationSignature"));
        }
    }

    /**
     * enc holds three dot-separated Base64 parts: ciphertext, iv and tag. Java's GCM cipher
     * expects the tag at the end of the ciphertext, so the two are joined before decryption.
     */
    private String decrypt(String enc, String licenseKey) throws ValidationException {
        try {
            String[] parts = enc.split("\\.");
            // This ValidationException is neither an IllegalArgumentException nor a
            // GeneralSecurityException, so the catch below lets it through to the caller
            // unchanged.
            if (parts.length != 3) {
                throw new ValidationException(bundle.getString("error.ValidationDecryption"));
            }
            Base64.Decoder decoder = Base64.getDecoder();
            byte[] ciphertext = decoder.decode(parts[0]);
            byte[] iv = decoder.decode(parts[1]);
            byte[] tag = decoder.decode(parts[2]);
            // A 100-byte ciphertext with a 16-byte tag gives a 116-byte buffer, tag last.
            byte[] ciphertextAndTag = new byte[ciphertext.length + tag.length];
            System.arraycopy(ciphertext, 0, ciphertextAndTag, 0, ciphertext.length);
            System.arraycopy(tag, 0, ciphertextAndTag, ciphertext.length, tag.length);

            // SHA-256 always yields 32 bytes, so the key is AES-256 whatever the length of the
            // license key.
            byte[] key = MessageDigest.getInstance("SHA-256").digest(licenseKey.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the tag length in bits, matching a 16-byte tag. A wrong key, a wrong iv or
            // altered data fails the tag check in doFinal with AEADBadTagException, a
            // GeneralSecurityException, and so gives the decryption message.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            return new String(cipher.doFinal(ciphertextAndTag), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new ValidationException(bundle.getString("error.ValidationDecryption"), e);
        }
    }

    private String decodeBase64(String enc) throws ValidationException {
        try {
            // Invalid UTF-8 bytes become replacement characters here rather than an error; the
            // JSON parse in validate is what rejects a bad payload.
            return new String(Base64.getDecoder().decode(enc), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new ValidationException(bundle.getString("error.ValidationFormat"), e);
        }
    }
}
