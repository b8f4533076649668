/*
 * Jackson binding for a response whose top-level "data" member holds one LicenseData record.
 */
package com.ixleria.app.client.data.model.keygen.license;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LicenseResponse {

	@JsonProperty("data")
	private LicenseData data;

	public LicenseData getData() {
		return data;
	}

	public void setData(LicenseData data) {
		this.data = data;
	}
}
