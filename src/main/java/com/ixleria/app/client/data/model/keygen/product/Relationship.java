package com.ixleria.app.client.data.model.keygen.product;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Example
 * <p>
 * {
 *   "users": {
 *     "links": {
 *       "related": "/v1/accounts/<account-id>/users"
 *     },
 *     "data": {
 *       "type": "users",
 *       "id": "<user-id>"
 *     }
 *   }
 * }
 *
 */
public class Relationship {
    /**
     * A relationship holding both a link and the referenced resource.
     */
    @JsonProperty("links")
    private RelatedLink links;
    @JsonProperty("data")
    private RelationshipData data;

    public RelatedLink getLinks() {
        return links;
    }

    public RelationshipData getData() {
        return data;
    }

    public void setData(RelationshipData data) {
        this.data = data;
    }
}
