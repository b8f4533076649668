/*
 * JPA entity in table ilm_license_manager_license that stores an imported license file, its key
 * and the outcome of checking it. Dates pass through DateTimeConverter, and long text goes into
 * LOB columns. Validity comes from two stored flags, not from the dates.
 */
package com.ixleria.app.client.data.model;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

import org.joda.time.DateTime;

/**
 * The License Manager's own license: a machine file and its key, with the results of its last
 * validation against this host.
 */
@Entity
@Table(name = "ilm_license_manager_license")
public class LicenseManagerLicense {

	/**
	 * There is no generator annotation, so the caller must set the id before persisting; the same
	 * id always names the same row.
	 */
	@Id
	private String id;

	// KEY is a reserved word in H2
	@Column(name = "license_key")
	private String key;

	/**
	 * Stored as a large object because the file text is not bounded by the default string column
	 * length.
	 */
	@Lob
	private String license;

	private String fingerprint;

	@Convert(converter = DateTimeConverter.class)
	private DateTime issued;

	@Convert(converter = DateTimeConverter.class)
	private DateTime expires;

	/**
	 * These are stored results of the last check; nothing here recomputes them from expires or
	 * fingerprint, so they change only through their setters.
	 */
	private boolean expired;
	private boolean fingerprintValid;

	@Lob
	private String error;

	/**
	 * Valid only while not expired and issued for this host's fingerprint.
	 */
	public boolean isLicenseValid() {
		// Both flags default to false, so a new object reports invalid. With expired false and
		// fingerprintValid true it reports true, and an expired value of true always makes it
		// false.
		return !expired && fingerprintValid;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	public String getFingerprint() {
		return fingerprint;
	}

	public void setFingerprint(String fingerprint) {
		this.fingerprint = fingerprint;
	}

	public DateTime getIssued() {
		return issued;
	}

	public void setIssued(DateTime issued) {
		this.issued = issued;
	}

	public DateTime getExpires() {
		return expires;
	}

	public void setExpires(DateTime expires) {
		this.expires = expires;
	}

	public boolean isExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	public boolean isFingerprintValid() {
		return fingerprintValid;
	}

	public void setFingerprintValid(boolean fingerprintValid) {
		this.fingerprintValid = fingerprintValid;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
