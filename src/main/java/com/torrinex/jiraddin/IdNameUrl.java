package com.torrinex.jiraddin;

import com.torrinex.itol.db.Default;
import com.torrinex.itol.db.IdName;

/**
 * An IdName with the URL of its image, which is loaded later through JiraConnection.readImage.
 */
public class IdNameUrl extends IdName {

	private static final long serialVersionUID = 4406286437370658131L;

	/**
	 * Pseudo value "let Jira choose": for example an assignee that is not sent on update, so the
	 * server assigns its default. The id is Jira's own "-1" for automatic.
	 */
	public static final IdNameUrl AUTOMATIC = new IdNameUrl("-1", "Automatic", "");

	/**
	 * Pseudo value "no value". Its id "(none)" is the one FieldValue sends as JSON null.
	 */
	public static final IdNameUrl UNASSIGNED = new IdNameUrl("(none)", "Unassigned", "");

	private String url;

	public IdNameUrl(String id, String name, String url) {
		super(id, name);
		this.url = Default.value(url);
	}

	public IdNameUrl(IdNameUrl rhs) {
		super(rhs);
		this.url = rhs.url;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = Default.value(url);
	}
}
