/*
 * Jackson holder with no getters or setters; the three private strings are read and written only
 * through their @JsonProperty annotations.
 */
package com.ixleria.app.client.data.model.keygen.machine;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A machine's attributes: the fingerprint it was activated with and its names.
 */
public class MachineAttributes {

    @JsonProperty("fingerprint")
    private String fingerprint;

    @JsonProperty("name")
    private String name;

    @JsonProperty("hostname")
    private String hostname;
}
