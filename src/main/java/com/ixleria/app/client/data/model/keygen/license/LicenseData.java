/*
 * Jackson holder for one license. id, attributes and relationships are bound from their JSON keys
 * and only read. The three unannotated fields have setters and are filled in after parsing.
 */
package com.ixleria.app.client.data.model.keygen.license;

import com.ixleria.app.client.data.model.keygen.entitlement.EntitlementData;
import com.ixleria.app.client.data.model.keygen.product.ProductData;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One license resource as Keygen answers it. originalKey, productData and entitlements are not
 * part of Keygen's answer: they are filled in afterwards and reach the JSON answer of this API.
 */
public class LicenseData {

    @JsonProperty("id")
    private String id;

    @JsonProperty("attributes")
    private LicenseAttributes attributes;

    @JsonProperty("relationships")
    private LicenseRelationships relationships;

    /**
     * These carry no annotation, but Jackson's default bean rules still handle them through their
     * public getters and setters, which is how they appear in the answer. They stay null until
     * set.
     */
    private String originalKey;
    private ProductData productData;
    /**
     * Null until set, not an empty list, so readers must handle null.
     */
    private List<EntitlementData> entitlements;

    public String getId() {
        return id;
    }

    public LicenseAttributes getAttributes() {
        return attributes;
    }

    public LicenseRelationships getRelationships() {
        return relationships;
    }

    public String getOriginalKey() {
        return originalKey;
    }

    public void setOriginalKey(String originalKey) {
        this.originalKey = originalKey;
    }

    public ProductData getProductData() {
        return productData;
    }

    public void setProductData(ProductData productData) {
        this.productData = productData;
    }

    public List<EntitlementData> getEntitlements() {
        return entitlements;
    }

    public void setEntitlements(List<EntitlementData> entitlements) {
        this.entitlements = entitlements;
    }
}
