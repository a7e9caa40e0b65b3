// Stand-in for the host application's class com.torrinex.itol.db.Issue (the host is not in this repo).
package com.torrinex.itol.db;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An issue: an id ("" for a new issue), dates and a map of properties. Subject, description,
 * project, type, priority, status and attachments are properties too, under the IDs below.
 */
public class Issue {

	public static final String SUBJECT = "IssueProperty.Subject";
	public static final String DESCRIPTION = "IssueProperty.Description";
	public static final String PROJECT = "IssueProperty.Project";
	public static final String TYPE = "IssueProperty.Type";
	public static final String PRIORITY = "IssueProperty.Priority";
	public static final String STATE = "IssueProperty.State";
	public static final String ATTACHMENTS = "IssueProperty.Attachments";

	private String id = "";
	private Date createDate = new Date();
	private Date lastModified = new Date();
	/** A null value is not stored: setting null removes the property. */
	private final Map<String, Object> properties = new ConcurrentHashMap<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = Default.value(id);
	}

	public boolean isNew() {
		return id.isEmpty();
	}

	public Object getPropertyValue(String propertyId, Object defaultValue) {
		Object value = properties.get(propertyId);
		return value != null ? value : defaultValue;
	}

	public void setPropertyValue(String propertyId, Object value) {
		if (value != null) {
			properties.put(propertyId, value);
		}
		else {
			properties.remove(propertyId);
		}
	}

	/**
	 * The value as text: an IdName gives its id, other values their toString().
	 */
	public String getPropertyString(String propertyId, String defaultValue) {
		Object value = properties.get(propertyId);
		if (value == null) {
			return defaultValue;
		}
		return value instanceof IdName ? ((IdName) value).getId() : value.toString();
	}

	public void setPropertyString(String propertyId, String value) {
		setPropertyValue(propertyId, value);
	}

	public IdName getPropertyIdName(String propertyId, IdName defaultValue) {
		Object value = properties.get(propertyId);
		return value instanceof IdName ? (IdName) value : defaultValue;
	}

	public void setPropertyIdName(String propertyId, IdName value) {
		setPropertyValue(propertyId, value);
	}

	public String getSubject() {
		return getPropertyString(SUBJECT, "");
	}

	public void setSubject(String subject) {
		setPropertyString(SUBJECT, subject);
	}

	public String getDescription() {
		return getPropertyString(DESCRIPTION, "");
	}

	public void setDescription(String description) {
		setPropertyString(DESCRIPTION, description);
	}

	public IdName getProject() {
		return getPropertyIdName(PROJECT, null);
	}

	public void setProject(IdName project) {
		setPropertyIdName(PROJECT, project);
	}

	public IdName getType() {
		return getPropertyIdName(TYPE, null);
	}

	public void setType(IdName type) {
		setPropertyIdName(TYPE, type);
	}

	public IdName getPriority() {
		return getPropertyIdName(PRIORITY, null);
	}

	public void setPriority(IdName priority) {
		setPropertyIdName(PRIORITY, priority);
	}

	public IdName getStatus() {
		return getPropertyIdName(STATE, null);
	}

	public void setStatus(IdName status) {
		setPropertyIdName(STATE, status);
	}

	/**
	 * The attachments; an empty list is created and stored on first access.
	 */
	@SuppressWarnings("unchecked")
	public List<Attachment> getAttachments() {
		return (List<Attachment>) properties.computeIfAbsent(ATTACHMENTS, k -> new CopyOnWriteArrayList<Attachment>());
	}

	public void setAttachments(List<Attachment> attachments) {
		setPropertyValue(ATTACHMENTS, attachments != null ? new CopyOnWriteArrayList<>(attachments) : null);
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	@Override
	public String toString() {
		return "[id=" + id + ", subject=" + getSubject() + ", project=" + getProject() + ", type=" + getType() + "]";
	}
}
