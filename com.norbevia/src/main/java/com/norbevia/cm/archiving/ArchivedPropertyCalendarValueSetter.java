/*
 * Converts a raw value into a Calendar before storing it: a CMString gives its inner string and
 * anything else its toString(). DateUtils.parse reads that text, the result is set on a
 * CMDateUtils calendar, and the base setter records it.
 */
package com.norbevia.cm.archiving;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMString;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptor;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cmutils.date.DateUtils;

import java.util.Calendar;
import java.util.Date;

public class ArchivedPropertyCalendarValueSetter extends
		ArchivedPropertyValueSetter {

	public ArchivedPropertyCalendarValueSetter(String metadataPropertyName) {
		super(metadataPropertyName);
	}

	@Override
	public void setValue(IDataDescriptor metadata, Object value,
			boolean wasAcquired, CMProperty property) {
		// A null value adds nothing here, unlike the base setter, which stores
		// EMPTY_PROPERTY_VALUE for null.
		if (value != null) {
			String dateString;
			Date parsed;
			if (value instanceof CMString) {
				dateString = ((CMString) value).getValue();
			} else {
				dateString = value.toString();
			}
			try {
				parsed = DateUtils.parse(dateString);
				Calendar calendar = CMDateUtils.getCalendarInstance();
				calendar.setTime(parsed);
				super.setValue(metadata, calendar, wasAcquired, property);
			} catch (NumberFormatException e) {
				CMIndications.logException(e);
			}
		}
	}
}
