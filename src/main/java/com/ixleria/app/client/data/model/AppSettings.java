/*
 * Plain holder for the settings answer: the IP Helper flag, the version, build tag and host
 * strings, and the stored License Manager license. Each field starts as false or null until a
 * setter fills it.
 */
package com.ixleria.app.client.data.model;

/**
 * Answer of GET /api/settings/app.
 */
public class AppSettings {

	private boolean ipHelperRunning;
	private String version;
	private String buildTag;
	private String host;
	/**
	 * Holds the persisted entity itself, so the answer carries the license's stored key, file,
	 * dates, flags and error as they are.
	 */
	private LicenseManagerLicense license;

	public boolean isIpHelperRunning() {
		return ipHelperRunning;
	}

	public void setIpHelperRunning(boolean ipHelperRunning) {
		this.ipHelperRunning = ipHelperRunning;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getBuildTag() {
		return buildTag;
	}

	public void setBuildTag(String buildTag) {
		this.buildTag = buildTag;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public LicenseManagerLicense getLicense() {
		return license;
	}

	public void setLicense(LicenseManagerLicense license) {
		this.license = license;
	}
}
