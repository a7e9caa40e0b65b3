/*
 * Link from one issue to another, shown as "key subject" with the target issue's icon, priority,
 * status and type. Links are built from a host link object (fromJS), from an embedded issue object
 * (fromIssueJS) or from an Issue, and a link counts as new until it has a link id. The deleted
 * flag marks links to remove; equality and hashing use it together with the link type and link id.
 */
package com.torrinex.jiraddin.data;

import com.torrinex.itol.db.IdName;
import com.torrinex.itol.db.Issue;
import com.torrinex.jiraddin.IdNameUrl;
import com.torrinex.jiraddin.connect.JSObject;

import java.util.Map;

public class Link extends IdNameUrl implements Cloneable {
	private static final long serialVersionUID = 937404762301812990L;
	private LinkType linkType;
	private Priority priority;
	private Status status;
	private IssueType issueType;
	private String linkId;
	private String issueSubject;
	private boolean deleted;

	/** Pseudo link built from IdNameUrl.AUTOMATIC.
	 */
	public static final Link AUTOMATIC = new Link(IdNameUrl.AUTOMATIC);

	/** Pseudo link built from IdNameUrl.UNASSIGNED.
	 */
	public static final Link UNASSIGNED = new Link(IdNameUrl.UNASSIGNED);

	public Link(IdNameUrl rhs) {
		super(rhs);
	}
	
	public Link(String id, String issueSubject, String iconUrl) {
		// The display name joins key and subject, e.g. "ABC-1" and "Fix login" give "ABC-1 Fix
		// login".
		super(id, id + " " + issueSubject, iconUrl);
		this.issueSubject = issueSubject;
	}

	public Link(String id, String issueSubject, String iconUrl, LinkType linkType, String linkId, Priority priority, Status status, IssueType issueType) {
		this(id, issueSubject, iconUrl);
		this.linkType = linkType;
		this.linkId = linkId;
		this.priority = priority;
		this.status = status;
		this.issueType = issueType;
	}

	public Link(Link rhs) {
		super(rhs);
		linkType = rhs.linkType;
		priority = rhs.priority;
		status = rhs.status;
		issueType = rhs.issueType;
		linkId = rhs.linkId;
		deleted = rhs.deleted;
		this.issueSubject = rhs.issueSubject;
	}

	/**
	 * Uses the issue's id as the link id, and replaces a missing priority, status or issue type,
	 * or one of another class, with an empty placeholder.
	 */
	public Link(Issue issue, LinkType linkType) {
		this(issue.getId(), issue.getSubject(), "");
		
		setImage(issue.getType().getImage());
		
		this.linkType = linkType;
		this.linkId = issue.getId();
		IdName idn;
		
		idn = issue.getPriority();
		this.priority = idn != null && idn instanceof Priority ? (Priority) idn : new Priority("", "", "");
		
		idn = issue.getStatus();
		this.status = idn != null && idn instanceof Status ? (Status) idn : new Status("", "", "");
		
		idn = issue.getType();
		this.issueType = idn != null && idn instanceof IssueType ? (IssueType) idn : new IssueType("", "", "", false);
	}
	
	/**
	 * A link whose outwardIssue is present is read as OUTWARD, otherwise the inwardIssue is read
	 * as INWARD. When the link type has no entry for that direction, as when its inward and
	 * outward labels are equal, any entry is taken. A missing type gives null, and the link id is
	 * set from the link object's own id.
	 */
	public static Link fromJS(JSObject jsField) {
		Link ret = null;
		if (jsField != null) {
			LinkType.Semantic semantic = LinkType.Semantic.INWARD;
			JSObject jsIssue = jsField.getJSObject(".outwardIssue");
			if (jsIssue != null) {
				semantic = LinkType.Semantic.OUTWARD;
			}
			else {
				jsIssue = jsField.getJSObject(".inwardIssue");
			}
			Map<LinkType.Semantic,LinkType> linkTypes = LinkType.fromJS(jsField.getJSObject(".type"));
			if (linkTypes != null) {
				LinkType linkType = linkTypes.get(semantic);
				if (linkType == null) {
					linkType = linkTypes.values().iterator().next();
				}
				ret = fromIssueJS(jsIssue, linkType);
			}
			if (ret != null) {
				ret.linkId = jsField.getString(".id");
			}
		}
		
		return ret;
	}

	/**
	 * The issue key becomes the link's id, and the icon comes from the issue type; the issue
	 * object must carry a fields object and an issue type. The link id is left empty, so the link
	 * counts as new.
	 */
	public static Link fromIssueJS(JSObject jsIssue, LinkType linkType) {
		Link ret = null;
		if (jsIssue != null) {
			String issueId = jsIssue.getString(".key");
			JSObject jsFields = jsIssue.getJSObject(".fields");
			String issueSubject = jsFields.getString(".summary");
			Priority priority = Priority.fromJS(jsFields.getJSObject(".priority"));
			Status status = Status.fromJS(jsFields.getJSObject(".status"));
			IssueType type = IssueType.fromJS(jsFields.getJSObject(".issuetype"));
			ret = new Link(issueId, issueSubject, type.getUrl(), linkType, "", priority, status, type);
		}
		return ret;
	}

	public LinkType getLinkType() {
		return linkType;
	}

	/**
	 * A null link id is normalized to "" here, and isNew and equals rely on that.
	 */
	public String getLinkId() {
		if (linkId == null) {
			linkId = "";
		}
		return linkId;
	}

	public Priority getPriority() {
		return priority;
	}

	public Status getStatus() {
		return status;
	}

	public IssueType getIssueType() {
		return issueType;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	
	public boolean isNew() {
		return getLinkId().isEmpty();
	}

	/**
	 * Combines the inherited hash with deleted, link type and link id; a null link id and "" both
	 * add 0, which matches equals, where both read as "".
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + (deleted ? 1231 : 1237);
		result = prime * result + ((linkType == null) ? 0 : linkType.hashCode());
		result = prime * result + ((linkId == null) ? 0 : linkId.hashCode());
		return result;
	}

	/**
	 * Priority, status, issue type and subject are not compared, so two links differing only in
	 * those are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof Link))
			return false;
		Link other = (Link) obj;
		if (deleted != other.deleted)
			return false;
		if (!getLinkId().equals(other.getLinkId()))
			return false;
		if (linkType == null) {
			if (other.linkType != null)
				return false;
		} else if (!linkType.equals(other.linkType))
			return false;
		return true;
	}
	
	@Override
	public Object clone() {
		return new Link(this);
	}

	public String getIssueSubject() {
		if (issueSubject == null) {
			issueSubject = "";
		}
		return issueSubject;
	}
	
}
