/*
 * Jackson holder for a policy's machine limit; code that unboxes getMaxMachines must check for
 * null first or get a NullPointerException.
 */
package com.ixleria.app.client.data.model.keygen.policy;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A policy's attributes. Boxed, so an absent maxMachines stays null.
 */
public class PolicyAttributes {

    @JsonProperty("maxMachines")
    private Integer maxMachines;

    public Integer getMaxMachines() {
        return maxMachines;
    }
}
