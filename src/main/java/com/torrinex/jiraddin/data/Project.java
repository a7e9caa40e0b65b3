/*
 * Builds a project model from a JS project object and turns it back into a JSON reference for
 * issue updates. fromJS reads the basic attributes, then walks each issue type and collects its
 * field definitions into that issue type; only non-epic issue types are kept. Components and
 * versions start as the INVALID instances of their types and are replaced later through their
 * setters. They are volatile, so a value set on one thread is seen by readers on other threads.
 * copy merges the details of a more fully loaded project into this one.
 */
package com.torrinex.jiraddin.data;

import com.torrinex.jiraddin.IdNameUrl;
import com.torrinex.jiraddin.connect.JSObject;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class Project extends IdNameUrl {

	private static final long serialVersionUID = 9101847706926350703L;

	private static Logger log = Logger.getLogger("Project");
	
	private IssueTypes issueTypes = new IssueTypes();
	private volatile Components components = Components.INVALID;
	private volatile Versions versions = Versions.INVALID;
	private String projectId;
	private String projectName;
	private boolean serviceDeskProject;
	private User lead;
	private String projectUrl;
	private String description;
	
	public Project(String id, String projectId, String name, String url) {
		// The display name joins name and key, e.g. name "Sales" and id "SAL" give "Sales (SAL)";
		// the bare name is kept separately in projectName.
		super(id, name + " (" + id + ")", url);
		this.projectId = projectId;
		this.projectName = name;
	}
	
	public static Project fromJS(JSObject jsProject) {
		Project ret = null;
		if (jsProject != null) {
			// The ".key" value becomes the id, so getId returns the key, while the numeric ".id"
			// goes to projectId, which forUpdate sends.
			String id = jsProject.getString(".key");
			String projectId = jsProject.getString(".id");
			String name = jsProject.getString(".name");
			String url = jsProject.getString(".avatarUrls['16x16']");
			String description = jsProject.getString(".description");
			String projectUrl = jsProject.getString(".url");
			User lead = User.fromJS(jsProject.getJSObject(".lead"));
			
			ret = new Project(id, projectId, name, url);
			ret.setDescription(description);
			ret.setProjectUrl(projectUrl);
			ret.setLead(lead);
			
			JSObject jsIssueTypes = jsProject.getJSObject(".issuetypes");
			if (jsIssueTypes != null) {
				int issueTypesLength = jsIssueTypes.getInt(".length");
				for (int issueTypesIndex = 0; issueTypesIndex < issueTypesLength; issueTypesIndex++) {
					JSObject jsIssueType = jsIssueTypes.getJSObject(issueTypesIndex);
					IssueType issueType = IssueType.fromJS(jsIssueType);
					if (log.isLoggable(Level.FINE))
						log.fine("project[" + ret.getId() + "].issueTypes[" + issueType.getId() + "]=" + issueType);
					// A failure while reading field definitions is logged and swallowed, so the
					// issue type is still processed with whatever fields were added before the
					// error.
					try {
						JSObject jsFields = jsIssueType.getJSObject(".fields");
						Collection<String> fieldNames = jsFields.getElementNames();
						for (String fieldName : fieldNames) {
							// Fields listed in SPECIAL_HANDLED_FIELDS are skipped here, and a null
							// result from FieldClass.fromJS is also left out.
							if (FieldClasses.SPECIAL_HANDLED_FIELDS.contains(fieldName))
								continue;
							JSObject jsField = jsFields.getJSObject(fieldName);
							FieldClass pclass = FieldClass.fromJS(fieldName, jsField);
							if (pclass != null) {
								issueType.getFields().add(pclass);
							}
						}
					}
					catch (Throwable e) {
						log.log(Level.SEVERE, "Failed to deserialize field definitions of project, id=" + projectId + ", name=" + name + ", key=" + id + ", url=" + url, e);
					}
					
					if (issueType.isEpic()) {
						issueType.getFields().getIssueEpicLinkFields().forEach(pclass -> pclass.setHidden(true));
					}
					
					// Epic issue types are never added, so getIssueTypes holds only non-epic
					// types.
					if (!issueType.isEpic()) {
						ret.getIssueTypes().add(issueType);
					}
				}
			}
		}
		return ret;
	}
	

	/**
	 * Produces {"id": projectId}, e.g. {"id":"10000"}, or JSONObject.NULL when project is null, so
	 * the result can be put directly as a JSON value.
	 */
	public static Object forUpdate(Project project) {
		Object ret = null;
		if (project != null) {
			JSONObject jsObj = new JSONObject();
			String projectId = project.getProjectId();
			jsObj.put("id", projectId);
			
			ret = jsObj;
		} else {
			ret = JSONObject.NULL;
		}
		return ret;
	}


	public IssueTypes getIssueTypes() {
		return issueTypes;
	}
	
	public Components getComponents() {
		return components;
	}
	
	public void setComponents(Components v) {
		components = v;
	}
	
	public Versions getVersions() {
		return versions;
	}
	
	public void setVersions(Versions v) {
		versions = v;
	}
	
	public String getProjectId() {
		return projectId;
	}
	
	public boolean isServiceDeskProject() {
		return serviceDeskProject;
	}

	public void setServiceDeskProject(boolean serviceDeskProject) {
		this.serviceDeskProject = serviceDeskProject;
	}

	public void copy(Project fullProject) {
		if (fullProject != null) {
			// The URL (the avatar URL in fromJS) is taken from fullProject only when this one has
			// none, but lead, projectUrl and description are always overwritten, even with null.
			if (getUrl().isEmpty()) {
				setUrl(fullProject.getUrl());
			}
			lead = fullProject.lead;
			projectUrl = fullProject.projectUrl;
			description = fullProject.description;
		}
	}

	public User getLead() {
		return lead;
	}

	public void setLead(User lead) {
		this.lead = lead;
	}

	public String getProjectUrl() {
		// A null value is replaced by "" and stored, so callers always get a non-null string.
		if (projectUrl == null) {
			projectUrl = "";
		}
		return projectUrl;
	}

	public void setProjectUrl(String projectUrl) {
		this.projectUrl = projectUrl;
	}

	public String getDescription() {
		if (description == null) {
			description = "";
		}
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

}
