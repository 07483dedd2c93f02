package com.norbevia.cm.cmtools.ui.editors;

import org.eclipse.ui.editors.text.TextEditor;

/**
 * Base of the editors of XML documents (SOAP requests and responses): a text editor on a file.
 */
public abstract class XMLEditor extends TextEditor {
}
