/*
 * Jackson binding for a response whose top-level "data" member is a list of EntitlementData items.
 */
package com.ixleria.app.client.data.model.keygen.entitlement;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class EntitlementsResponse {

	@JsonProperty("data")
	private List<EntitlementData> data;

	public List<EntitlementData> getData() {
		return data;
	}

	public void setData(List<EntitlementData> data) {
		this.data = data;
	}

}
