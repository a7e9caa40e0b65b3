// Stand-in for the host application's class com.torrinex.itol.db.MailInfo (the host is not in this repo).
package com.torrinex.itol.db;

import java.util.ArrayList;
import java.util.List;

/**
 * A mail to be opened by the host: subject, HTML body, recipients and attachments.
 */
public class MailInfo {

	private String subject = "";
	private String htmlBody = "";
	private String to = "";
	private String cc = "";
	private String bcc = "";
	private List<Attachment> attachments = new ArrayList<>();

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = Default.value(subject);
	}

	public String getHtmlBody() {
		return htmlBody;
	}

	public void setHtmlBody(String htmlBody) {
		this.htmlBody = Default.value(htmlBody);
	}

	public String getTO() {
		return to;
	}

	public void setTO(String to) {
		this.to = Default.value(to);
	}

	public String getCC() {
		return cc;
	}

	public void setCC(String cc) {
		this.cc = Default.value(cc);
	}

	public String getBCC() {
		return bcc;
	}

	public void setBCC(String bcc) {
		this.bcc = Default.value(bcc);
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<Attachment> attachments) {
		this.attachments = attachments != null ? attachments : new ArrayList<>();
	}

	@Override
	public String toString() {
		return "[subject=" + subject + ", TO=" + to + ", CC=" + cc + ", BCC=" + bcc + ", attachments=" + attachments + "]";
	}
}
