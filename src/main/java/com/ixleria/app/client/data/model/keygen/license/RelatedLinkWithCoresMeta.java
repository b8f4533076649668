package com.ixleria.app.client.data.model.keygen.license;

/**
 * Adds nothing to its parent; it exists as a separate type for machines.
 */
public class RelatedLinkWithCoresMeta extends RelatedLinkWithMeta {
	// All fields from the base classes are inherited.
}
