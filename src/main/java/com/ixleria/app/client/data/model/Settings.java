/*
 * JPA entity for table ilm_settings whose id is a Types name, such as HOST, with its text in
 * column setting_value. Java can only read a row here, because value has no setter.
 */
package com.ixleria.app.client.data.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * One stored setting, keyed by the name of its type.
 */
@Entity
@Table(name = "ilm_settings")
public class Settings {

	public enum Types {
		HOST
	}

	@Id
	private String id;

	// VALUE is a reserved word in H2
	@Column(name = "setting_value")
	private String value;

	public String getValue() {
		return value;
	}
}
