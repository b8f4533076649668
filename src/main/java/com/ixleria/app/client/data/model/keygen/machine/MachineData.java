/*
 * Jackson holder for one machine; both private fields are bound only through their annotations,
 * with no accessors.
 */
package com.ixleria.app.client.data.model.keygen.machine;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One machine resource: its id and attributes.
 */
public class MachineData {

    @JsonProperty("id")
    private String id;

    @JsonProperty("attributes")
    private MachineAttributes attributes;
}
