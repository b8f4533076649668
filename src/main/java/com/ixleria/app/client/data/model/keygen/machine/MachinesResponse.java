/*
 * Jackson holder for a list of machines. data has no getter and error only a setter, so both pass
 * through Jackson by their annotations.
 */
package com.ixleria.app.client.data.model.keygen.machine;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * List wrapper; "data" holds an array of machines. error is set instead when the request failed.
 */
public class MachinesResponse {

    @JsonProperty("data")
    private List<MachineData> data;

    @JsonProperty("error")
    private String error;

    public void setError(String error) {
        this.error = error;
    }
}
