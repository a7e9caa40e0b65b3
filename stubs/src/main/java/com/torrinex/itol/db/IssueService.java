// Stand-in for the host application's class com.torrinex.itol.db.IssueService (the host is not in this repo).
package com.torrinex.itol.db;

import java.util.Collection;
import java.util.List;

/**
 * The interface an add-in implements to connect the host to an issue tracker.
 */
public interface IssueService {

	Profile getProfile();

	void setProfile(Profile profile);

	void initialize(ProgressCallback cb) throws Exception;

	PropertyClass getPropertyClass(String propertyId, Issue issue) throws Exception;

	/** IDs of the properties to show in the property grid, in order. */
	List<String> getPropertyDisplayOrder(Issue issue);

	List<IdName> getPropertyAutoCompletion(String propertyId, Issue iss, String filter, int max) throws Exception;

	/** The parent is the task pane the editors were made for. */
	IssuePropertyEditor getPropertyEditor(Object parent, Issue issue, String propertyId) throws Exception;

	void releasePropertyEditors(Object parent);

	Issue createIssue(String subject, String description, Issue parentIssue, IdName subtaskType, ProgressCallback cb) throws Exception;

	void validateIssue(Issue issue) throws Exception;

	Issue readIssue(String issueId, ProgressCallback cb) throws Exception;

	Issue updateIssue(Issue iss, List<String> modifiedProperties, List<String> warningMessages, List<Runnable> additionalActions,
			ProgressCallback cb) throws Exception;

	Collection<Issue> findIssues(String query, int maxResults, ProgressCallback cb) throws Exception;

	IdName getCurrentUser() throws Exception;

	String getShowIssueUrl(String issueId) throws Exception;

	void setDefaultIssue(Issue iss) throws Exception;

	String extractIssueIdFromMailSubject(String subject) throws Exception;

	String injectIssueIdIntoMailSubject(String subject, Issue iss) throws Exception;

	/** Returns the path of the downloaded file. */
	String downloadAttachment(String url, ProgressCallback cb) throws Exception;

	MailInfo replyToComment(Issue issue, String mailTo, String lastComment, ProgressCallback cb) throws Exception;

	List<IdName> getSubtaskTypes(Issue issue) throws Exception;

	String convertHtmlBodyToMarkup(String htmlBody) throws Exception;
}
