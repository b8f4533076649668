/*
 * Spring Data JPA repository for Settings entities keyed by string id.
 */
package com.ixleria.app.client.data.repositories;

import com.ixleria.app.client.data.model.Settings;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SettingsRepository extends JpaRepository<Settings, String> {
}
