// Stand-in for the host application's class com.torrinex.fx.util.DateTimePicker (the host is not in this repo).
package com.torrinex.fx.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javafx.scene.control.DatePicker;
import javafx.util.StringConverter;

/**
 * A date picker that also keeps a time of day, edited as "yyyy-MM-dd HH:mm" in its text field.
 * Picking a day in the calendar keeps the time.
 */
public class DateTimePicker extends DatePicker {

	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	private LocalTime time = LocalTime.MIDNIGHT;

	public DateTimePicker() {
		setConverter(new StringConverter<LocalDate>() {
			@Override
			public String toString(LocalDate date) {
				return date != null ? FORMAT.format(date.atTime(time)) : "";
			}

			@Override
			public LocalDate fromString(String text) {
				if (text == null || text.isBlank()) {
					return null;
				}
				try {
					LocalDateTime value = LocalDateTime.parse(text.trim(), FORMAT);
					time = value.toLocalTime();
					return value.toLocalDate();
				}
				catch (DateTimeParseException e) {
					return getValue(); // keep the value for unreadable text
				}
			}
		});
	}

	/**
	 * The date and time, after taking over text typed into the field; null without a date.
	 */
	public LocalDateTime getDateTimeValue() {
		commitValue();
		return getValue() != null ? getValue().atTime(time) : null;
	}

	public void setDateTimeValue(LocalDateTime value) {
		time = value != null ? value.toLocalTime().withSecond(0).withNano(0) : LocalTime.MIDNIGHT;
		setValue(value != null ? value.toLocalDate() : null);
		getEditor().setText(getConverter().toString(getValue()));
	}
}
