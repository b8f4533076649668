/*
 * Spring Data JPA repository for activation history keyed by string id, with a delete query
 * derived from the method name.
 */
package com.ixleria.app.client.data.repositories;

import com.ixleria.app.client.data.model.KeygenActivationHistory;

import org.springframework.data.jpa.repository.JpaRepository;

public interface KeygenActivationHistoryRepository extends JpaRepository<KeygenActivationHistory, String> {

	void deleteByOnPremiseLicenseKeyCreatedFor(String onPremiseLicenseKey);
}
