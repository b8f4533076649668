/*
 * Jackson-bound attribute block of a license record, with one field for each JSON key and plain
 * getters and setters. Timestamps bind to ZonedDateTime, which relies on Jackson's java.time
 * support being registered on the mapper. Counters and limits use Integer, so an absent key stays
 * null. The flag fields use primitive boolean and read as false when the key is missing.
 */
package com.ixleria.app.client.data.model.keygen.license;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.ZonedDateTime;
import java.util.Map;

public class LicenseAttributes {

	@JsonProperty("name")
	private String name;

	/**
	 * The license key text exactly as it arrives in the JSON.
	 */
	@JsonProperty("key")
	private String key;

	/**
	 * Stays null when the JSON has no expiry or sends null; the offset given in the JSON is kept.
	 */
	@JsonProperty("expiry")
	private ZonedDateTime expiry;

	/**
	 * Free-form status string; its values are not checked here.
	 */
	@JsonProperty("status")
	private String status;

	/**
	 * Integer rather than int, so a missing usage count can be told apart from zero.
	 */
	@JsonProperty("uses")
	private Integer uses;

	/**
	 * Primitive flag, so an absent key leaves it false.
	 */
	@JsonProperty("suspended")
	private boolean suspended;

	@JsonProperty("scheme")
	private String scheme;

	@JsonProperty("encrypted")
	private boolean encrypted;

	@JsonProperty("strict")
	private boolean strict;

	@JsonProperty("floating")
	private boolean floating;

	/**
	 * "protected" is a Java keyword, so the JSON key is bound to protectedLicense and read through
	 * isProtectedLicense.
	 */
	@JsonProperty("protected")
	private boolean protectedLicense;

	/**
	 * Kept as a plain string; it is not parsed or compared here.
	 */
	@JsonProperty("version")
	private String version;

	/**
	 * Each limit from here to maxUses is an Integer that stays null when absent instead of
	 * becoming 0.
	 */
	@JsonProperty("maxMachines")
	private Integer maxMachines;

	@JsonProperty("maxProcesses")
	private Integer maxProcesses;

	@JsonProperty("maxUsers")
	private Integer maxUsers;

	@JsonProperty("maxCores")
	private Integer maxCores;

	@JsonProperty("maxUses")
	private Integer maxUses;

	/**
	 * Both requirement flags default to false when the JSON omits them.
	 */
	@JsonProperty("requireHeartbeat")
	private boolean requireHeartbeat;

	@JsonProperty("requireCheckIn")
	private boolean requireCheckIn;

	/**
	 * The validation and check-in/check-out timestamps are null until the JSON supplies them.
	 */
	@JsonProperty("lastValidated")
	private ZonedDateTime lastValidated;

	@JsonProperty("lastCheckIn")
	private ZonedDateTime lastCheckIn;

	@JsonProperty("nextCheckIn")
	private ZonedDateTime nextCheckIn;

	@JsonProperty("lastCheckOut")
	private ZonedDateTime lastCheckOut;

	/**
	 * Arbitrary key/value pairs; nested values arrive as Jackson's default map, list, string,
	 * number and boolean types.
	 */
	@JsonProperty("metadata")
	private Map<String, Object> metadata;

	/**
	 * Record creation and update times, bound like the other timestamps.
	 */
	@JsonProperty("created")
	private ZonedDateTime created;

	@JsonProperty("updated")
	private ZonedDateTime updated;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public ZonedDateTime getExpiry() {
		return expiry;
	}

	public void setExpiry(ZonedDateTime expiry) {
		this.expiry = expiry;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Integer getUses() {
		return uses;
	}

	public void setUses(Integer uses) {
		this.uses = uses;
	}

	public boolean isSuspended() {
		return suspended;
	}

	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public boolean isStrict() {
		return strict;
	}

	public void setStrict(boolean strict) {
		this.strict = strict;
	}

	public boolean isFloating() {
		return floating;
	}

	public void setFloating(boolean floating) {
		this.floating = floating;
	}

	public boolean isProtectedLicense() {
		return protectedLicense;
	}

	public void setProtectedLicense(boolean protectedLicense) {
		this.protectedLicense = protectedLicense;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Integer getMaxMachines() {
		return maxMachines;
	}

	public void setMaxMachines(Integer maxMachines) {
		this.maxMachines = maxMachines;
	}

	public Integer getMaxProcesses() {
		return maxProcesses;
	}

	public void setMaxProcesses(Integer maxProcesses) {
		this.maxProcesses = maxProcesses;
	}

	public Integer getMaxUsers() {
		return maxUsers;
	}

	public void setMaxUsers(Integer maxUsers) {
		this.maxUsers = maxUsers;
	}

	public Integer getMaxCores() {
		return maxCores;
	}

	public void setMaxCores(Integer maxCores) {
		this.maxCores = maxCores;
	}

	public Integer getMaxUses() {
		return maxUses;
	}

	public void setMaxUses(Integer maxUses) {
		this.maxUses = maxUses;
	}

	public boolean isRequireHeartbeat() {
		return requireHeartbeat;
	}

	public void setRequireHeartbeat(boolean requireHeartbeat) {
		this.requireHeartbeat = requireHeartbeat;
	}

	public boolean isRequireCheckIn() {
		return requireCheckIn;
	}

	public void setRequireCheckIn(boolean requireCheckIn) {
		this.requireCheckIn = requireCheckIn;
	}

	public ZonedDateTime getLastValidated() {
		return lastValidated;
	}

	public void setLastValidated(ZonedDateTime lastValidated) {
		this.lastValidated = lastValidated;
	}

	public ZonedDateTime getLastCheckIn() {
		return lastCheckIn;
	}

	public void setLastCheckIn(ZonedDateTime lastCheckIn) {
		this.lastCheckIn = lastCheckIn;
	}

	public ZonedDateTime getNextCheckIn() {
		return nextCheckIn;
	}

	public void setNextCheckIn(ZonedDateTime nextCheckIn) {
		this.nextCheckIn = nextCheckIn;
	}

	public ZonedDateTime getLastCheckOut() {
		return lastCheckOut;
	}

	public void setLastCheckOut(ZonedDateTime lastCheckOut) {
		this.lastCheckOut = lastCheckOut;
	}

	public Map<String, Object> getMetadata() {
		return metadata;
	}

	public void setMetadata(Map<String, Object> metadata) {
		this.metadata = metadata;
	}

	public ZonedDateTime getCreated() {
		return created;
	}

	public void setCreated(ZonedDateTime created) {
		this.created = created;
	}

	public ZonedDateTime getUpdated() {
		return updated;
	}

	public void setUpdated(ZonedDateTime updated) {
		this.updated = updated;
	}
}
