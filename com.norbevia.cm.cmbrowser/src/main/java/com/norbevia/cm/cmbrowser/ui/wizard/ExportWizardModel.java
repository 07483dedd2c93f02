/*
 * Wizard model holding the export password, history name and archive name next to the spec name
 * set through TreeWizardModel; all four start out null.
 */
package com.norbevia.cm.cmbrowser.ui.wizard;

public class ExportWizardModel extends TreeWizardModel {
	private String pwd;
	private String historyName;
	private String archiveName;
	
	public ExportWizardModel() {
		super();
		setPwd(null);
		setSpecName(null);
		setHistoryName(null);
		setArchiveName(null);
	}
	
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
	public String getPwd() {
		return pwd;
	}
	public void setHistoryName(String historyName) {
		this.historyName = historyName;
	}
	public String getHistoryName() {
		return historyName;
	}
	public void setArchiveName(String archiveName) {
		this.archiveName = archiveName;
	}
	public String getArchiveName() {
		return archiveName;
	}
	
}
