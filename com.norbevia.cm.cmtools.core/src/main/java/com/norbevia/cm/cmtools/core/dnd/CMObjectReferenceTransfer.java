/*
 * Serializes a CMObjectReference for SWT clipboard and drag-and-drop transfers under one
 * registered type. javaToNative writes the search path and then the object class as
 * length-prefixed UTF strings, and nativeToJava reads them back in the same order. Any stream
 * failure yields no data on the way out and null on the way in.
 */
package com.norbevia.cm.cmtools.core.dnd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Carries a CMObjectReference through the clipboard as its search path and class.
 */
public class CMObjectReferenceTransfer extends ByteArrayTransfer {

	private static final String TYPE_NAME = "com.norbevia.cm.cmtools.core.dnd.CMObjectReference";
	/**
	 * Registering the name gives the platform type id that getTypeIds reports.
	 */
	private static final int TYPE_ID = registerType(TYPE_NAME);

	/**
	 * Only one instance exists, reached through getInstance.
	 */
	private static final CMObjectReferenceTransfer INSTANCE = new CMObjectReferenceTransfer();

	private CMObjectReferenceTransfer() {
	}

	public static CMObjectReferenceTransfer getInstance() {
		return INSTANCE;
	}

	@Override
	protected int[] getTypeIds() {
		return new int[] { TYPE_ID };
	}

	@Override
	protected String[] getTypeNames() {
		return new String[] { TYPE_NAME };
	}

	@Override
	protected void javaToNative(Object object, TransferData transferData) {
		CMObjectReference reference = (CMObjectReference) object;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			DataOutputStream out = new DataOutputStream(bytes);
			// writeUTF puts a 2-byte length before the bytes, so "/content" becomes 8 bytes after
			// the prefix; the order must match nativeToJava.
			out.writeUTF(reference.getSearchPath());
			out.writeUTF(reference.getObjectClass());
			out.close();
		} catch (IOException e) {
			// An encoded string longer than 65535 bytes throws here, and then no data is set.
			return;
		}
		super.javaToNative(bytes.toByteArray(), transferData);
	}

	@Override
	protected Object nativeToJava(TransferData transferData) {
		byte[] bytes = (byte[]) super.nativeToJava(transferData);
		// This is null when the transfer data holds no bytes of this type.
		if (bytes == null) {
			return null;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
			// Java evaluates arguments left to right, so the first readUTF gives the search path
			// and the second the class.
			return new CMObjectReference(in.readUTF(), in.readUTF());
		} catch (IOException e) {
			// Truncated bytes end in EOFException, so the paste gets null.
			return null;
		}
	}
}
