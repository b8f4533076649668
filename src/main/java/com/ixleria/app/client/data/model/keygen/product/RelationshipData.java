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
public class RelationshipData {
    /**
     * Reference to one resource: type names the collection, such as "users", and id the record.
     */
    @JsonProperty("type")
    private String type;
    @JsonProperty("id")
    private String id;

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }
}
