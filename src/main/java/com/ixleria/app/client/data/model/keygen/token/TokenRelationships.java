/*
 * Jackson binding for a token's relationships, where "account" and "bearer" each map to a
 * Relationship holding a related link plus the referenced resource's type and id.
 */
package com.ixleria.app.client.data.model.keygen.token;

import com.ixleria.app.client.data.model.keygen.product.Relationship;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TokenRelationships {
	@JsonProperty("account")
	private Relationship account;
	@JsonProperty("bearer")
	private Relationship bearer;

	public Relationship getAccount() {
		return account;
	}

	public void setAccount(Relationship account) {
		this.account = account;
	}

	public Relationship getBearer() {
		return bearer;
	}

	public void setBearer(Relationship bearer) {
		this.bearer = bearer;
	}
}
