/*
 * Jackson holder for a single-policy answer; data stays null when the key is absent, and the
 * setter lets code put a policy in by hand.
 */
package com.ixleria.app.client.data.model.keygen.policy;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Single-policy wrapper; the policy sits under the top-level "data" key.
 */
public class PolicyResponse {

    @JsonProperty("data")
    private PolicyData data;

    public PolicyData getData() {
        return data;
    }

    public void setData(PolicyData data) {
        this.data = data;
    }
}
