/*
 * Jackson holder for one page of licenses with its paging links; getLinks().getNext() gives the
 * URL of the following page. error has only a setter, but its annotation still lets Jackson write
 * it.
 */
package com.ixleria.app.client.data.model.keygen.license;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * List wrapper; "data" holds an array of licenses. error is set instead when the request failed.
 */
public class LicenseResponses {

    @JsonProperty("data")
    private List<LicenseData> data;

    @JsonProperty("links")
    private PageLinks links;

    @JsonProperty("error")
    private String error;

    public List<LicenseData> getData() {
        return data;
    }

    public PageLinks getLinks() {
        return links;
    }

    public void setError(String error) {
        this.error = error;
    }
}
