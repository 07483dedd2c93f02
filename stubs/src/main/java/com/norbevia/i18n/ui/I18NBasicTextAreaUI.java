/*
 * Stand-in for the maker's internationalisation library (com.norbevia.i18n.ui): the text area
 * look that lays out wrapped text with I18NWrappedPlainView.
 */
package com.norbevia.i18n.ui;

import java.util.Locale;

import javax.swing.JTextArea;
import javax.swing.plaf.basic.BasicTextAreaUI;
import javax.swing.text.Element;
import javax.swing.text.View;

public class I18NBasicTextAreaUI extends BasicTextAreaUI {

	private final Locale locale;

	public I18NBasicTextAreaUI(Locale locale) {
		this.locale = locale;
	}

	@Override
	public View create(Element elem) {
		JTextArea area = (JTextArea) getComponent();
		if (area.getLineWrap()) {
			return new I18NWrappedPlainView(elem, area.getWrapStyleWord(), locale);
		}
		return super.create(elem);
	}
}
