/*
 * Builds a machine fingerprint by joining the hostname and the sorted MAC addresses, hashing the
 * result with SHA-256 and Base64-encoding the digest. The hashing constructor does the whole
 * computation, so a built instance already holds the fingerprint and its time of generation. The
 * no-argument constructor leaves every field null. When hashing fails, a localized message goes
 * into the error field before the exception is rethrown.
 */
package com.ixleria.app.client.data.model;

import com.ixleria.app.client.data.model.exceptions.FingerprintException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import org.joda.time.DateTime;

public class LicenseFingerprint {

	/**
	 * Loaded from the "Messages" bundle for the default locale each time an instance is created,
	 * so a missing bundle throws MissingResourceException from any constructor.
	 */
	private ResourceBundle bundle = ResourceBundle.getBundle("Messages", Locale.getDefault());
	
	private String fingerprint;
	private DateTime generatedFingerprintDateTime;

	private List<String> macAddresses;
	private String hostname;
    
	private String error;

	public LicenseFingerprint() {
	}

	public LicenseFingerprint(String hostname, Set<String> macAddresses) throws FingerprintException {
		this.hostname = hostname;
		// Copied into a mutable list because getConcatenatedData sorts it in place, and the list
		// from stream().toList() cannot be sorted; a null set throws NullPointerException here.
		this.macAddresses = new ArrayList<>(macAddresses.stream().toList());
		try {
			generateHash();
		}
		catch (FingerprintException e) {
			this.setError(bundle.getString("error.fingerPrintGeneration") + e.getMessage());
			// The rethrown exception has an empty message; the details are kept in its cause and
			// in the error field.
			throw new FingerprintException("", e);
		}
	}

	private void generateHash() throws FingerprintException {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// Concatenate hostname and MAC addresses into a single string
			String dataToHash = getConcatenatedData();
			byte[] hash = digest.digest(dataToHash.getBytes(StandardCharsets.UTF_8));
			// A 32-byte SHA-256 digest always Base64-encodes to 44 characters, including one
			// padding sign.
			fingerprint = Base64.getEncoder().encodeToString(hash);
			generatedFingerprintDateTime = DateTime.now();
		} catch (NoSuchAlgorithmException e) {
			String error = bundle.getString("error.hashingError") + e.getMessage();
			throw new FingerprintException(error, e);
		}
	}

	/**
	 * Nothing is put between the parts, so hostname "h1" with MACs {"bb", "aa"} gives "h1aabb"; a
	 * null hostname or list is skipped.
	 */
	private String getConcatenatedData() {
		StringBuilder sb = new StringBuilder();
		if (hostname != null) {
			sb.append(hostname);
		}
		if (macAddresses != null) {
			// Ensure consistent order of MAC addresses
			Collections.sort(macAddresses);
			for (String mac : macAddresses) {
				sb.append(mac);
			}
		}
		return sb.toString();
	}

	public String getFingerprint() {
		return fingerprint;
	}

	public List<String> getMacAddresses() {
		return macAddresses;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public DateTime getGeneratedFingerprintDateTime() {
		return generatedFingerprintDateTime;
	}

	public String getHostname() {
		return hostname;
	}
}
