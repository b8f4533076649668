/*
 * JPA entity for the ilm_keygen_activation_history table that pairs an offline license key with
 * the on-premise license key it was created for, with plain getters and setters.
 */
package com.ixleria.app.client.data.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

@Entity
@Table(name = "ilm_keygen_activation_history")
public class KeygenActivationHistory {

	/**
	 * The offline key is the primary key, so each offline key can map to only one on-premise key.
	 */
	@Id
	private String offlineKeygenShLicenseKey;
	private String onPremiseLicenseKeyCreatedFor;

	public String getOfflineKeygenShLicenseKey() {
		return offlineKeygenShLicenseKey;
	}

	public void setOfflineKeygenShLicenseKey(String offlineKeygenShLicenseKey) {
		this.offlineKeygenShLicenseKey = offlineKeygenShLicenseKey;
	}

	public String getOnPremiseLicenseKeyCreatedFor() {
		return onPremiseLicenseKeyCreatedFor;
	}

	public void setOnPremiseLicenseKeyCreatedFor(String onPremiseLicenseKeyCreatedFor) {
		this.onPremiseLicenseKeyCreatedFor = onPremiseLicenseKeyCreatedFor;
	}
}
