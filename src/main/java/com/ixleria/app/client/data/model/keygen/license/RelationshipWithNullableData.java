/*
 * Relationship subclass that declares its own data field and overrides both accessors, so reads
 * and writes of "data" go to this field rather than the parent's.
 */
package com.ixleria.app.client.data.model.keygen.license;

import com.ixleria.app.client.data.model.keygen.product.Relationship;
import com.ixleria.app.client.data.model.keygen.product.RelationshipData;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RelationshipWithNullableData extends Relationship {

	@JsonProperty("data")
	private RelationshipData data;

	@Override
	public RelationshipData getData() {
		return data;
	}

	@Override
	public void setData(RelationshipData data) {
		this.data = data;
	}
}
