/*
 * Holds Jira-specific settings on top of the host profile: a switch against Gravatar images, a
 * default project, issue type and priority, and a list of service desk projects. Copying runs
 * through the inherited copyFrom first and then the Jira fields. The auto-reply field ID is
 * normalised when read, not when stored.
 */
package com.torrinex.jiraddin;

import com.torrinex.itol.db.Profile;
import com.torrinex.itol.db.Default;

import java.util.ArrayList;
import java.util.List;

public class JiraProfile extends Profile implements Cloneable {

    private static final long serialVersionUID = 2360970841697072287L;

    private boolean disallowImagesFromGravatar;
    private String defaultProject;
    private String defaultIssueType;
    private String defaultPriority;
    /**
     * Starts as an empty list, so a fresh profile never returns null here unless a caller sets
     * null.
     */
    private List<String> serviceDeskProjects = new ArrayList<>(0);

    public JiraProfile() {
    }

    /**
     * Takes over the settings of the host's profile.
     */
    public JiraProfile(Profile profile) {
        // Only the inherited copyFrom runs, so the Jira fields keep their initial values: false,
        // nulls and an empty list.
        copyFrom(profile);
    }
    
    public boolean isDisallowImagesFromGravatar() {
        return disallowImagesFromGravatar;
    }
    
    public void setDisallowImagesFromGravatar(boolean disallowImages) {
        this.disallowImagesFromGravatar = disallowImages;
    }
    
    @Override
    public Object clone() {
        JiraProfile config = new JiraProfile();
        // The copy gets its own ArrayList, so changing the clone's service desk list leaves the
        // original's list unchanged.
        config.copyFromJiraProfile(this);
        return config;
    }
    
    private void copyFromJiraProfile(JiraProfile rhs) {
        copyFrom(rhs);
        this.disallowImagesFromGravatar = rhs.disallowImagesFromGravatar;
        this.defaultProject = rhs.defaultProject;
        this.defaultIssueType = rhs.defaultIssueType;
        this.defaultPriority = rhs.defaultPriority;
        // A null source list leaves this profile's current list in place rather than setting it to
        // null.
        if (rhs.serviceDeskProjects != null) {
            this.serviceDeskProjects = new ArrayList<String>(rhs.serviceDeskProjects);
        }
    }

    public String getDefaultProject() {
        return defaultProject;
    }

    public void setDefaultProject(String defaultProject) {
        this.defaultProject = defaultProject;
    }

    public String getDefaultIssueType() {
        return defaultIssueType;
    }

    public void setDefaultIssueType(String defaultIssueType) {
        this.defaultIssueType = defaultIssueType;
    }

    public String getDefaultPriority() {
        return defaultPriority;
    }

    public void setDefaultPriority(String defaultPriority) {
        this.defaultPriority = defaultPriority;
    }
    
    @Override
    public void setAutoReplyField(String autoReplyField) {
        super.setAutoReplyField(autoReplyField);
    }
    
    @Override
    public String getAutoReplyField() {
        // A field ID of "10200" comes back as "customfield_10200", while "customfield_10200" and
        // an empty value are returned unchanged.
        String autoReplyField = Default.value(super.getAutoReplyField());
        // Make sure a non-empty field ID carries the "customfield_" prefix.
        if (!autoReplyField.isEmpty() && !autoReplyField.startsWith("customfield_")) {
            autoReplyField = "customfield_" + autoReplyField;
        }
        return autoReplyField;
    }

    public List<String> getServiceDeskProjects() {
        return serviceDeskProjects;
    }

    public void setServiceDeskProjects(List<String> serviceDeskProjects) {
        // The given list is stored as is, so later changes the caller makes to it show up in this
        // profile.
        this.serviceDeskProjects = serviceDeskProjects;
    }
    

}
