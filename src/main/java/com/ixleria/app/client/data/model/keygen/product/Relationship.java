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
     * A relationship holding both a link and the referenced resource. The data field uses the
     * token package's RelationshipData type.
     */
    @JsonProperty("links")
    private RelatedLink links;
    @JsonProperty("data")
    private com.ixleria.app.client.data.model.keygen.token.RelationshipData data;
}
