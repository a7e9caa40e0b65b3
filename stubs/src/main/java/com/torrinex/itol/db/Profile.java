// Stand-in for the host application's class com.torrinex.itol.db.Profile (the host is not in this repo).
package com.torrinex.itol.db;

import java.io.Serializable;

/**
 * Connection and behaviour settings of one issue-tracker profile.
 */
public class Profile implements Serializable {

	private static final long serialVersionUID = 1L;

	private String serviceUrl = "";
	private String userName = "";
	private String encryptedPassword = "";
	private String tempDir = System.getProperty("java.io.tmpdir");
	private boolean suggestProject;
	private int defaultDueDays;
	private int nbOfSuggestions = 20;
	private String autoReplyField = "";

	public String getServiceUrl() {
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = Default.value(serviceUrl);
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = Default.value(userName);
	}

	/**
	 * The password as stored in the profile; the stand-in keeps it as given.
	 */
	public String getEncryptedPassword() {
		return encryptedPassword;
	}

	public void setEncryptedPassword(String encryptedPassword) {
		this.encryptedPassword = Default.value(encryptedPassword);
	}

	public String getTempDir() {
		return tempDir;
	}

	public void setTempDir(String tempDir) {
		this.tempDir = tempDir;
	}

	/** Whether a new issue takes the project named in the mail subject. */
	public boolean isSuggestProject() {
		return suggestProject;
	}

	public void setSuggestProject(boolean suggestProject) {
		this.suggestProject = suggestProject;
	}

	/** Days from creation to the due date of a new issue, 0 for none. */
	public int getDefaultDueDays() {
		return defaultDueDays;
	}

	public void setDefaultDueDays(int defaultDueDays) {
		this.defaultDueDays = defaultDueDays;
	}

	/** The number of suggestions auto-completion shows. */
	public int getNbOfSuggestions() {
		return nbOfSuggestions;
	}

	public String getAutoReplyField() {
		return autoReplyField;
	}

	public void setAutoReplyField(String autoReplyField) {
		this.autoReplyField = Default.value(autoReplyField);
	}

	public void copyFrom(Profile rhs) {
		serviceUrl = rhs.serviceUrl;
		userName = rhs.userName;
		encryptedPassword = rhs.encryptedPassword;
		tempDir = rhs.tempDir;
		suggestProject = rhs.suggestProject;
		defaultDueDays = rhs.defaultDueDays;
		nbOfSuggestions = rhs.nbOfSuggestions;
		autoReplyField = rhs.autoReplyField;
	}

	@Override
	public String toString() {
		return "[serviceUrl=" + serviceUrl + ", userName=" + userName + "]";
	}
}
