/*
 * A file-store editor input that also carries the CMTesterRequest behind the file and an id.
 * RequestEditor stores the request after completion and uses the id to select it.
 */
package com.norbevia.cm.cmtester.editors;

import com.norbevia.cm.cmtester.request.CMTesterRequest;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.ide.FileStoreEditorInput;

public class RequestEditorInput extends FileStoreEditorInput {
	private CMTesterRequest request;
	private String id;

	public RequestEditorInput(IFileStore fileStore, CMTesterRequest request, String id) {
		super(fileStore);
		this.request = request;
		this.id = id;
	}

	/**
	 * Returning null keeps the workbench from saving this input for restore.
	 */
	public IPersistableElement getPersistable() {
		return null;
	}

	public CMTesterRequest getRequest() {
		return request;
	}
	
	public void setRequest(CMTesterRequest request){
		this.request = request;
	}
	
	public String getID() {
		return id;
	}
	
	public void setID(String id) {
		this.id = id;
	}

}
