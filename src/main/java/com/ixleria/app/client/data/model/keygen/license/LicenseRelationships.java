/*
 * Jackson-bound relationships block of a license record, mapping each related resource to a
 * reference or link object. Account, product, policy and entitlements use Relationship. Group and
 * owner use RelationshipWithNullableData. Users and machines use RelatedLinkWithMeta and its
 * subclass, and tokens uses a plain RelatedLink. Plain getters and setters expose each field.
 */
package com.ixleria.app.client.data.model.keygen.license;

import com.ixleria.app.client.data.model.keygen.product.RelatedLink;
import com.ixleria.app.client.data.model.keygen.product.Relationship;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LicenseRelationships {

    @JsonProperty("account")
    private Relationship account;

    @JsonProperty("product")
    private Relationship product;

    @JsonProperty("policy")
    private Relationship policy;

    /**
     * Group and owner use the subtype that keeps its own data field, so a null "data" binds to
     * that field.
     */
    @JsonProperty("group")
    private RelationshipWithNullableData group;

    @JsonProperty("owner")
    private RelationshipWithNullableData owner;

    @JsonProperty("users")
    private RelatedLinkWithMeta users;

    /**
     * RelatedLinkWithCoresMeta adds no members of its own, so machines binds exactly like users.
     */
    @JsonProperty("machines")
    private RelatedLinkWithCoresMeta machines;

    /**
     * Tokens is bound as a link alone, with no data or meta member.
     */
    @JsonProperty("tokens")
    private RelatedLink tokens;

    /**
     * Entitlements is bound as a single Relationship like account, not as a list.
     */
    @JsonProperty("entitlements")
    private Relationship entitlements;

    public Relationship getAccount() {
        return account;
    }

    public void setAccount(Relationship account) {
        this.account = account;
    }

    public Relationship getProduct() {
        return product;
    }

    public void setProduct(Relationship product) {
        this.product = product;
    }

    public Relationship getPolicy() {
        return policy;
    }

    public void setPolicy(Relationship policy) {
        this.policy = policy;
    }

    public RelationshipWithNullableData getGroup() {
        return group;
    }

    public void setGroup(RelationshipWithNullableData group) {
        this.group = group;
    }

    public RelationshipWithNullableData getOwner() {
        return owner;
    }

    public void setOwner(RelationshipWithNullableData owner) {
        this.owner = owner;
    }

    public RelatedLinkWithMeta getUsers() {
        return users;
    }

    public void setUsers(RelatedLinkWithMeta users) {
        this.users = users;
    }

    public RelatedLinkWithCoresMeta getMachines() {
        return machines;
    }

    public void setMachines(RelatedLinkWithCoresMeta machines) {
        this.machines = machines;
    }

    public RelatedLink getTokens() {
        return tokens;
    }

    public void setTokens(RelatedLink tokens) {
        this.tokens = tokens;
    }

    public Relationship getEntitlements() {
        return entitlements;
    }

    public void setEntitlements(Relationship entitlements) {
        this.entitlements = entitlements;
    }
}
