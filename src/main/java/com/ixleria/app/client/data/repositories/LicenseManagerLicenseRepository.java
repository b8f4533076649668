/*
 * Spring Data JPA repository giving CRUD access to stored license records keyed by string id.
 */
package com.ixleria.app.client.data.repositories;

import com.ixleria.app.client.data.model.LicenseManagerLicense;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LicenseManagerLicenseRepository extends JpaRepository<LicenseManagerLicense, String> {
}
