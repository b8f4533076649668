/*
 * Only the "next" key is mapped; any other link keys of the page are not bound here.
 */
package com.ixleria.app.client.data.model.keygen.license;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Links of a list page; next is absent on the last page.
 */
public class PageLinks {

    @JsonProperty("next")
    private String next;

    public String getNext() {
        return next;
    }
}
