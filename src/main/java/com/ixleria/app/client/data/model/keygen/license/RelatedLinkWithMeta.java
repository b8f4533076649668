/*
 * Jackson holder with no accessors: links and meta are filled through their field annotations, and
 * meta takes any JSON object as a string-keyed map.
 */
package com.ixleria.app.client.data.model.keygen.license;

import com.ixleria.app.client.data.model.keygen.product.RelatedLink;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * A relationship that carries a link and a meta block, such as a count, but no data.
 */
public class RelatedLinkWithMeta {

    @JsonProperty("links")
    private RelatedLink links;

    @JsonProperty("meta")
    private Map<String, Object> meta;
}
