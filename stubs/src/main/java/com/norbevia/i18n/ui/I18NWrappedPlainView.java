/*
 * Stand-in for the maker's internationalisation library (com.norbevia.i18n.ui): a wrapped text
 * view that breaks lines where the line breaking rules of its locale allow.
 */
package com.norbevia.i18n.ui;

import java.text.BreakIterator;
import java.util.Locale;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Segment;
import javax.swing.text.WrappedPlainView;

public class I18NWrappedPlainView extends WrappedPlainView {

	private final boolean wordWrap;
	private final Locale locale;

	public I18NWrappedPlainView(Element elem, boolean wordWrap, Locale locale) {
		super(elem, false);
		this.wordWrap = wordWrap;
		this.locale = locale;
	}

	/**
	 * Where the text from p0 overflows the width or, when wrapping words, the last break before
	 * that which the locale allows (if any).
	 */
	@Override
	protected int calculateBreakPosition(int p0, int p1) {
		int fit = super.calculateBreakPosition(p0, p1);
		if (!wordWrap || fit >= p1) {
			return fit;
		}
		Segment text = new Segment();
		try {
			getDocument().getText(p0, p1 - p0, text);
		} catch (BadLocationException e) {
			return fit;
		}
		BreakIterator breaks = BreakIterator.getLineInstance(locale);
		breaks.setText(text);
		int offset = breaks.preceding(fit - p0 + 1 + text.getBeginIndex());
		int position = (offset == BreakIterator.DONE) ? 0 : offset - text.getBeginIndex();
		return (position > 0) ? p0 + position : fit;
	}
}
