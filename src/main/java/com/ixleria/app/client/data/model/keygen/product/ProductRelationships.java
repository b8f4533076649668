package com.ixleria.app.client.data.model.keygen.product;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Example
 * <p>
 * {
 * 	"data": {
 * 		"type": "products",
 * 		"id": "<product-id>",
 * 		"attributes": {
 * 			"name": "ECM Test",
 * 			"distributionStrategy": "LICENSED",
 * 			"platforms": [
 * 				"WINDOWS",
 * 				"MAC"
 * 			],
 * 			"created": "2021-09-24T01:05:11.623Z",
 * 			"updated": "2021-09-24T01:05:11.623Z",
 * 			"metadata": {}
 * 		},
 * 		"relationships": {
 * 			"account": {
 * 				"links": {
 * 					"related": "/v1/accounts/<account-id>/product/<product-id>/account"
 * 				},
 * 				"data": {
 * 					"type": "accounts",
 * 					"id": "<account-id>"
 * 				}
 * 			},
 * 			"policies": {
 * 				"links": {
 * 					"related": "/v1/accounts/<account-id>/product/<product-id>/policies"
 * 				}
 * 			},
 * 			"licenses": {
 * 				"links": {
 * 					"related": "/v1/accounts/<account-id>/product/<product-id>/licenses"
 * 				}
 * 			},
 * 			"machines": {
 * 				"links": {
 * 					"related": "/v1/accounts/<account-id>/product/<product-id>/machines"
 * 				}
 * 			},
 * 			"users": {
 * 				"links": {
 * 					"related": "/v1/accounts/<account-id>/product/<product-id>/users"
 * 				}
 * 			},
 * 			"tokens": {
 * 				"links": {
 * 					"related": "/v1/accounts/<account-id>/product/<product-id>/tokens"
 * 				}
 * 			},
 * 			"platforms": {
 * 				"links": {
 * 					"related": "/v1/accounts/<account-id>/product/<product-id>/platforms"
 * 				}
 * 			},
 * 			"channels": {
 * 				"links": {
 * 					"related": "/v1/accounts/<account-id>/product/<product-id>/channels"
 * 				}
 * 			},
 * 			"releases": {
 * 				"links": {
 * 					"related": "/v1/accounts/<account-id>/product/<product-id>/releases"
 * 				}
 * 			},
 * 			"artifacts": {
 * 				"links": {
 * 					"related": "/v1/accounts/<account-id>/product/<product-id>/artifacts"
 * 				}
 * 			}
 * 		}
 * 	},
 * 	"links": {
 * 		"self": "https://api.keygen.sh/v1/accounts/<account-id>/product/<product-id>"
 * 	}
 * }
 *
 */
public class ProductRelationships {
    /**
     * Maps the "relationships" object of a product response. Only "account" carries a "data" block
     * with a type and id, so it uses the Relationship type.
     */
    @JsonProperty("account")
    private Relationship account;
    /**
     * The other nine entries carry only "links.related", a path relative to the API root such as
     * "/v1/accounts/<account-id>/product/<product-id>/policies". Unlike links.self, these paths
     * have no host part, so callers must prefix the API base themselves.
     */
    @JsonProperty("policies")
    private RelatedLink policies;
    @JsonProperty("licenses")
    private RelatedLink licenses;
    @JsonProperty("machines")
    private RelatedLink machines;
    @JsonProperty("users")
    private RelatedLink users;
    @JsonProperty("tokens")
    private RelatedLink tokens;
    @JsonProperty("platforms")
    private RelatedLink platforms;
    @JsonProperty("channels")
    private RelatedLink channels;
    @JsonProperty("releases")
    private RelatedLink releases;
    @JsonProperty("artifacts")
    private RelatedLink artifacts;
}
