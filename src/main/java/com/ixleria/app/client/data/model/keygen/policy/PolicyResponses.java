/*
 * Read-only Jackson holder for a list of policies; an empty JSON array gives an empty list, not
 * null.
 */
package com.ixleria.app.client.data.model.keygen.policy;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * List wrapper; "data" holds an array of policies and is null if absent.
 */
public class PolicyResponses {

    @JsonProperty("data")
    private List<PolicyData> data;

    public List<PolicyData> getData() {
        return data;
    }
}
