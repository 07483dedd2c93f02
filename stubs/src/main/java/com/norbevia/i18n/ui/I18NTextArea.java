/*
 * Stand-in for the maker's internationalisation library (com.norbevia.i18n.ui): a text area that
 * wraps words by the line breaking rules of its locale.
 */
package com.norbevia.i18n.ui;

import java.util.Locale;

import javax.swing.JTextArea;

public class I18NTextArea extends JTextArea {

	private static final long serialVersionUID = 1L;

	public I18NTextArea(Locale locale) {
		this(null, 0, 0, locale);
	}

	public I18NTextArea(String text, Locale locale) {
		this(text, 0, 0, locale);
	}

	public I18NTextArea(int rows, int columns, Locale locale) {
		this(null, rows, columns, locale);
	}

	private I18NTextArea(String text, int rows, int columns, Locale locale) {
		super(text, rows, columns);
		setLocale(locale);
		setUI(new I18NBasicTextAreaUI(locale));
	}
}
