/*
 * Jackson holder for an entitlement's name and code, bound from JSON keys of the same names. The
 * setters let code build one by hand, as ApiTestBase does when importing licenses.
 */
package com.ixleria.app.client.data.model.keygen.entitlement;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An entitlement's attributes: its display name and the code that identifies it.
 */
public class EntitlementAttributes {

    @JsonProperty("name")
    private String name;

    @JsonProperty("code")
    private String code;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
