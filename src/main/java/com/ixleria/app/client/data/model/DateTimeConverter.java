/*
 * JPA converter that maps Joda DateTime fields to SQL timestamps and back through epoch
 * milliseconds, and passes null through unchanged in both directions.
 */
package com.ixleria.app.client.data.model;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.sql.Timestamp;

import org.joda.time.DateTime;

/**
 * Stores a Joda DateTime as a timestamp; it reads back in the default time zone.
 */
@Converter
public class DateTimeConverter implements AttributeConverter<DateTime, Timestamp> {

	@Override
	public Timestamp convertToDatabaseColumn(DateTime dateTime) {
		// Only the instant survives: a value made at 12:00 UTC reads back as the same instant,
		// expressed in the default zone.
		return dateTime == null ? null : new Timestamp(dateTime.getMillis());
	}

	@Override
	public DateTime convertToEntityAttribute(Timestamp timestamp) {
		return timestamp == null ? null : new DateTime(timestamp.getTime());
	}
}
