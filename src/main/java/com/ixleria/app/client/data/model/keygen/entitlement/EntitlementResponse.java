/*
 * Jackson binding for a response whose top-level "data" member holds a single EntitlementData.
 */
package com.ixleria.app.client.data.model.keygen.entitlement;

import com.fasterxml.jackson.annotation.JsonProperty;

public class EntitlementResponse {

    @JsonProperty("data")
    private EntitlementData data;

    public EntitlementData getData() {
        return data;
    }

    public void setData(EntitlementData data) {
        this.data = data;
    }
}
