/*
 * Plain holder with three string fields that start as null; request binding and the answer go
 * through its getters and setters.
 */
package com.ixleria.app.client.data.model;

/**
 * Body of POST /api/license: the offline license key and the license file. The same object is
 * answered back, with error set when the import failed.
 */
public class License {

	private String key;
	private String license;
	private String error;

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

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
