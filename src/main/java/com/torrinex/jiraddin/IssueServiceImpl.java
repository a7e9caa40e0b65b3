/*
 * Implements the issue service against a Jira server's REST interface: it loads shared reference
 * data once, keeps one current issue, supplies property classes and editors for that issue, writes
 * changes back and searches issues. setProfile must come first and initialize second, because
 * initialize opens the connection and starts the project, priority, current-user, user and
 * link-type futures that most other methods block on. The current issue is held in four futures
 * (raw JSON, issue, transitions, notes visibility), which createIssue and readIssue replace
 * together; getPropertyClass and the editors read from them. updateIssue sends every request one
 * save needs, turns soft failures into warning messages and then reloads the issue from the
 * server.
 */
package com.torrinex.jiraddin;

import com.torrinex.itol.Globals;
import com.torrinex.itol.IssueTaskPane;
import com.torrinex.itol.db.Attachment;
import com.torrinex.itol.db.Default;
import com.torrinex.itol.db.History;
import com.torrinex.itol.db.IdName;
import com.torrinex.itol.db.Issue;
import com.torrinex.itol.db.IssuePropertyEditor;
import com.torrinex.itol.db.IssueService;
import com.torrinex.itol.db.MailInfo;
import com.torrinex.itol.db.Profile;
import com.torrinex.itol.db.ProgressCallback;
import com.torrinex.itol.db.ProgressCallbackImpl;
import com.torrinex.itol.db.PropertyClass;
import com.torrinex.itol.db.Suggest;
import com.torrinex.jiraddin.connect.ContentStream;
import com.torrinex.jiraddin.connect.ContentStreamWrapper;
import com.torrinex.jiraddin.connect.JSObject;
import com.torrinex.jiraddin.connect.JiraConnection;
import com.torrinex.jiraddin.data.Component;
import com.torrinex.jiraddin.data.Components;
import com.torrinex.jiraddin.data.FieldClass;
import com.torrinex.jiraddin.data.FieldClasses;
import com.torrinex.jiraddin.data.FieldSchema;
import com.torrinex.jiraddin.data.FieldValue;
import com.torrinex.jiraddin.data.IssueType;
import com.torrinex.jiraddin.data.Link;
import com.torrinex.jiraddin.data.LinkType;
import com.torrinex.jiraddin.data.LinkTypes;
import com.torrinex.jiraddin.data.Priorities;
import com.torrinex.jiraddin.data.Priority;
import com.torrinex.jiraddin.data.Project;
import com.torrinex.jiraddin.data.Projects;
import com.torrinex.jiraddin.data.PropertyTransformation;
import com.torrinex.jiraddin.data.ServerInfo;
import com.torrinex.jiraddin.data.Status;
import com.torrinex.jiraddin.data.SuggestEpics;
import com.torrinex.jiraddin.data.SuggestGroups;
import com.torrinex.jiraddin.data.SuggestIssueField;
import com.torrinex.jiraddin.data.SuggestIssueLink;
import com.torrinex.jiraddin.data.SuggestParentIssue;
import com.torrinex.jiraddin.data.SuggestUsers;
import com.torrinex.jiraddin.data.TimeTracking;
import com.torrinex.jiraddin.data.Transition;
import com.torrinex.jiraddin.data.User;
import com.torrinex.jiraddin.data.Users;
import com.torrinex.jiraddin.data.Version;
import com.torrinex.jiraddin.data.Versions;
import com.torrinex.jiraddin.data.Worklog;
import com.torrinex.jiraddin.markup.MarkupHelper;
import com.torrinex.jiraddin.propedit.CascadingListEditor;
import com.torrinex.jiraddin.propedit.EpicEditor;
import com.torrinex.jiraddin.propedit.GroupListEditor;
import com.torrinex.jiraddin.propedit.IssueComponentEditor;
import com.torrinex.jiraddin.propedit.IssueCustomFieldEditor;
import com.torrinex.jiraddin.propedit.IssueEditorTextAreaJira;
import com.torrinex.jiraddin.propedit.IssueHistoryEditor;
import com.torrinex.jiraddin.propedit.IssueLabelEditor;
import com.torrinex.jiraddin.propedit.IssueLinkEditor;
import com.torrinex.jiraddin.propedit.IssueProjectEditor;
import com.torrinex.jiraddin.propedit.IssueTextAreaEditorCustomProperty;
import com.torrinex.jiraddin.propedit.IssueVersionEditor;
import com.torrinex.jiraddin.propedit.ParentEditor;
import com.torrinex.jiraddin.propedit.TimeTrackingEditor;
import com.torrinex.jiraddin.propedit.URLEditor;
import com.torrinex.jiraddin.propedit.UserListEditor;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves one profile and one connection; the issue operations below assume setProfile
 * and then initialize have already run.
 */
public class IssueServiceImpl implements IssueService {
    
	private static Logger log = Logger.getLogger("IssueServiceImpl");
	/**
	 * Always a JiraProfile once setProfile has run; it supplies the service desk project list, the
	 * defaults used for new issues, and receives the defaults saved by setDefaultIssue.
	 */
	private JiraProfile profile;
	/**
	 * Created in initialize from the profile; every REST call, image load, upload, download and
	 * markup render goes through it.
	 */
	private JiraConnection conn;

	/**
	 * Read synchronously in initialize; its deployment type selects how the current user is
	 * fetched and how getUserAsMention writes a mention.
	 */
	private ServerInfo serverInfo;
    /**
     * Completes with the projects that appear in createmeta, each merged with data from the full
     * project list and keyed by project key, which issues use as their project id.
     */
    private CompletableFuture<Projects> fprojects;
    private CompletableFuture<Priorities> fpriorities;
    private CompletableFuture<Users> fusers;
    private CompletableFuture<User> fcurrentUser;
    private CompletableFuture<LinkTypes> flinkTypes;
    /**
     * Raw JSON of the current issue: the GET issue/<key> reply for an existing issue, or the
     * summary and description JSON that createIssue completes for a new one.
     */
    private CompletableFuture<JSObject> currentIssueJS;
    /**
     * Current issue built from currentIssueJS; fissueStatusses and fnotesVisibility chain on it,
     * so it has to be reassigned before them.
     */
    private CompletableFuture<Issue> fissue;
    /**
     * Transitions offered from the current issue's workflow state, used as its status select list;
     * empty for a new issue.
     */
    private CompletableFuture<PropertyClass> fissueStatusses;
    /**
     * Choices of who may see a new comment on the current issue; what they are depends on whether
     * its project is a service desk project.
     */
    private CompletableFuture<PropertyClass> fnotesVisibility;
    /**
     * Editor cache per task pane and property id, filled by getPropertyEditor and emptied per pane
     * by releasePropertyEditors.
     */
    private final PropertyEditors editorsOfTaskPanes = new PropertyEditors();
    /**
     * 10 s: readIssue refetches an unchanged issue key only when the last read of it is older than
     * this.
     */
    private static final long RE_READ_ISSUE_AFTER_MILLIS = 10*1000;
    /**
     * Starts at the epoch, so the first age check in readIssue counts any earlier result as stale.
     */
    private Date issueReadTime = new Date(0);
	
    public IssueServiceImpl(File instDir, List<String> params) {
	}

	@Override
	public Profile getProfile() {
		return profile;
	}

	@Override
	public void setProfile(Profile _profile) {
	    // Any other Profile is wrapped so the Jira-specific getters are available; the field is
	    // replaced, not merged with an earlier profile.
	    JiraProfile profile = _profile instanceof JiraProfile ? ((JiraProfile)_profile) : new JiraProfile(_profile);
		this.profile = profile;
	}

	/**
	 * Loads some data that is always needed.
	 * @throws Exception
	 */
	@Override
	public void initialize(final ProgressCallback cb) throws Exception {
		long t1 = System.currentTimeMillis();
        cb.setTotal(1.0);
		// The connection must exist before any request below; a second initialize call replaces it
		// and every reference future.
		conn = new JiraConnection(profile);
		
        // Get JIRA server version information.
		serverInfo = initServerInfo(cb.createChild(0.1));
		SuggestUsers.initAutoCompletionUrl(serverInfo);

		// Get a list of the available projects
        fprojects = initProjects(cb.createChild(0.2));
        // The child weights add up to 1.0 (0.1 for server info, four times 0.2, then 0.1); these
        // requests start without waiting for one another.
        fpriorities = initPriorities(cb.createChild(0.2));
		fcurrentUser = initCurrentUser(cb.createChild(0.2));
        // initUsers chains on fcurrentUser, which is why it is started after it; fusers is left
        // out of the wait below, and initIssue and findIssueByJql wait for it on their own.
        fusers = initUsers(cb.createChild(0.2));
        flinkTypes = initLinkTypes(cb.createChild(0.1));
        
        // Assert successful completion of futures.
        CompletableFuture.allOf(fprojects, fpriorities, fcurrentUser, flinkTypes).get();

        // By here every listed future has completed; a failure in any of them was rethrown by the
        // wait above as ExecutionException and ended initialize before this point.
        if (log.isLoggable(Level.INFO)) {
            for (Project project : fprojects.get().values()) {
                log.info("projects[i]=" + project);
            }
        }
		cb.setFinished();
		
		long t2 = System.currentTimeMillis();
		log.info("[" + (t2-t1) + "] initialize()");
	}

    private CompletableFuture<User> initCurrentUser(ProgressCallback cb) {
        // An unknown deployment type yields a failed future rather than an exception, so the error
        // appears when initialize waits on fcurrentUser.
        CompletableFuture<User> ret = null;
		switch (serverInfo.getDeploymentType()) {
		case SERVER:
		    ret = initCurrentUserServer(cb);
		    break;
		case CLOUD:
		    ret = initCurrentUserCloud(cb);
		    break;
		default:
		    ret = new CompletableFuture<>();
		    ret.completeExceptionally(new IllegalStateException("Unrecognized serverInfo.deploymentType=" + serverInfo.getDeploymentType()));
		}
		return ret;
    }    

    private CompletableFuture<User> initCurrentUserCloud(ProgressCallback cb) {
        // Cloud exposes the calling account at one resource; the user's avatar is loaded before
        // the future completes.
        return conn.get("/rest/api/3/myself", cb)
        .thenCompose(jsUser -> {
            User user = User.fromJS(jsUser);    
            return conn.readImagesAndReturn(Arrays.asList(user), user, cb.createChild(0.4));
        });
    }
    
    private CompletableFuture<User> initCurrentUserServer(ProgressCallback cb) {
        // Server needs two requests: the session resource names the user through its self link,
        // which is then fetched as a URL. The child weights 0.3, 0.3 and 0.4 add up to 1.0.
        return 
        conn.get("/rest/auth/latest/session", cb.createChild(0.3))
        .thenCompose(jsSession -> {
            String self = jsSession.getString(".self");
            return conn.get(self, cb.createChild(0.3));
        })
        .thenCompose(jsUser -> {
            User user = User.fromJS(jsUser);    
            return conn.readImagesAndReturn(Arrays.asList(user), user, cb.createChild(0.4));
        });
    }

	private ServerInfo initServerInfo(final ProgressCallback cb) throws InterruptedException, ExecutionException {
	    // Synchronous: blocks the caller and rethrows a failed request as ExecutionException.
	    return conn.get("serverInfo", cb)
	    .thenCompose(jsServerInfo -> {
	        ServerInfo serverInfo = ServerInfo.fromJS(jsServerInfo);
	        // Wraps the parsed value in an already completed future only so it fits thenCompose.
	        CompletableFuture<ServerInfo> ret = new CompletableFuture<>();
	        ret.complete(serverInfo);
	        return ret;
	    }).get();
    }

    private CompletableFuture<Users> initUsers(ProgressCallback cb) {
        return fcurrentUser
        .thenCompose(user -> {
            // Users starts with just the current user; initExistingIssue later adds users found in
            // issues to this same instance.
            Users users = new Users();
    	    users.addIfNotPresent(user);
    	    List<IdNameUrl> idns = Arrays.asList(user);
    	    return conn.readImagesAndReturn(idns, users, cb);
        });
    }
    
	/**
	 * Builds projects from three sources: the full project list for description, lead and URL,
	 * createmeta for issue types and their fields, and a service desk probe per project. The
	 * result holds only projects present in createmeta, each enriched with the full-list data; a
	 * project that is in the full list but not in createmeta is not in the result.
	 */
	private CompletableFuture<Projects> initProjects(final ProgressCallback cb) {
	    if (log.isLoggable(Level.FINE)) {
	        log.fine("initProjects(");
	    }
		// Get available projects with /rest/api/2/project?expand=description,lead,url
		CompletableFuture<Projects> ffullProjects = conn.get("project?expand=description,lead,url", cb.createChild(0.3))
		.thenCompose(jsFullProjects -> {
            // Timing covers parsing the full list, not the request.
            long t1 = System.currentTimeMillis();
            if (log.isLoggable(Level.FINE)) {
                log.fine("getFullProjects(");
            }
            if (log.isLoggable(Level.FINE)) {
                log.fine(jsFullProjects.toString(2));
            }
            Projects projects = new Projects();
            int n = jsFullProjects.getInt(".length");
		    if (log.isLoggable(Level.INFO)) {
		        log.info("/rest/api/2/project? returns #projects=" + n);
		    }
            for (int i = 0; i < n; i++) {
                JSObject jsProject = jsFullProjects.getJSObject(i);
                Project project = Project.fromJS(jsProject);
                // Drops the array's reference to each element once it is parsed, so the whole JSON
                // reply is not held while the projects collection fills.
                jsFullProjects.set(i, JSONObject.NULL);
                projects.add(project);
            }
            CompletableFuture<Projects> ret = new CompletableFuture<>();
            ret.complete(projects);
            long t2 = System.currentTimeMillis();
            if (log.isLoggable(Level.INFO)) {
                log.info("Processed project?description in " + (t2-t1) + "ms");
            }
            if (log.isLoggable(Level.FINE)) {
                log.fine(")getFullProjects");
            }
            return ret;
		});
		
		// Get the createMeta and initialize projects.
		// For each project, check whether it is a service desk project.
        CompletableFuture<JSObject> fcreateMeta = 
		conn.get("issue/createmeta?expand=projects.issuetypes.fields", cb.createChild(0.3));

		// Each createmeta project runs its own chain: parse, load images, then probe for service
		// desk.
		CompletableFuture<Projects> fcreateMetaProjects = fcreateMeta.thenCompose(createMeta -> {
            long t1 = System.currentTimeMillis();
            if (log.isLoggable(Level.FINE)) {
                log.fine("getCreateMeta(");
            }
            if (log.isLoggable(Level.FINE)) {
                log.fine(createMeta.toString(2));
            }
			Projects projects = new Projects();
			JSObject jsProjects = createMeta.getJSObject("projects");
			int n = jsProjects.getInt(".length");
            if (log.isLoggable(Level.INFO)) {
                log.info("/rest/api/2/createmeta? returns #projects=" + n);
            }
            List<CompletableFuture<Project>> fallProjects = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                final int projectIndex = i;
                // Each project is parsed on the common fork-join pool, so Projects is filled from
                // several threads; the synchronized block keeps those adds apart.
                CompletableFuture<Project> fproject = CompletableFuture.supplyAsync(() -> {
                    JSObject jsProject = jsProjects.getJSObject(projectIndex);
                    Project project = Project.fromJS(jsProject);
                    jsProjects.set(projectIndex, JSONObject.NULL);
                    synchronized(projects) {
                        projects.add(project);
                    }
                    if (log.isLoggable(Level.INFO)) {
                        log.info("project[" + project.getId() + "]=" + project);
                    }
                    return project;
                });
                fproject = fproject.thenCompose(project -> {
                    ArrayList<IdNameUrl> imagesToRead = new ArrayList<>();
                    imagesToRead.add(project);
                    // The project lead and every issue type are queued with the project itself, so
                    // their icons are loaded before the service desk probe.
                    imagesToRead.add(project.getLead());
                    imagesToRead.addAll(project.getIssueTypes().values());
                    return conn.readImagesAndReturn(imagesToRead, project, cb.createChild(0.2));
                });
                
                fproject = fproject.thenCompose(project -> {
                    // Sent without a progress callback. A successful reply marks the project as a
                    // service desk project; on any failure the profile's service desk list
                    // decides, matched against the project key or the numeric project id.
                    return conn.get("/rest/servicedeskapi/servicedesk/projectKey:" + project.getId(), null)
                    .handle((jsobj,ex) -> {
                        // handle receives either the reply or the exception, so a failed probe
                        // never fails the project chain.
                        boolean isServiceDeskProject = ex == null;
                        if (!isServiceDeskProject) {
                            isServiceDeskProject = 
                                    profile.getServiceDeskProjects().contains(project.getId()) || 
                                    profile.getServiceDeskProjects().contains(project.getProjectId());  
                        }
                        project.setServiceDeskProject(isServiceDeskProject);
                        if (log.isLoggable(Level.INFO)) {
                            log.info("project[" + project.getId() + "].serviceDeskProject=" + project.isServiceDeskProject());
                        }
                        return project;
                    });
                });
                fallProjects.add(fproject);
            }

            // Completes with the shared projects object only after every per-project chain is
            // done; one failed chain, for example a parse error, fails the whole result.
            CompletableFuture<Projects> ret = 
                    CompletableFuture.allOf(fallProjects.toArray(new CompletableFuture<?>[fallProjects.size()]))
            .thenCompose(unused -> {
                CompletableFuture<Projects> fprojects = new CompletableFuture<>();
                fprojects.complete(projects);
                return fprojects;
            });

    		// Taken right after the chains are scheduled, so the logged time covers the createmeta
    		// setup, not the asynchronous per-project work.
    		long t2 = System.currentTimeMillis();
            if (log.isLoggable(Level.INFO)) {
                log.info("Processed createMeta in " + (t2-t1) + "ms");
            }
            if (log.isLoggable(Level.FINE)) {
                log.fine(")getCreateMeta=" + ret);
            }
            return ret;
		});
		
		// Merge project information from full project list and createmeta.
		CompletableFuture<Projects> fprojects = 
		        CompletableFuture.allOf(ffullProjects, fcreateMetaProjects)
		.thenCompose(unused -> {
            // Runs when both sources are complete, so the get calls below return at once.
            if (log.isLoggable(Level.FINE)) {
                log.fine("mergeProjectInformation(");
            }
		    ArrayList<IdNameUrl> imagesToRead = new ArrayList<>();
		    CompletableFuture<Projects> ret = null;
		    try {
    		    Projects fullProjects = ffullProjects.get();
    		    Projects createMetaProjects = fcreateMetaProjects.get();
        		for (Project createMetaProject : createMetaProjects.values()) {
        		    String projectId = createMetaProject.getId();
        		    Project fullProject = fullProjects.get(projectId);
        		    // Copies the full-list details into the createmeta project; the createmeta
        		    // object is the one kept and returned.
        		    createMetaProject.copy(fullProject);
                    imagesToRead.add(createMetaProject);
                    imagesToRead.add(createMetaProject.getLead());
                    imagesToRead.addAll(createMetaProject.getIssueTypes().values());
        		}
                // Images are read once more for the merged projects before the result completes.
                ret = conn.readImagesAndReturn(imagesToRead, createMetaProjects, cb.createChild(0.2));
    		}
		    catch (Exception e) {
		        // Any failure of the two inputs or of the merge becomes a failed future instead of
		        // escaping the lambda.
		        ret = new CompletableFuture<>();
		        ret.completeExceptionally(e);
		    }
            if (log.isLoggable(Level.FINE)) {
                log.fine(")mergeProjectInformation=" + ret);
            }
    		return ret;
		});

		if (log.isLoggable(Level.FINE)) {
		    log.fine(")initProjects=" + fprojects);
		}
		return fprojects;
	}

    private CompletableFuture<PropertyClass> initNotesVisibility(final ProgressCallback cb) throws Exception {
        // Must be called after fissue is assigned; the project of the issue decides which list is
        // built.
        return fissue.thenCompose(issue -> {
            CompletableFuture<PropertyClass> ret = null;
            Project project = (Project)issue.getProject();
            if (project.isServiceDeskProject()) {
                ret = initNotesVisibilityServiceDesk(issue, cb);
            }
            else {
                ret = initNotesVisibilityJiraProject(issue, cb);
            }
            return ret;
        });
    }
    
    /**
     * Service desk comments are either internal or visible to all; updateIssue switches to the
     * service desk path only when the selected id is internal. No request is needed, so the future
     * is completed at once.
     */
    private CompletableFuture<PropertyClass> initNotesVisibilityServiceDesk(Issue issue, ProgressCallback cb) {
        CompletableFuture<PropertyClass> ret = null;
        PropertyClass notesVisibility = new PropertyClass(6, "IssueProperty.NotesVisibility", "Notes Visibility", null, new ArrayList<>());
        ResourceBundle resb = Globals.getResourceBundle();
        notesVisibility.getSelectList().add(new IdName("internal", resb.getString("htmlEditor.internal")));
        notesVisibility.getSelectList().add(new IdName("all", resb.getString("htmlEditor.external")));
        ret = new CompletableFuture<>();
        ret.complete(notesVisibility);
        cb.setFinished();
        return ret;
    }

    /**
     * Always offers all users; for an existing issue it adds every role of the issue's project,
     * with the role name as both id and label, and updateIssueJira later sends that id as the role
     * visibility value.
     */
    private CompletableFuture<PropertyClass> initNotesVisibilityJiraProject(Issue issue, ProgressCallback cb) {
        CompletableFuture<PropertyClass> ret = null;
        PropertyClass notesVisibility = new PropertyClass(6, "IssueProperty.NotesVisibility", "Notes Visibility", null, new ArrayList<>());
        ResourceBundle resb = Globals.getResourceBundle();
        notesVisibility.getSelectList().add(new IdName("all", resb.getString("htmlEditor.allUsers")));
        // An empty id marks a new issue; its list stays at the single all-users entry and no
        // request is made.
        if (issue.getId().isEmpty()) {
            ret = new CompletableFuture<>();
            ret.complete(notesVisibility);
            cb.setFinished();
        }
        else {
            String projectId = issue.getProject().getId();
            // The project reply holds a roles object mapping each role name to a URL.
            ret = conn.get("project/" + projectId, cb).thenCompose((jsret) -> {
                JSObject jsRoles = jsret.getJSObject("roles");
                for (String role : jsRoles.getElementNames()) {
                    String name = role;
                    String id = jsRoles.getString(role);
                    // The role value is a URL; its last path segment is cut out only for the log
                    // line, while the entry itself uses the name.
                    int p = id.lastIndexOf('/');
                    if (p >= 0) {
                        id = id.substring(p+1);
                    }
                    IdName idn = new IdName(name, name);
                    if (log.isLoggable(Level.INFO)) {
                        log.info("roles[" + id + "]=" + idn);
                    }
                    notesVisibility.getSelectList().add(idn);
                }
                CompletableFuture<PropertyClass> retPropertyClass = new CompletableFuture<>();
                retPropertyClass.complete(notesVisibility);
                return retPropertyClass;
            });
        }
        return ret;
    }
    
	private CompletableFuture<Priorities> initPriorities(ProgressCallback cb) {
		return conn.get("priority", cb.createChild(0.7))
		.thenCompose(jsPriorities -> {
			Priorities priorities = new Priorities();
			int n =  jsPriorities.getInt(".length");
			for (int i = 0; i < n; i++) {
				Priority priority = Priority.fromJS(jsPriorities.getJSObject(i));
				if (log.isLoggable(Level.INFO)) {
				    log.info("priority[" + priority.getId() + "]=" + priority);
				}
				priorities.add(priority);
			}
		    // Priority icons are loaded before the future completes.
		    return conn.readImagesAndReturn(priorities.values(), priorities, cb.createChild(0.7));
		});
	}
	
	private CompletableFuture<LinkTypes> initLinkTypes(final ProgressCallback cb) {
	    return conn.get("issueLinkType", cb)
        .thenCompose(js -> {
            // A reply without issueLinkTypes gives an empty LinkTypes rather than a failure.
            JSObject jsLinkTypes = js.getJSObject(".issueLinkTypes");
            LinkTypes linkTypes = new LinkTypes();
            if (jsLinkTypes != null) {
                int n = jsLinkTypes.getInt(".length");
                for (int i = 0; i < n; i++) {
                    // One JSON link type becomes a map with one LinkType per semantic, and all of
                    // them are added, so each direction is a separate entry.
                    Map<LinkType.Semantic, LinkType> linkType2 = LinkType.fromJS(jsLinkTypes.getJSObject(i));
                    if (log.isLoggable(Level.INFO)) {
                        log.info("linkType2=" + linkType2);
                    }                   
                    linkTypes.addAll(linkType2.values());
                }
            }
            CompletableFuture<LinkTypes> ret = new CompletableFuture<>();
            ret.complete(linkTypes);
            return ret;
        });
	}

	private CompletableFuture<PropertyClass> initStatusses(final ProgressCallback cb) throws Exception {
	    // Must be called after fissue is assigned. For an existing issue the select list holds the
	    // transitions available from its current state, so choosing a status means choosing a
	    // transition; updateIssueState casts the chosen status to Transition for that reason.
	    return fissue.thenCompose(iss -> {
            CompletableFuture<PropertyClass> ret = null;
	        PropertyClass statusses = new PropertyClass(1, "IssueProperty.State", "Status", null, new ArrayList<>());
	        // A new issue has no workflow state yet, so the list stays empty and no request is
	        // made.
	        if (iss.getId().isEmpty()) {
                ret = new CompletableFuture<>();
                ret.complete(statusses);
                cb.setFinished();
            }
	        else {
    	        // expand=transitions.fields asks for the fields of each transition as well; the
    	        // transitions and their icons are loaded before the class completes.
    	        ret = 
                conn.get("issue/" + iss.getId() + "/transitions?expand=transitions.fields", cb.createChild(0.7))
    	        .thenCompose(jsret -> {
    	            ArrayList<IdNameUrl> statussesWithUrl = new ArrayList<>();
    	            JSObject jsTransitions = jsret.getJSObject("transitions");
    	            int length = jsTransitions.getInt("length"); 
    	            for (int i = 0; i < length; i++) {
    	                JSObject jsTransition = jsTransitions.getJSObject(i);
    	                Transition transition = Transition.fromJS(jsTransition);
                        if (log.isLoggable(Level.INFO)) {
                            log.info("transitions[" + transition.getId() + "]=" + transition);
                        }
                        statusses.getSelectList().add(transition);
                        statussesWithUrl.add(transition);
    	            }
                    return conn.readImagesAndReturn(statussesWithUrl, statusses, cb.createChild(0.3));
    	        });
	        }
	        return ret;
	    });
	}
	
	/**
	 * Gets the property class of a certain property of an issue.
	 * @param propertyId the property Id
	 * @param issue the issue
	 * @return the property class.
	 * @throws Exception
	 */
	@Override
	public PropertyClass getPropertyClass(String propertyId, Issue issue) throws Exception {
		PropertyClass ret = null;
		// Fixed ITOL properties get newly built or cached classes; every other id is looked up as
		// a Jira field of the issue's project and issue type.
		switch (propertyId) {
		case "IssueProperty.Subject":
		    ret = new PropertyClass(1, "subject", "Subject");
		    break;
		case "IssueProperty.Description":
		    ret = new PropertyClass(1, "description", "Description");
		    break;
		case "IssueProperty.Notes":
		    ret = new PropertyClass(1, "notes", "Notes");
		    break;
		case "IssueProperty.History":
		    ret = new PropertyClass(10, "history", "History");
		    break;
		case "IssueProperty.Project":
		    ret = fprojects.get().toPropertyClass();
		    // Read-only once the issue exists, matching updateIssueJira, which refuses to change
		    // the project or type of an existing issue.
		    ret.setReadOnly(!issue.isNew());
		    break;
		case "IssueProperty.NotesVisibility":
		    // Blocks on the list of the current issue, the one last set up by createIssue or
		    // readIssue, which need not be the issue passed in.
		    ret = fnotesVisibility.get();
		    break;
		case "IssueProperty.Priority":
		   ret = fpriorities.get().toPropertyClass();
		   break;
		case "IssueProperty.State":
		   ret = fissueStatusses.get();
		   break;
		case "IssueProperty.Type":
		{
            // Null when the issue's project is not among the loaded projects, and the class then
            // stays null.
            Project project = fprojects.get().get(issue.getProject().getId());
            if (project != null) {
                ret = project.getIssueTypes().toPropertyClass();
                ret.setReadOnly(!issue.isNew());
            }
		}
		    break;
        case "worklog":
            ret = Worklog.toPropertyClass();
            break;
		default:
		    // Returns null when the project, the issue type or the field is unknown.
		    Project project = fprojects.get().get(issue.getProject().getId());
		    if (project != null) {
    			IssueType issueType = project.getIssueTypes().get(issue.getType().getId());
    			if (issueType != null) {
        			FieldClasses fields = issueType.getFields();
        			FieldClass field = fields.get(propertyId);
        			if (field != null) {
        			    // Assign suggest callback
        			    if (field.getSelectList() != null) {
        			        if (!field.getSelectList().isEmpty()) {
        			            ret = field;
        			        }
        			    }
        			    else if (!field.getAutoCompleteUrl().isEmpty()) {
        			        // A field with an autocomplete URL gets a Suggest chosen first by
        			        // field id, then by schema type (the item type for arrays), then by
        			        // custom type, with SuggestIssueField as the last choice.
        			        Suggest<IdName> suggest = null;
        			        switch (propertyId) {
                            case "parent":
                                suggest = new SuggestParentIssue(this, field, issue);
                                break;
                            case "issuelinks":
                                suggest = new SuggestIssueLink(this, field, issue);
                                break;
                            default:
                            {
                                // Example: an array of users has items user and a single user
                                // field has type user; both get SuggestUsers.
                                String type = field.isArray() ? field.getSchema().getItems() : field.getSchema().getType();
                                switch (type) {
                                case "user":
                                    suggest = new SuggestUsers(this, field, issue, fcurrentUser.get());
                                    break;
                                case "group":
                                    suggest = new SuggestGroups(this, field, issue);
                                    break;
                                default:
                                {
                                    String custom = field.getSchema().getCustom();
                                    switch (custom) {
                                    case "com.pyxis.greenhopper.jira:gh-epic-link":
                                        suggest = new SuggestEpics(this, field, issue);
                                        break;
                                    default:
                                        suggest = new SuggestIssueField(this, field, issue);
                                        break;
                                    }
                                }
                                    break;
                                }
                                break;
                            }
        			        }
        			        // The Suggest is stored on the FieldClass held by the project's issue
        			        // type, so each call rebinds it to the issue given here.
        			        field.setAutoCompletionSuggest(suggest);
        			        ret = field;
        			    }
        			    else {
            			    ret = field;
        			    }
        			}
    			}
		    }
		    break;
		}
		return ret;
	}
	
	/**
	 * Gets the IDs of the properties to display in the property grid.
	 * @param issue
	 * @return
	 */
	public List<String> getPropertyDisplayOrder(Issue issue) {
	    // Stays empty when the project or type is unknown, so no Jira fields are listed for that
	    // issue.
	    List<String> ret = new ArrayList<>(0);
	    boolean debug = false;
	    if (debug) {
	        ret.add("labels");
	        ret.add("issuelinks");
	    }
	    else {
    	    try {
    	        Project project = fprojects.get().get(issue.getProject().getId());
    	        if (project != null) {
    	            IssueType issueType = project.getIssueTypes().get(issue.getType().getId());
    	            if (issueType != null) {
    	                ret = issueType.getPropertyDisplayOrder();
    	            }
    	        }
    	    }
            catch (Exception e) {
                // Checked exceptions, such as those from waiting on the projects, leave as
                // IllegalStateException because this method declares none.
                throwAsUnchecked(e);
            }
	    }
        return ret;
    }

    /**
     * Rethrows an IllegalStateException unchanged and wraps anything else, so callers get one
     * unchecked type without double wrapping.
     */
    private void throwAsUnchecked(Exception e) {
        if (e instanceof IllegalStateException) {
            throw (IllegalStateException)e;
        }
        else {
            throw new IllegalStateException(e);
        }
    }

    /**
	 * Gets a list of components of the project of a certain issue.
	 * @param issue
	 * @return
	 * @throws Exception
	 */
	public Components getProjectComponents(Issue issue, ProgressCallback cb) throws Exception {
	    // Components are loaded lazily per project: INVALID marks them as not loaded, the first
	    // call fetches and stores them on the shared Project, and later calls return the stored
	    // list. Returns null for an unknown project.
	    long t1 = System.currentTimeMillis();
	    Components ret = null;
        Project project = fprojects.get().get(issue.getProject().getId());
        if (project != null) {
            if (project.getComponents() == Components.INVALID) {
                CompletableFuture<Components> fComponents = 
                conn.get("project/" + project.getId() + "/components", cb.createChild(0.5))
                .thenCompose(jsComponents -> {
                    Components components = new Components();
                    int length = jsComponents.getInt(".length");
                    for (int i = 0; i < length; i++) {
                        Component component = Component.fromJS(jsComponents.getJSObject(i));
                        components.add(component);
                    }
                    CompletableFuture<Components> fret = new CompletableFuture<>();
                    fret.complete(components);
                    project.setComponents(components);
                    return fret;
                });
                // Blocks so the list is stored before it is read below; a failed request throws
                // here and leaves the project marked INVALID, so the next call tries again.
                fComponents.get();
            }   
            ret = project.getComponents();
        }
        cb.setFinished();
        long t2 = System.currentTimeMillis();
        log.info("[" + (t2-t1) + "] getProjectComponents(issue=" + project + ")=" + ret);
        return ret;
	}

	/**
	 * Gets the versions of the project of a certain issue.
	 */
	public Versions getProjectVersions(Issue issue, ProgressCallback cb) throws Exception {
        // Same lazy loading as components, with Versions.INVALID as the not-loaded marker stored
        // on the shared Project.
        long t1 = System.currentTimeMillis();
        Versions ret = null;
        Project project = fprojects.get().get(issue.getProject().getId());
        if (project != null) {
            if (project.getVersions() == Versions.INVALID) {
                CompletableFuture<Versions> fVersions = 
                conn.get("project/" + project.getId() + "/versions", cb.createChild(0.5))
                .thenCompose(jsVersions -> {
                    Versions versions = new Versions();
                    int length = jsVersions.getInt(".length");
                    for (int i = 0; i < length; i++) {
                        Version version = Version.fromJS(jsVersions.getJSObject(i));
                        versions.add(version);
                    }
                    CompletableFuture<Versions> fret = new CompletableFuture<>();
                    fret.complete(versions);
                    project.setVersions(versions);
                    return fret;
                });
                fVersions.get();
            }   
            ret = project.getVersions();
        }
        cb.setFinished();
        long t2 = System.currentTimeMillis();
        log.info("[" + (t2-t1) + "] getProjectVersions(project=" + project + ")=" + ret);
        return ret;
	}

	/**
	 * Gets all known link types.
	 * @return link types
	 */
    public LinkTypes getLinkTypes() throws Exception {
        long t1 = System.currentTimeMillis();
        // Blocks until the link types requested in initialize are available.
        LinkTypes ret = flinkTypes.get();
        long t2 = System.currentTimeMillis();
        log.info("[" + (t2-t1) + "] getLinkType()=" + ret);
        return ret;
    }
    
    @Override
    public List<IdName> getPropertyAutoCompletion(String propertyId, Issue iss, String filter, int max) throws Exception {
        return null;
    }

    @Override
    public void releasePropertyEditors(Object parent) {
        // Passes only the parent's hash code as the key, so every editor cached for that pane is
        // released at once.
        editorsOfTaskPanes.releasePropertyEditors(parent.hashCode());
    }

    @Override
    public IssuePropertyEditor getPropertyEditor(Object parent, Issue issue, String propertyId) throws Exception {
        
        // Editors are reused per pane and property; the three lookups below run only on a cache
        // miss. Every branch casts the parent to IssueTaskPane except the cascading list and URL
        // editors.
        IssuePropertyEditor editor = editorsOfTaskPanes.getPropertyEditor(parent, propertyId);
        if (editor == null) {
            // First lookup: property ids that have a dedicated editor.
            switch (propertyId) {
            
            case "IssueProperty.Description":
            case "IssueProperty.Notes":
                editor = new IssueEditorTextAreaJira((IssueTaskPane)parent, propertyId, this, conn);
                break;

            case "IssueProperty.History":
                editor = new IssueHistoryEditor((IssueTaskPane)parent, propertyId, this, conn);
                break;

            case "environment":
                editor = new IssueTextAreaEditorCustomProperty((IssueTaskPane)parent, propertyId, this, conn);
                break;

            case "components":
                editor = new IssueComponentEditor((IssueTaskPane)parent, propertyId, this, conn);
                break;
                
            case "versions":
            case "fixVersions":
                editor = new IssueVersionEditor((IssueTaskPane)parent, propertyId, this, conn);
                break;
                
            case "issuelinks":
                editor = new IssueLinkEditor((IssueTaskPane)parent, propertyId, this, conn);
                break;
                
            case "labels":
                editor = new IssueLabelEditor((IssueTaskPane)parent, propertyId, this, conn);
                break;

            case "parent":
                editor = new ParentEditor((IssueTaskPane)parent, propertyId, this, conn);
                break;
            
            case "timetracking":
                editor = new TimeTrackingEditor((IssueTaskPane)parent, propertyId, this, conn);
                break;
            }
        }
        
        if (editor == null) {
            // Second lookup: the Jira custom field type of the field, for ids not handled above.
            FieldClass pclass = (FieldClass)getPropertyClass(propertyId, issue);
            if (pclass != null) {
                FieldSchema schema = pclass.getSchema();
                switch (schema.getCustom()) {
                case "com.atlassian.jira.plugin.system.customfieldtypes:labels":
                    editor = new IssueLabelEditor((IssueTaskPane)parent, propertyId, this, conn);
                    break;
                
                case "com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect":
                    editor = new CascadingListEditor(this, propertyId);
                    break;
                    
                case "com.atlassian.jira.plugin.system.customfieldtypes:textarea":
                    editor = new IssueTextAreaEditorCustomProperty((IssueTaskPane)parent, propertyId, this, conn);
                    break;

                case "com.atlassian.jira.plugin.system.customfieldtypes:url":
                    editor = new URLEditor(this, propertyId);
                    break;
                
                case "com.pyxis.greenhopper.jira:gh-epic-link":
                    editor = new EpicEditor((IssueTaskPane)parent, propertyId, this, conn);
                    break;
                    
                case "com.atlassian.jira.plugin.system.customfieldtypes:multiselect":
                    editor = new IssueCustomFieldEditor((IssueTaskPane)parent, propertyId, this, conn);
                    break;
                }
            }
        }
        
        if (editor == null) {
            // Third lookup: the schema type, or for arrays the item type. User and group fields
            // get an editor only as arrays; a single user or group field gets none here. A null
            // class gives the empty type, which matches no case.
            FieldClass pclass = (FieldClass)getPropertyClass(propertyId, issue);
            String type = pclass == null ? "" : pclass.isArray() ? pclass.getSchema().getItems() : pclass.getSchema().getType();
            switch (type) {
            case "user":
                if (pclass.isArray()) {
                    editor = new UserListEditor((IssueTaskPane)parent, propertyId, this, conn);
                }
                break;
                
            case "group":
                if (pclass.isArray()) {
                    editor = new GroupListEditor((IssueTaskPane)parent, propertyId, this, conn);
                }
                break;

            case "version":
                editor = new IssueVersionEditor((IssueTaskPane)parent, propertyId, this, conn);
                break;
                
            case "project":
                editor = new IssueProjectEditor((IssueTaskPane)parent, propertyId, this, conn);
                break;
                
            }
        }
            
        // Every editor found is stored again and rebound to the given issue, also when it came
        // from the cache.
        if (editor != null) {
            editorsOfTaskPanes.setPropertyEditor(parent, propertyId, editor);
            editor.setIssue(issue);
        }
        
        return editor;
    }

    @Override
    public Issue createIssue(String subject, String description, Issue parentIssue, IdName subtaskType, ProgressCallback cb) throws Exception {
        long t1 = System.currentTimeMillis();
        // Replaces the current issue state. The new futures are chained before currentIssueJS
        // completes, and fissue must be assigned before initStatusses and initNotesVisibility,
        // which both read that field.
        currentIssueJS = new CompletableFuture<>();
        fissue = initIssue(parentIssue, subtaskType, cb.createChild(0.6));
        fissueStatusses = initStatusses(cb.createChild(0.2));
        fnotesVisibility = initNotesVisibility(cb.createChild(0.2));

        JSONObject jsobj = new JSONObject();
        JSONObject jsFields = new JSONObject();
        jsobj.put("fields", jsFields);
        jsFields.put("summary", subject);
        // Collapses blank-line pairs in one pass: a, two newlines, b becomes a, one newline, b;
        // three newlines in a row become two.
        jsFields.put("description", description.replace("\n\n", "\n"));
        // The JSON has no key, which initIssue reads as a new issue and hands to initNewIssue.
        currentIssueJS.complete(new JSObject(jsobj));
        // Blocks until projects, users and the new issue are ready; the status and visibility
        // futures may still be running when this returns.
        Issue issue = fissue.get();
        cb.setFinished();
        long t2 = System.currentTimeMillis();
        log.info("[" + (t2-t1) + "] createIssue(subject=" + subject + ")=" + issue);
        return issue;
    }

    @Override
    public void validateIssue(Issue issue) throws Exception {
        Project project = (Project) issue.getProject();
        IdName issueType = issue.getType();
        // Compares the issue's type with every type of its project.
        boolean isIssueTypeValidForThisProject = project.getIssueTypes().values().stream().filter(it -> it.equals(issue.getType())).findAny().isPresent();
        if (!isIssueTypeValidForThisProject) {
            // Falls back to the first type of the project when the current type is not one of its
            // types.
            issueType = (IssueType)project.getIssueTypes().values().toArray()[0];
        }
        issue.setProject(project);
        issue.setType(issueType);
        assignDefaults(issue);
    }
    
    private void assignDefaults(Issue issue) throws Exception {
        // Every field of the issue's type that has a default overwrites the issue's value,
        // whatever it was, under the field id mapped to the ITOL property id.
        Project project = fprojects.get().get(issue.getProject().getId());
        if (project != null) {
            IssueType issueType = project.getIssueTypes().get(issue.getType().getId());
            if (issueType != null) {
                FieldClasses fields = issueType.getFields();
                for (FieldClass pclass : fields.values()) {
                    Object defaultValue = pclass.getDefaultValue();
                    if (defaultValue != null) {
                        issue.setPropertyValue(PropertyTransformation.getItolPropertyId(pclass.getId()), defaultValue);
                    }
                }
            }
        }
    }
    
    @Override
    public IdName getCurrentUser() throws Exception {
        return fcurrentUser.get();
    }

    @Override
    public String getShowIssueUrl(String issueId) throws Exception {
        return conn.getIssueBrowserUrl(issueId);
    }

    private CompletableFuture<?> updateIssueServiceDesk(Issue iss, List<String> _modifiedProperties, List<String> warningMessages, List<Runnable> additionalActions, ProgressCallback cb) throws Exception {
        
        // Service desk path: only the note, posted as an internal comment, and new attachments are
        // sent; other modified properties in the list are not written on this path.
        List<CompletableFuture<?>> fall = new ArrayList<>();
        HashSet<String> modifiedProperties = new HashSet<>(_modifiedProperties);
        
        // An empty id marks an issue not yet on the server.
        boolean isNew = iss.getId().isEmpty();
        
        // Upload a comment if there is an updated non-empty comment.
        if (!isNew && modifiedProperties.contains("IssueProperty.Notes")) {
            // A comment is posted only for an existing issue whose notes changed.
            CompletableFuture<?> fret = updateServiceDeskComment(iss, cb.createChild(0.5));
            fall.add(fret);
        }
        
        // Upload attachments
        if (isNew || modifiedProperties.contains("IssueProperty.Attachments")) {
            // A new issue uploads all its new attachments; an existing one only when attachments
            // changed.
            CompletableFuture<?> fret = uploadAttachments(iss, warningMessages, additionalActions, cb.createChild(0.5));
            fall.add(fret);
        }

        // Both requests run in parallel; the result completes when both have.
        return CompletableFuture.allOf(fall.toArray(new CompletableFuture<?>[0]));
    }
    
    private CompletableFuture<?> wrapCompletableFutureCatchException(CompletableFuture<?> cf, String messageResourceId, List<String> warningMessages, List<Runnable> additionalActions) {
        // Turns a failed step into a warning so the combined save still completes. The handler
        // finds the root cause, then either records the follow-up action of a transition that
        // needs the Jira screen, or formats the given resource message with the root cause's
        // message as its argument, and returns null as the result.
        cf = cf.exceptionally((ex) -> {
            // Leaves ex on the deepest cause; for example an ExecutionException wrapping a
            // TransitionInJiraException yields the latter.
            for (Throwable innerEx = ex; innerEx != null; innerEx = ex.getCause()) {
                ex = innerEx;
            }
            if (ex instanceof TransitionInJiraException) {
                additionalActions.add(((TransitionInJiraException)ex).getAdditionalAction());
                String messageFormat = Globals.getResourceBundle().getString("UpdateIssue.transition.hasScreen");
                String msg = MessageFormat.format(messageFormat, ex.getMessage());
                warningMessages.add(msg);
            }
            else {
                String messageFormat = Globals.getResourceBundle().getString(messageResourceId);
                String msg = MessageFormat.format(messageFormat, ex.getMessage());
                warningMessages.add(msg);
            }
            return null;
        });
        return cf;
    }
    
	// Update an existing or new issue
	@Override
    public Issue updateIssue(Issue iss, List<String> _modifiedProperties, List<String> warningMessages, List<Runnable> additionalActions, ProgressCallback cb) throws Exception {
        if (log.isLoggable(Level.FINE)) {
            log.fine("updateIssue(");
        }
        
        cb.setTotal(1.0);
        
        Project project = (Project)iss.getProject();
        // A new issue is always created, also in a service-desk project.
        boolean isInternalServiceDeskComment = project.isServiceDeskProject() && !iss.getId().isEmpty();
        
        if (log.isLoggable(Level.FINE)) {
            log.fine("project=" + project + 
                     ", isServiceDeskProject=" + isInternalServiceDeskComment);
        }
        
        // Only a note marked internal on an existing service desk issue switches paths; any other
        // visibility, or none, uses the normal Jira update.
        if (isInternalServiceDeskComment) {
            String visibilityId = iss.getPropertyString("IssueProperty.NotesVisibility", "");
            isInternalServiceDeskComment = visibilityId.equals("internal");
        }

        if (log.isLoggable(Level.FINE)) {
            log.fine("isInternalServiceDeskComment=" + isInternalServiceDeskComment);
        }
        
        if (isInternalServiceDeskComment) {
            // Blocks until the internal comment and the attachments are done.
            updateIssueServiceDesk(iss, _modifiedProperties, warningMessages, additionalActions, cb.createChild(0.7)).get();
        }
        else {
            // updateIssueJira has itself already waited for all follow-up requests before it
            // returns.
            CompletableFuture<JSObject> fret = updateIssueJira(iss, _modifiedProperties, warningMessages, additionalActions, cb.createChild(0.7));
            fret.get();
        }
        
        if (log.isLoggable(Level.FINE)) {
            log.fine("reset current issue");
        }
        // Resets the current issue to a blank new one before reloading. The blank issue's empty id
        // differs from the saved key, so readIssue below always refetches instead of returning the
        // cached copy.
        createIssue("", "", null, null, cb.createChild(0.1));

        if (log.isLoggable(Level.FINE)) {
            log.fine("reload issue from JIRA, issueId=" + iss.getId());
        }
        ProgressCallback cbRead = cb.createChild(0.2);
        // For a new issue, iss carries the server-assigned key by now, because updateIssueJira set
        // it.
        Issue ret = readIssue(iss.getId(), cbRead);
        
        if (log.isLoggable(Level.FINE)) {
            log.fine(")updateIssue=" + ret);
        }
        return ret;
	}
	
    /**
     * Update an existing or new issue
     * @param iss
     * @param _modifiedProperties
     * @return
     * @throws Exception 
     */
    private CompletableFuture<JSObject> updateIssueJira(Issue iss, List<String> _modifiedProperties, List<String> warningMessages, List<Runnable> additionalActions, ProgressCallback cb) throws Exception {
        if (log.isLoggable(Level.FINE)) {
            log.fine("updateIssueJira(" + iss.getId());
        }

        CompletableFuture<JSObject> fret = null;
        cb.setTotal(1.0);
        
        long t1 = System.currentTimeMillis();
        // New issues send every field of their type; existing issues send only the modified ones.
        boolean isNew = iss.getId().isEmpty();

        if (log.isLoggable(Level.FINE)) {
            log.fine("isNew=" + isNew);
        }
        
        // A set, so the membership checks below are cheap and duplicate entries do not matter.
        HashSet<String> modifiedProperties = new HashSet<>(_modifiedProperties);
        if (log.isLoggable(Level.FINE)) {
            log.fine("modifiedProperties=" + modifiedProperties);
        }
        
        JSONObject jss = new JSONObject();

        Project project = fprojects.get().get(iss.getProject().getId());
        IssueType issueType = project.getIssueTypes().get(iss.getType().getId());
        if (log.isLoggable(Level.FINE)) {
            log.fine("project=" + project + ", issueType=" + issueType);
        }


        JSONObject jsFields = new JSONObject();
        // The request body has two parts: fields, whose values replace the stored ones, and
        // update, which here carries only the comment add operation.
        jss.put("fields", jsFields);
        JSONObject jsUpdate = new JSONObject();
        jss.put("update", jsUpdate);
        
        // Change of an existing project is not possible.
        if (isNew) {
            // Project and type are sent only when creating; for an existing issue a change of
            // either throws before any request is made.
            JSONObject jsProject = new JSONObject();
            jsProject.put("key", iss.getProject().getId());
            jsFields.put("project", jsProject);
        }
        else if (modifiedProperties.contains("IssueProperty.Project")) {
            log.warning("Issue project cannot be changed via REST API");
            String msg = Globals.getResourceBundle().getString("Error.changeProject");
            throw new UnsupportedOperationException(msg);
        }
        
        // Change of an existing issueType is not possible.
        if (isNew) {
            JSONObject jsIssueType = new JSONObject();
            jsIssueType.put("id", iss.getType().getId());
            jsFields.put("issuetype", jsIssueType);
        }
        else if (modifiedProperties.contains("IssueProperty.Type")) {
            log.warning("Issue typ cannot be changed via REST API");
            String msg = Globals.getResourceBundle().getString("Error.changeIssueType");
            throw new UnsupportedOperationException(msg);
        }

        // Where IssueProperty.Subject is reported as modified,
        // the "summary" property must also be updated.
        if (modifiedProperties.contains("IssueProperty.Subject")) {
            modifiedProperties.add("summary");
        }
        
        // Update each updated property
        FieldClasses fields = issueType.getFields();
        // Iterates the Jira fields of the issue type, not the modified list, so a modified
        // property that is no field of this type is never sent as a field.
        for (String jiraPropertyId : fields.keySet()) {
            
            if (FieldClasses.SPECIAL_HANDLED_FIELDS.contains(jiraPropertyId)) {
                continue;
            }
            
            // Links are sent separately through updateIssueLinks after the main request.
            if (jiraPropertyId.equals("issuelinks")) {
                continue;
            }

            // Maps the Jira field id to the ITOL property id that the issue stores its value
            // under.
            String itolPropertyId = PropertyTransformation.getItolPropertyId(jiraPropertyId);
            if (!isNew && !modifiedProperties.contains(itolPropertyId)) {
                continue;
            }

            // For an existing issue time tracking is not written as a field; newly logged time is
            // posted through updateWorklog instead. A new issue still sends its time tracking
            // value.
            if (!isNew && jiraPropertyId.equals("timetracking")) {
                continue; // add worklog explicitly instead
            }

            Object objField = iss.getPropertyValue(itolPropertyId, null);
            if (log.isLoggable(Level.FINE)) {
                log.fine("propertyId=" + itolPropertyId + ", objField=" + objField);
            }
            FieldClass pclass = fields.get(jiraPropertyId);
            // Converts the stored value into the JSON form this field class requires.
            Object objValue = FieldValue.forUpdate(objField, pclass);
            if (log.isLoggable(Level.FINE)) {
                log.fine("pclass.id=" + pclass.getId() + ", objValue=" + objValue);
            }
            jsFields.put(jiraPropertyId, objValue);
            
            // Invalidate the local cache of label IDs.
            if (pclass.isLabelType()) {
                // A label field is part of this save, so the label cache for this field is
                // invalidated.
                LabelCache labelCache = conn.getLabelCache(pclass);
                labelCache.invalidate();
                if (log.isLoggable(Level.FINE)) {
                    log.fine("invalidated label cache");
                }
            }
        }
        
        // Update a comment
        if (!isNew && modifiedProperties.contains("IssueProperty.Notes")) {
            if (log.isLoggable(Level.FINE)) {
                log.fine("update comment");
            }
            JSONArray jsComments = new JSONArray();
            // A single pass: a non-empty note becomes one add operation; an empty note adds
            // nothing but still leaves an empty comment array in update.
            for (int i = 0; i < 1; i++) {
                JSONObject jsCommentAdd = new JSONObject();
                String commentBody = iss.getPropertyString("IssueProperty.Notes", "");
                if (!commentBody.isEmpty()) {
                    jsCommentAdd.put("body", commentBody);
                    
                    // Notes visibility
                    String visibilityId = iss.getPropertyString("IssueProperty.NotesVisibility", "");
                    // all means no restriction; any other id, the empty one included, is sent as a
                    // role value, which for normal projects is one of the role names from
                    // initNotesVisibilityJiraProject.
                    if (!visibilityId.equals("all")) {
                        JSONObject jsVisibility = new JSONObject();
                        jsVisibility.put("type", "role");
                        jsVisibility.put("value", visibilityId);
                        jsCommentAdd.put("visibility", jsVisibility);
                    }
                    
                    JSONObject jsComment = new JSONObject();
                    jsComment.put("add", jsCommentAdd );
                    jsComments.put(jsComment);
                }
            }
            jsUpdate.put("comment", jsComments);
        }
        
        // prepare progress monitor, which is used to advance the progress bar
        // from 0.0 to 1.0 in steps for the different update requests.
        double ppUpdateIssue = 0.05; // Create or update an issue
        // Only steps that will run get weight, and each child gets its weight divided by the
        // total. Example: an existing issue with changed attachments and state gives 0.05 + 0.8 +
        // 0.05 = 0.9, so the update takes about 0.056 of the bar, attachments about 0.889 and the
        // transition about 0.056.
        double ppUploadAttachments = 0; // Upload all attachments
        double ppUpdateState = 0; // Set workflow state
        double ppUpdateLinks = 0; // Update issue links
        double ppUpdateWorklog = 0; // Upload worklog
        if (isNew || modifiedProperties.contains("IssueProperty.Attachments")) ppUploadAttachments = 0.8;
        if (!isNew && modifiedProperties.contains("IssueProperty.State")) ppUpdateState = 0.05;
        if (isNew || modifiedProperties.contains("issuelinks")) ppUpdateLinks = 0.05;
        if (!isNew && modifiedProperties.contains("worklog")) ppUpdateWorklog = 0.05;
        // Never zero, because the main request always keeps its 0.05.
        double ppUpdateTotal = ppUpdateIssue + ppUploadAttachments + ppUpdateState + ppUpdateLinks + ppUpdateWorklog;
        
        // Wraps the finished request body for the connection.
        JSObject param = new JSObject(jss);
        
        // Update/create issue 
        String uri = "issue/" + iss.getId();
        if (log.isLoggable(Level.INFO)) {
            log.info("update issue=\n" + param.toString(2));
        }
        ProgressCallback cbUpdate = cb.createChild(ppUpdateIssue / ppUpdateTotal);
        // POST to issue/ with the empty id creates the issue; PUT to issue/<key> updates it.
        fret = isNew ? conn.post(uri, param, cbUpdate) : conn.put(uri, param, cbUpdate);
        // Waits here because the follow-up requests need the key of a new issue; a failure of the
        // main request throws here and nothing else is sent.
        JSObject ret = fret.get();
        if (isNew) {
            iss.setId(ret.getString("key")); // update id
            if (log.isLoggable(Level.FINE)) {
                log.fine("issue.id=" + iss.getId());
            }
        }

        // The follow-up requests collected here run in parallel, and the method waits for all of
        // them before returning; only a failure not turned into a warning propagates.
        List<CompletableFuture<?>> fall = new ArrayList<>();
        
        // Upload attachments
        if (isNew || modifiedProperties.contains("IssueProperty.Attachments")) {
            // Upload failures are turned into warnings inside uploadAttachments, one per file.
            CompletableFuture<?> cf = uploadAttachments(iss, warningMessages, additionalActions, cb.createChild("Upload attachments", ppUploadAttachments / ppUpdateTotal));
            fall.add(cf);
        }
        
        // New issues always run the link step, so links added before creation are created once the
        // key exists.
        if (isNew || modifiedProperties.contains("issuelinks")) {
            CompletableFuture<?> cf = updateIssueLinks(iss, cb.createChild("Update links", ppUpdateLinks / ppUpdateTotal));
            // Link, worklog and transition failures become warnings through
            // wrapCompletableFutureCatchException, so the save itself still succeeds.
            fall.add(wrapCompletableFutureCatchException(cf, "UpdateIssue.failed.links", warningMessages, additionalActions));
        }

        // Update work log
        if (!isNew && modifiedProperties.contains("worklog")) {
            CompletableFuture<?> cf = updateWorklog(iss, cb.createChild("Worklog", ppUpdateWorklog / ppUpdateTotal));
            fall.add(wrapCompletableFutureCatchException(cf, "UpdateIssue.failed.worklog", warningMessages, additionalActions));
        }
        
        // Update workflow state
        if (!isNew && modifiedProperties.contains("IssueProperty.State")) {
            CompletableFuture<?> cf = updateIssueState(iss, cb.createChild(ppUpdateState / ppUpdateTotal));
            fall.add(wrapCompletableFutureCatchException(cf, "UpdateIssue.failed.status", warningMessages, additionalActions));
        }

        // Assert that all futures have succeeded 
        CompletableFuture.allOf(fall.toArray(new CompletableFuture<?>[0])).get();
        
        long t2 = System.currentTimeMillis();
        log.info("[" + (t2-t1) + "] updateIssue(issue=" + iss + ")");
        // Returns the already completed main request with the server's reply.
        return fret;
    }
    
    private CompletableFuture<?> updateServiceDeskComment(Issue iss, ProgressCallback cb) throws Exception {
        // Starts as an already completed future, which is what an empty note returns.
        CompletableFuture<?> fret = CompletableFuture.completedFuture(null);
        String urisd = "issue/" + iss.getId() + "/comment";
        String commentBody = iss.getPropertyString("IssueProperty.Notes", "");
        
        // Posts the note as a comment whose sd.public.comment property has internal set to true;
        // an empty note sends nothing.
        if (!commentBody.isEmpty()) {
            JSONObject jsInternalServiceDeskComment = new JSONObject();
            jsInternalServiceDeskComment.put("body", commentBody);
            JSONObject jsProperty = new JSONObject();
            jsProperty.put("key", "sd.public.comment");
            JSONObject jsPropertyValue = new JSONObject();
            jsPropertyValue.put("internal", true);
            jsProperty.put("value", jsPropertyValue);
            JSONArray jsPropertyArray = new JSONArray();
            jsPropertyArray.put(jsProperty);
            jsInternalServiceDeskComment.put("properties", jsPropertyArray);
            
            JSObject param = new JSObject(jsInternalServiceDeskComment);
            if (log.isLoggable(Level.INFO)) {
                log.info("update SD comment=\n" + param.toString(2));
            }
            
            fret = conn.post(urisd, param, cb);
        }
        else {
            cb.setFinished();
        }
        
        return fret;
    }
    
    private CompletableFuture<?> updateIssueLinks(Issue iss, ProgressCallback cb) {
        if (log.isLoggable(Level.FINE)) {
            log.fine("updateIssueLinks(" + iss.getId());
        }
        CompletableFuture<?> fret = null;
        // The property is expected to hold Link objects; a missing property gives null and counts
        // as no links.
        List<Link> links = (List<Link>)iss.getPropertyValue("issuelinks", null);
        if (links != null && !links.isEmpty()) {
            List<CompletableFuture<JSObject>> futures = new ArrayList<>();
            for (Link link : links) {
                // Each link in the list, changed or not, creates its own progress child.
                ProgressCallback cbLink = cb.createChild(1.0, links.size());
                // Only links flagged deleted or new cause a request; other links are skipped.
                if (link.isDeleted()) {
                    if (log.isLoggable(Level.INFO)) {
                        log.info("Delete link " + link.getLinkId());
                    }
                    // Deletion uses the link's own id, not the id of the linked issue.
                    futures.add(conn.delete("issueLink/" + link.getLinkId(), cbLink));
                }
                else if (link.isNew()) {
                    // Creation sends the link type name and the two issue keys; for a new issue
                    // iss already holds the key assigned by the main request.
                    JSONObject jsCreateLink = new JSONObject();
                    JSONObject jsType = new JSONObject();
                    jsType.put("name", link.getLinkType().getLinkName());
                    jsCreateLink.put("type", jsType);
                    JSONObject jsInwardIssue = new JSONObject();
                    JSONObject jsOutwardIssue = new JSONObject();
                    // The semantic decides which side this issue takes: for INWARD the other issue
                    // is inwardIssue and this one outwardIssue; OUTWARD swaps them.
                    switch (link.getLinkType().getSemantic()) {
                    case INWARD:
                        jsInwardIssue.put("key", link.getId());
                        jsOutwardIssue.put("key", iss.getId());
                        break;
                    case OUTWARD:
                        jsInwardIssue.put("key", iss.getId());
                        jsOutwardIssue.put("key", link.getId());
                        break;
                    default:
                        // Thrown out of the method instead of being returned as a failed future.
                        throw new IllegalStateException("Unsupported link type " + link.getLinkType());
                    }
                    jsCreateLink.put("inwardIssue", jsInwardIssue);
                    jsCreateLink.put("outwardIssue", jsOutwardIssue);
                    if (log.isLoggable(Level.INFO)) {
                        log.info("Create link\n" + jsCreateLink.toString(2));
                    }
                    futures.add(conn.post("issueLink", new JSObject(jsCreateLink), cbLink));
                }
            }
            if (log.isLoggable(Level.FINE)) {
                log.fine("wait until all links are updated.");
            }
            // The result completes once every delete and create request has.
            fret = CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0]));
        }
        else {
            // No links at all: an already completed future and finished progress.
            fret = new CompletableFuture<>();
            fret.complete(null);
            cb.setFinished();
        }
        if (log.isLoggable(Level.FINE)) {
            log.fine(")updateIssueLinks");
        }
        return fret;
    }

    private CompletableFuture<?> uploadAttachments(Issue iss, List<String> warningMessages, List<Runnable> additionalActions, ProgressCallback cb) throws Exception {
        if (log.isLoggable(Level.FINE)) {
            log.log(Level.FINE, "updateAttachments(");
        }

        // Every file is posted to this one resource of the issue.
        String uploadResId = "issue/" + iss.getId() + "/attachments";
        CompletableFuture<?> fret = null;
        
        List<ContentStream> fstreams = new ArrayList<>();
        for (Attachment attachment : iss.getAttachments()) {
            // An empty id marks an attachment not yet on the server; only those are uploaded.
            boolean isNew = attachment.getId().isEmpty();
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, "attachment=" + attachment);
            }
            if (isNew) {
                ContentStreamWrapper contentStream = new ContentStreamWrapper(
                        attachment.getStream(), attachment.getFileName(), attachment.getContentType(), attachment.getContentLength());
                fstreams.add(contentStream);
            }
        }

        // Nothing to upload gives an already completed future.
        if (fstreams.isEmpty()) {
            fret = new CompletableFuture<>();
            fret.complete(null);
        }
        else {
            
            if (log.isLoggable(Level.FINE)) {
                log.fine("upload streams=" + fstreams);
            }
            
            // Calculate the sum of attachment sizes for progress monitor.
            double contentLengthSum = 0.0;
            // Progress is shared by size: files of 300 and 700 bytes get 0.3 and 0.7 of the
            // callback.
            for (ContentStream ustream : fstreams) {
                contentLengthSum += ustream.getContentLength();
            }
            
            if (log.isLoggable(Level.INFO)) {
                log.info("Start upload attachments, total size=" + contentLengthSum);
            }
            
            List<CompletableFuture<?>> cfs = new ArrayList<>();
            for (ContentStream ustream : fstreams) {
                double ratio = ustream.getContentLength() / contentLengthSum;
                if (log.isLoggable(Level.INFO)) {
                    log.info("Upload " + ustream.getName() + ", #bytes=" + ustream.getContentLength());
                }
                // All uploads start at once; each one that fails becomes an
                // UpdateIssue.failed.uploadAtts warning instead of failing the save.
                CompletableFuture<?> cf = conn.upload(uploadResId, ustream, cb.createChild(ratio));
                cf = wrapCompletableFutureCatchException(cf, "UpdateIssue.failed.uploadAtts", warningMessages, additionalActions);
                cfs.add(cf);
            }
            // Completes when every upload has either succeeded or been turned into a warning.
            fret = CompletableFuture.allOf(cfs.toArray(new CompletableFuture<?>[cfs.size()]));
            if (log.isLoggable(Level.FINE)) {
                log.fine(")upload=" + fret);
            }
        }
        if (log.isLoggable(Level.FINE)) {
            log.log(Level.FINE, ")updateAttachments");
        }
        return fret;
    }
    
    private CompletableFuture<?> updateIssueState(Issue iss, ProgressCallback cb) {
        if (log.isLoggable(Level.FINE)) {
            log.fine("updateIssueState(" + iss.getId());
        }

        // The future is failed directly for transitions with a screen and for errors, and replaced
        // by the request's future otherwise.
        CompletableFuture<JSObject> fret = new CompletableFuture<>();
        try {
            // The status must be one of the Transition objects from the list built by
            // initStatusses.
            Transition transition = (Transition)iss.getStatus();
            if (log.isLoggable(Level.FINE)) {
                log.fine("transition.id=" + transition.getId() + ", .name=" + transition.getName() + ", .hasScreen=" + transition.isHasScreen());
            }
            // A transition with a screen needs input in Jira, so instead of posting it the future
            // fails with TransitionInJiraException, which carries an action that opens the issue
            // in the browser; the wrapper in updateIssueJira turns that into a warning plus the
            // action.
            if (transition.isHasScreen()) {
                Runnable openInJira = () -> {
                    try {
                        String url = getShowIssueUrl(iss.getId());
                        com.torrinex.itol.IssueApplication.showDocument(url); 
                    } catch (Exception e1) {
                        log.log(Level.WARNING, "Failed to show issue in browser.", e1);
                    } 
                };
                fret.completeExceptionally(new TransitionInJiraException(openInJira, transition.getName()));
                cb.setFinished();
            }
            else {
                // The body names only the transition id and is posted to the issue's transitions
                // resource.
                JSONObject forwardWorkflow = new JSONObject();
                JSONObject jsTransition = new JSONObject();
                jsTransition.put("id", transition.getId());
                forwardWorkflow.put("transition", jsTransition);
                JSObject transitionParam = new JSObject(forwardWorkflow);
                if (log.isLoggable(Level.INFO)) {
                    log.info("Forward transition\n" + transitionParam.toString(2));
                }
                fret = conn.post("issue/" + iss.getId() + "/transitions", transitionParam, cb);
            }
        }
        catch (Exception e) {
            // Any error, including a status that is not a Transition, fails the future with an
            // ExecutionException instead of throwing.
            fret.completeExceptionally(new ExecutionException("Transition failed.", e));
            cb.setFinished();
        }
        if (log.isLoggable(Level.FINE)) {
            log.fine(")updateIssueState");
        }
        return fret;
    }
    
	private CompletableFuture<?> updateWorklog(Issue iss, ProgressCallback cb) throws Exception {
	    if (log.isLoggable(Level.FINE)) {
            log.fine("updateWorklog(" + iss.getId());
        }
		CompletableFuture<?> fret = null;
		
		// A missing worklog property defaults to an empty Worklog.
		Worklog worklog = (Worklog)iss.getPropertyValue("worklog", new Worklog());
		// beforeWrite decides whether there is anything to post; if not, the future is completed
		// at once without a request.
		if (worklog.beforeWrite()) {
		    // Query parameters built by the worklog itself accompany the JSON body.
		    String url = "issue/" + iss.getId() + "/worklog?" + worklog.getAddWorklogUrlParams();
		    JSObject jsObj = new JSObject(Worklog.forUpdate(worklog));
            if (log.isLoggable(Level.INFO)) {
                log.info("Update worklog\n" + jsObj.toString(2));
            }
		    fret = conn.post(url, jsObj, cb);
		}
		else {
		    fret = new CompletableFuture<>();
		    fret.complete(null);
		    cb.setFinished();
		}
        if (log.isLoggable(Level.FINE)) {
            log.fine(")updateWorklog");
        }
        return fret;
	}

	@Override
	public Issue readIssue(String issueIdList, ProgressCallback cb) throws Exception {
	    long t1 = System.currentTimeMillis();
	    
	    // Extract issue ID from issueIdList. Could be a space separated list
	    // of issue Ids. Only the first is considered.
	    List<String> issueIds = Arrays.asList(issueIdList.split(" "));
        // Only the first id of a space separated list counts: ABC-1 ABC-2 reads ABC-1.
        String issueId = issueIds.get(0);
        
        // Refetch when nothing was read yet, the last read failed, another key is asked for, or
        // the same key was read more than RE_READ_ISSUE_AFTER_MILLIS ago.
        boolean read = fissue == null || fissue.isCompletedExceptionally();
        if (!read) {
            // Blocks if the previous read is still running.
            String lastIssueId = fissue.get().getId();
            if (lastIssueId.equals(issueId)) {
                long bestBefore = issueReadTime.getTime() + RE_READ_ISSUE_AFTER_MILLIS;
                if (bestBefore < System.currentTimeMillis()) {
                    read = true;
                }
            }
            else {
                read = true;
            }
        }
        
        if (read) {
            // All four current-issue futures are replaced together; initIssue waits on
            // currentIssueJS, and the other two chain on fissue, so fissue must be set before
            // them.
            currentIssueJS = conn.get("issue/" + issueId, cb.createChild(0.4));
            fissue = initIssue(null, null, cb.createChild(0.2));
            fissueStatusses = initStatusses(cb.createChild(0.2));
            fnotesVisibility = initNotesVisibility(cb.createChild(0.2));
        }
        
		Issue issue = fissue.get();
		// Set on every call, cache hits included, so the 10 s window counts from the most recent
		// call.
		issueReadTime = new Date();
		long t2 = System.currentTimeMillis();
		log.info("[" + (t2-t1) + "] readIssue(issueId=" + issueId + ")=" + issue);
		return issue;
	}

	/**
	 * Reads the issue and creates a link object for this issue.
	 * @param issueId the issue ID.
	 * @return Link object for the issue.
	 * @throws Exception
	 */
    public Link readIssueAsLink(String issueId, LinkType linkType, ProgressCallback cb) throws Exception {
        // Fetches the other issue, wraps it as a link of the given type, loads its images, and
        // blocks until all of that is done.
        return conn.get("issue/" + issueId, cb.createChild(0.8))
        .thenCompose(jsIssue -> {
            CompletableFuture<Link> flink = new CompletableFuture<>();
            flink.complete(Link.fromIssueJS(jsIssue, linkType));
            return flink;
        })
        .thenCompose(link -> conn.readImagesAndReturn(Arrays.asList(link), link, cb.createChild(0.2)))
        .get();
    }

	/**
	 * Gets a list of the issues that match the search string. The query
	 * is checked against different criteria - in the following order: 
	 * If this string is one of the project keys, then all
	 * issues of this project are returned. 
	 * Otherwise if the query is an issue key, the matching issue is returned. 
	 * Otherwise check if the query is part of the summary field of all existing issues. 
	 * @param query the search string
	 * @return list of matching issues
	 */
	@Override
	public Collection<Issue> findIssues(String query, int maxResults, ProgressCallback cb) throws Exception {
	    
	    CompletableFuture<List<Issue>> fret = null;
        
	    // All issues of a project | JQL = project = "ITOL"
	    for (Project project : fprojects.get().values()) {
	        // A query equal to a project key, compared without regard to case, lists that
	        // project's issues.
	        if (project.getId().equalsIgnoreCase(query)) {
	            String jql = "project = \"" + project.getId() + "\"";
	            fret = findIssueByJql(jql, maxResults, cb);
	            break;
	        }
	    }
	    
	    // Issue by key | JQL = issuekey = 
	    if (fret == null) {
	        // The query counts as an issue key only when it is exactly one: with ABC a known
	        // project, abc-42 extracts to ABC-42 of equal length, while [ABC-42] extracts to a
	        // shorter string and falls through to the summary search.
	        String issueId = extractIssueIdFromMailSubject(query);
	        if (issueId.length() == query.length()) {
	            String jql = "issuekey = \"" + issueId + "\"";
                fret = findIssueByJql(jql, maxResults, cb);
	        }
	    }
	    
	    // Summary contains query string
	    if (fret == null) {
          // Backslashes are escaped first, so the backslashes added before quotes are not doubled
          // again; the result sits inside quoted JQL text.
          String escapedQuery = query.replace("\\", "\\\\").replace("\"", "\\\"");
          String jql = "summary ~ \"" + escapedQuery + "\"";
          fret = findIssueByJql(jql, maxResults, cb);
	    }
	    
	    return fret.get(); 
	}
	
	private CompletableFuture<List<Issue>> findIssueByJql(String jql, int maxResults, ProgressCallback cb) throws Exception {

        // Blocks on the reference data before the search is sent.
        Projects projects = this.fprojects.get();
        Users users = this.fusers.get();

        JSONObject jsSearch = new JSONObject();
        // Sorts newest first; maxResults caps the number of hits returned.
        jsSearch.put("jql", jql + " ORDER BY created DESC");
        jsSearch.put("maxResults", maxResults);
        JSONArray jsFields = new JSONArray();
        jsFields.put("summary").put("key").put("issuetype");
	    
        return conn.post("search", new JSObject(jsSearch), cb.createChild(0.8))
        .thenCompose(jsResults -> {
            ArrayList<Issue> results = new ArrayList<>();
            ArrayList<IdNameUrl> fieldsWithImage = new ArrayList<>();
            JSObject jsIssues = jsResults.getJSObject(".issues");
            // A reply without an issues array gives an empty result.
            if (jsIssues != null) {
                int length = jsIssues.getInt(".length");
                for (int i = 0; i < length; i++) {
                    JSObject jsIssue = jsIssues.getJSObject(i);
                    // Each hit is built like a fully read issue, including its own history render
                    // and a progress child of 0.1.
                    Issue issueItem = initExistingIssue(jsIssue, projects, users, fieldsWithImage, cb.createChild(0.1));
                    results.add(issueItem);
                }
            }
            // Images of all hits are loaded before the list completes.
            return conn.readImagesAndReturn(fieldsWithImage, results, cb.createChild(0.1));
        });
	}
	
	private CompletableFuture<Issue> initIssue(Issue parentIssue, IdName subtaskType, ProgressCallback cb) {
	    
        // Waits for every reference future and the issue JSON before building the issue.
        CompletableFuture<Void> fbase = CompletableFuture.allOf(fprojects, fpriorities, fcurrentUser, fusers, currentIssueJS);
        cb.incrProgress(0.4);
        
        // Construct the issue and add all image loading callbacks.
        return fbase.thenCompose(unused -> {
            CompletableFuture<Issue> fissue = new CompletableFuture<>();
            try  {
                List<IdNameUrl> fieldsWithImage = new ArrayList<>();
                Projects projects = fprojects.get();
                Users users = fusers.get();
                JSObject jss = currentIssueJS.get();
                
                if (log.isLoggable(Level.INFO)) {
                    log.info("issue from issueJS=\n" + jss.toString(2));
                }
                // An empty key marks a new issue; a real key means an existing one.
                boolean isNew = jss.getString("key").isEmpty();
                Issue issue = isNew ? 
                        initNewIssue(projects, jss, parentIssue, subtaskType, cb.createChild(0.4)) : 
                            initExistingIssue(jss, projects, users, fieldsWithImage, cb.createChild(0.4));
                // The issue future completes only after the images of all collected fields are
                // loaded.
                conn.readImagesAndReturn(fieldsWithImage, issue, cb.createChild(0.2))
                .thenRun(() -> {
                    fissue.complete(issue);
                });
            }
            catch (Exception e) {
                // A build error becomes a failed future, which also makes the next readIssue call
                // fetch again.
                fissue.completeExceptionally(e);
            }
            return fissue;
        });
	}
	
	/**
	 * Initializes an issue from a JS object describing an existing issue.
	 * @param jss JS object describing an existing issue.
	 * @param projects list of known projects
	 * @param fieldsWithImage list to add all IDNames to, which contain an image.
	 * @return new issue object.
	 */
	private Issue initExistingIssue(JSObject jss, Projects projects, Users users, List<IdNameUrl> fieldsWithImage, ProgressCallback cb) {
	    Issue issue = new Issue();
	    
        // The issue key becomes the issue id.
        issue.setId(jss.getString("key"));

        JSObject jsFields = jss.getJSObject("fields");

		// The project comes from the loaded reference data, so its issue types and fields are
		// those from createmeta rather than from this JSON.
		String projectId = Project.fromJS(jsFields.getJSObject("project")).getId();
        Project project = projects.get(projectId);
		issue.setProject(project);
        
        // The type from the JSON is used only for its id when the project knows the type.
        IssueType jsIssueType = IssueType.fromJS(jsFields.getJSObject("issuetype"));
		IssueType issueType = project.getIssueTypes().get(jsIssueType.getId());
		// An epic's type is left out of the project's types, so the epic is read without fields.
		if (issueType == null) {
			issueType = jsIssueType;
		}
		issue.setType(issueType);
		
		String createdIso = jsFields.getString("created");
        // Z accepts numeric offsets such as +0100; a value that fails to parse is logged and the
        // date stays unset.
        final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		try {
	        Date createdDate = dateTimeFormat.parse(createdIso);
            issue.setCreateDate(createdDate);
		}
		catch (ParseException e1) {
            log.log(Level.WARNING, "Failed to parse create date=" + createdIso, e1);
		}
		
		String updatedIso = jsFields.getString("updated");
		try {
		    Date updatedDate = dateTimeFormat.parse(updatedIso);
		    issue.setLastModified(updatedDate);
		}
		catch (ParseException e1) {
		    log.log(Level.WARNING, "Failed to parse update date=" + updatedIso, e1);
		}
		
		FieldClasses fields = issueType.getFields();
		// Only fields listed for this issue type are read; a field whose conversion fails is
		// logged and skipped, so one bad field does not lose the issue.
		for (String propertyId : fields.keySet()) {

			if (FieldClasses.SPECIAL_HANDLED_FIELDS.contains(propertyId)) {
				continue;
			}

			FieldClass pclass = fields.get(propertyId);
			try {
			    Object fieldValue = FieldValue.fromJS(jsFields.getObject(propertyId), pclass);
			    // The loop variable is reassigned to the ITOL id, which is the id logged if a
			    // later step fails.
			    propertyId = PropertyTransformation.getItolPropertyId(propertyId);
				issue.setPropertyValue(propertyId, fieldValue);

			    if (propertyId.equals("timetracking")) {
					// An issue with time tracking gets an empty Worklog to collect newly logged
					// time, which updateWorklog later posts.
					issue.setPropertyValue("worklog", new Worklog());
				}
				
			    // Single values are wrapped so users and image-bearing values are collected the
			    // same way from lists and scalars; a null value gives a one-element list holding
			    // null, which collects nothing.
			    List fieldValueAsList = null;
				if (fieldValue instanceof List) {
					fieldValueAsList = (List<?>)fieldValue;
				}
				else {
					fieldValueAsList = Arrays.asList(fieldValue);
				}
				
				for (Object value : fieldValueAsList) {
					// Users found in fields join the shared users collection.
					if (value instanceof User) users.addIfNotPresent((User)value);
					if (value instanceof IdNameUrl) fieldsWithImage.add((IdNameUrl)value);
				}
			}
			catch (Exception e) {
				log.log(Level.WARNING, "Failed to read field=" + propertyId, e);
			}
		}
		
		// Get attachments
		JSObject jsAttachments = jsFields.getJSObject(".attachment");
		// Without an attachment entry the issue's attachments are left as they were set by the
		// Issue itself.
		if (jsAttachments != null) {
    		List<Attachment> attachments = new ArrayList<>();
    		int length = jsAttachments.getInt(".length");
    		for (int i = 0; i < length; i++) {
    			JSObject jsAttachment = jsAttachments.getJSObject(i);
    			String fileName = jsAttachment.getString(".filename");
    			// The size is read as an int before it is stored as a long.
    			long size = jsAttachment.getInt(".size");
    			String id = jsAttachment.getString(".id");
    			String contentType = jsAttachment.getString(".mimeType");
    			String url = jsAttachment.getString(".content");
    			String thumbnailUrl = jsAttachment.getString(".thumbnail");
    			String createDateIso = jsAttachment.getString(".created");
    			// Falls back to the current time when the created value cannot be parsed.
    			Date lastModified = new Date();
    			try {
    				lastModified = dateTimeFormat.parse(createDateIso);
    			} catch (ParseException e) {
    				log.warning("Failed to parse create date of attachment, id=" + id + ", filenName=" + fileName);
    			}
    			Attachment attachment = new Attachment();
    			attachment.setId(id);
    			attachment.setFileName(fileName);
    			attachment.setContentLength(size);
    			attachment.setContentType(contentType);
    			attachment.setUrl(url);
    			attachment.setThumbnailUrl(thumbnailUrl);
    			attachment.setLastModified(lastModified);
    			attachments.add(attachment);
    			JSObject jsAuthor = jsAttachment.getJSObject(".author");
                // Authors come from users.add, and their avatars are queued like field images.
                User author = users.add(jsAuthor);
                fieldsWithImage.add(author);
    		}
    		issue.setAttachments(attachments);
		}
		
		// Get comment authors
        JSObject jsAllComments = jsFields.getJSObject(".comment");
        // Comments themselves are not stored here; only their authors and update authors are
        // collected for image loading.
        if (jsAllComments != null) {
            JSObject jsComments = jsAllComments.getJSObject(".comments");
            int length = jsComments.getInt(".length");
            for (int i = 0; i < length; i++) {
                JSObject jsComment = jsComments.getJSObject(i);
                User author = users.add(jsComment.getJSObject(".author"));
                User updateAuthor = users.add(jsComment.getJSObject(".updateAuthor"));
                fieldsWithImage.add(author);
                fieldsWithImage.add(updateAuthor);
            }
        }
        
		// Issue status (Workflow state)
		Status status = Status.fromJS(jsFields.getJSObject(".status"));
		// The status is read from the JSON; the transitions the user can choose come separately
		// from initStatusses.
		issue.setStatus(status);
		
		// Issue history
        CompletableFuture<History> fhistory = IssueHistoryHelper.renderHistory(conn, jss, cb);
        // The history is rendered asynchronously and stored as a future; the issue is returned
        // before it completes.
        issue.setPropertyValue("IssueProperty.History", fhistory);

        return issue;
	}

	/**
	 * Initializes an issue from a JS object describing an issue that does not
	 * yet exist. The issue can be a new issue or a child issue, when parentIssue
	 * is not null.
	 * @param projects The list of known projects
	 * @param jss The JSON object describing the issue.
	 * @param parentIssue the parent issue for a new child issue, or null if not a child issue.
	 * @param subtaskType the type of the new child issue.
	 * @return new issue object.
	 * @throws ExecutionException
	 * @throws InterruptedException
	 */
	private Issue initNewIssue(Projects projects, JSObject jss, Issue parentIssue, IdName subtaskType, ProgressCallback cb) throws InterruptedException, ExecutionException {

        if (log.isLoggable(Level.FINE)) {
            log.fine("initNewIssue(parentIssue=" + parentIssue);
        }

        Issue issue = new Issue();
        
        // The empty id is what marks the issue as new on the update and read paths.
        issue.setId("");
        
        JSObject jsFields = jss.getJSObject("fields");
        
        // Subject is provided
        issue.setSubject(jsFields.getString("summary"));
        
        // Description is provided
        issue.setDescription(jsFields.getString("description"));
        
        // Create parent "issuelink" if this is a subtask
        if (parentIssue != null) {
            // A child issue gets its parent link as the parent property right away.
            issue.setPropertyIdName("parent", new Link(parentIssue, LinkType.PARENT_LINK));
        }
        
        // Project of parent task is used for a subtask.
        Project project = parentIssue != null ? (Project)parentIssue.getProject() : null;
        
        // Project order: the parent's, then one named in the subject if the profile allows
        // suggesting, then the profile default, then any loaded project.
        if (project == null) {
            if (profile.isSuggestProject()) {
                String projectId = findProjectInMailSubject(issue.getSubject());
                if (log.isLoggable(Level.FINE)) {
                    log.fine("from mail: projectId=" + projectId);
                }
                if (!Default.value(projectId).isEmpty()) {
                    project = projects.get(projectId);
                }
            }
            
            if (project == null) {
                String projectId = profile.getDefaultProject();
                if (log.isLoggable(Level.FINE)) {
                    log.fine("default projectId=" + projectId);
                }
                if (!Default.value(projectId).isEmpty()) {
                    project = projects.get(projectId);
                }
            }
            
            if (project == null) {
                project = fprojects.get().getAnyProject();
                if (log.isLoggable(Level.FINE)) {
                    log.fine("any project=" + project);
                }
            }
        }
        
        if (log.isLoggable(Level.FINE)) {
            log.fine("project=" + project);
        }
        
        issue.setProject(project);
        
        // Take the first non-subtask issue type initially
        IssueType issueType = project.getIssueTypes().getAnyNonSubTaskType();
        
        // Override with the subtask type or the default issue type.
        if (parentIssue != null) {
            // For a child issue the given subtask type wins, else any subtask type of the project;
            // without a parent the first choice is any non-subtask type.
            issueType = (IssueType)subtaskType;
            if (issueType == null) {
                issueType = project.getIssueTypes().getAnySubTaskType();
            }
            if (log.isLoggable(Level.FINE)) {
                log.fine("subtask issueType=" + issueType);
            }
        }
        else {
            // The profile's default type replaces it only when this project has that type.
            String issueTypeId = profile.getDefaultIssueType();
            if (!Default.value(issueTypeId).isEmpty()) {
                IssueType t = project.getIssueTypes().get(issueTypeId);
                if (t != null) {
                    issueType = t;
                }
            }
        }
        
        issue.setType(issueType);
        
        // Take the parent's priority, the default priority, or the medium priority
        Priority priority = parentIssue != null ? (Priority)parentIssue.getPriority() : null;
        // Priority order: the parent's, then the profile default if it is known, then the medium
        // priority.
        if (priority == null) {
            String priorityId = profile.getDefaultPriority();
            if (log.isLoggable(Level.FINE)) {
                log.fine("default priorityId=" + priorityId);
            }
            if (!Default.value(priorityId).isEmpty()) {
                priority = fpriorities.get().get(priorityId);
            }
            if (priority == null) {
                priority = fpriorities.get().getMediumPriority();
            }
        }
        issue.setPriority(priority);
        
        // User
        issue.setPropertyIdName("reporter", fcurrentUser.get());
        // Runs after project and type are set, because getPropertyClass reads them. A type without
        // an assignee field leaves the assignee unset; otherwise the field's default wins, else
        // the current user.
        try {
            PropertyClass pclass = getPropertyClass("assignee", issue);
            if (pclass != null) {
                User user = (User)pclass.getDefaultValue();
                if (user == null) {
                    user = fcurrentUser.get();
                }
                issue.setPropertyIdName("assignee", user);
            }
        }
        catch (Exception e) {
            log.log(Level.WARNING, "Failed to get property class of assignee for project=" + project, e);
        }

        // Due date
        String dueDateIso = issue.getPropertyString("duedate", "");
        // A due date is filled only when the profile sets a non-zero number of days: with 5 it is
        // today plus 5, written as yyyy-MM-dd.
        if (dueDateIso.isEmpty() && profile.getDefaultDueDays() != 0) {
            LocalDate now = LocalDate.now();
            LocalDate dueDate = now.plusDays(profile.getDefaultDueDays());
            dueDateIso = dueDate.format(DateTimeFormatter.ISO_LOCAL_DATE);
            issue.setPropertyString("duedate", dueDateIso);
        }
        
        // History
        CompletableFuture<History> fhistory = new CompletableFuture<>();
        // An already completed empty history, in the same future form that initExistingIssue
        // stores.
        fhistory.complete(new History());
        issue.setPropertyValue("IssueProperty.History", fhistory);

        cb.setFinished();
        if (log.isLoggable(Level.FINE)) {
            log.fine(")initNewIssue=" + issue);
        }
        return issue;
		
	}

	/**
	 * Saves the following properties of the issue to the profile: 
	 * project, IssueType, priority, due days
	 */
	@Override
	public void setDefaultIssue(Issue iss) throws Exception {
		String project = iss.getProject().getId();
		String issueType = iss.getType().getId();
		String priority = iss.getPriority().getId();
		
		profile.setDefaultProject(project);
		profile.setDefaultIssueType(issueType);
		profile.setDefaultPriority(priority);
		
		// Saves the gap between creation and due date in days, not the date itself: created on day
		// D and due on D+7 gives 7. The absolute value makes a due date 3 days before creation
		// also give 3. Both sides are taken at start of day in the system zone; no due date saves
		// 0, which initNewIssue reads as no default.
		String dueDateIso = iss.getPropertyString("duedate", "");
		if (dueDateIso.isEmpty()) {
		    profile.setDefaultDueDays(0);
		}
		else {
		    LocalDateTime ldate = LocalDate.parse(dueDateIso).atStartOfDay();
		    LocalDateTime createDate = iss.getCreateDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate().atStartOfDay();
		    long days = Duration.between(createDate, ldate).toDays();
		    profile.setDefaultDueDays((int)Math.abs(days));
		}
	}
	
	/**
	 * Gets a list of issue IDs of mentioned items.
	 */
	@Override
	public String extractIssueIdFromMailSubject(String subject) throws Exception {
	    
	    // A set, so a key mentioned twice appears once; the order of the joined result is not
	    // defined.
	    Collection<String> issueIds = new HashSet<>();
	    
	    // Search for items in brackets or parenthesis, '[...]' or '(...)'
	    int p, e;
	    // Whichever of '[' and '(' comes first is taken. Example: "Re: (ABC-12) [XY-3]" gives both.
	    for (p = 0; p >= 0 && p < subject.length(); p = e+1) {
	        int b = subject.indexOf('[', p);
	        char endChar = ']';
	        int b2 = subject.indexOf('(', p);
	        // Takes '(' when there is no '[' or when '(' comes first; with neither left, the scan
	        // ends.
	        if (b < 0 || b2 >= 0 && b2 < b) {
                b = b2;
                endChar = ')';
                if (b < 0)
                    break;
	        }
	        // Without a closing character the scan ends, even if later brackets would match.
	        e = subject.indexOf(endChar, b+1);
	        if (e < 0)
	            break;
	        // The text between the brackets must be uppercase letters or digits, a hyphen, then
	        // digits only: ABC-12 passes, abc-12 and ABC-1a do not. Both loops pass trivially on
	        // empty parts, so ABC- is also taken.
	        String issueId = subject.substring(b+1, e);
	        int hyphenPos = issueId.indexOf('-');
	        if (hyphenPos >= 0) {
	            boolean lettersOrNumbersBeforeHyphen = true;
	            for (int i = 0; i < hyphenPos && lettersOrNumbersBeforeHyphen; i++) {
	                lettersOrNumbersBeforeHyphen = (issueId.charAt(i) >= 'A' && issueId.charAt(i) <= 'Z' || 
	                                                issueId.charAt(i) >= '0' && issueId.charAt(i) <= '9');
	            }
	            boolean numbersAfterHyphen = true;
	            for (int i = hyphenPos+1; i < issueId.length() & numbersAfterHyphen; i++) {
	                numbersAfterHyphen = (issueId.charAt(i) >= '0' && issueId.charAt(i) <= '9');
	            }
	            if (lettersOrNumbersBeforeHyphen && numbersAfterHyphen) {
	                issueIds.add(issueId);
	            }
	        }
	    }
	    
	    // Found no items in '[...]' or '(...)', so search for all
	    // combinations of known project names in mail subject followed by numbers.
	    if (issueIds.isEmpty()) {
    	    // Uppercased so the project key is found regardless of case; the ids found here are
    	    // therefore uppercase.
    	    String subjectUC = subject.toUpperCase();
            for (Project project : this.fprojects.get().values()) {
                // Only the first occurrence of each project's key plus hyphen is checked.
                String findMe = project.getId().toUpperCase() + "-";
                p = subjectUC.indexOf(findMe);
                if (p >= 0) {
                    p += findMe.length();
                    boolean numbersAfterHyphen = true;
                    int e1 = p;
                    // Example: in FIX ABC-42 NOW the scan stops on the space after 42, having
                    // already stepped past it, so e1 is moved back and the digits are 42. At the
                    // end of the subject the loop stops on the length with the flag still true, so
                    // there is no step back.
                    for (; e1 < subjectUC.length() && numbersAfterHyphen; e1++) {
                        numbersAfterHyphen = (subjectUC.charAt(e1) >= '0' && subjectUC.charAt(e1) <= '9');
                    }
                    if (!numbersAfterHyphen)
                        e1--;
                    // A key followed by a hyphen but no digit yields nothing.
                    if (e1 > p) {
                        String strN = subjectUC.substring(p, e1);
                        try {
                            // parseInt drops leading zeros, so ABC-007 comes back as ABC-7; digit
                            // runs too long for an int are ignored.
                            int id = Integer.parseInt(strN);
                            issueIds.add(findMe + id);
                        }
                        catch (Exception e2) {
                            // Not a valid number, ignore.
                        }
                    }
                }
            }
	    }
	    
	    // Issue id can be a list of issue IDs.
	    return issueIds.stream().collect(Collectors.joining(" "));
	}
	
	@Override
	public String injectIssueIdIntoMailSubject(String subject, Issue iss) throws Exception {
	    // Example: subject Hello for ABC-1 becomes (ABC-1) Hello; a subject already containing
	    // (ABC-1) is left as it is. This bracketed form is one extractIssueIdFromMailSubject reads
	    // back.
	    String subjectIssueId = "(" + iss.getId() + ") ";
	    if (subject.indexOf(subjectIssueId.trim()) < 0) {
	        subject = subjectIssueId + subject;
	    }
	    return subject;
	}

    @Override
	public String downloadAttachment(String url, ProgressCallback cb) throws Exception {
	    long t1 = System.currentTimeMillis();
		// Blocks until the file is downloaded and returns its absolute local path.
		String ret = conn.downloadAttachment(url, cb).get().getAbsolutePath();
        long t2 = System.currentTimeMillis();
        log.info("[" + (t2-t1) + "] Download attachment, url=" + url + ", file=" + ret);
		return ret;
	}

    public JiraConnection getConnection() {
        return conn;
    }

    @Override
    public MailInfo replyToComment(Issue issue, String mailTo, String lastComment, ProgressCallback cb) throws Exception {
        MailInfo mailInfo = new MailInfo();
        if (log.isLoggable(Level.FINE)) {
            log.fine("replyToComment(issue=" + issue + ", mailTo=" + mailTo + ", lastComment=" + lastComment);
        }
        String subject = injectIssueIdIntoMailSubject(issue.getSubject(), issue);
        mailInfo.setSubject(subject);
        // The comment markup is rendered to HTML by the server; this blocks until it is.
        String htmlBody = conn.render(lastComment, cb).get();
        mailInfo.setHtmlBody(htmlBody);
        applyOptionMailTo(mailInfo, mailTo);
        // Only attachments referenced in the comment as MARKER-id-MARKER go with the reply.
        List<Attachment> attachments = issue.getAttachments().stream()
                .filter(att -> lastComment.contains(IssueHistoryHelper.MARKER + "-" + att.getId() + "-" + IssueHistoryHelper.MARKER))
                .collect(Collectors.toList());
        mailInfo.setAttachments(attachments);
        if (log.isLoggable(Level.FINE)) {
            log.fine(")replyToComment=" + mailInfo);
        }
        return mailInfo;
    }

    private void applyOptionMailTo(MailInfo mailInfo, String mailTo) {
        
        // Separate the parts following TO:, CC: and BCC:
        
        int pTO = mailTo.indexOf("TO:");
        // Without "TO:", everything from the start up to "CC:" or "BCC:" is the TO part.
        // Example: "TO: a CC: b BCC: c" gives TO "a", CC "b", BCC "c"; "a BCC: c" gives TO "a", BCC "c".
        pTO = pTO < 0 ? 0 : pTO + 3;
        int pBCC = mailTo.indexOf("BCC:", pTO);
        int pCC = mailTo.indexOf("CC:", pTO);
        // CC: also occurs inside BCC:, one character after the B; such a hit is dropped. In a BCC:
        // c, pBCC is 2 and pCC 3, so pCC becomes -1. A CC: written after BCC: is therefore never
        // found and stays inside the BCC part.
        if (pBCC >= 0 && pCC == pBCC + 1) {
            pCC = -1;
        }
        // TO ends at CC:, else at BCC:, else at the end; CC ends at BCC: or the end.
        int eTO = pCC >= 0 ? pCC : pBCC >= 0 ? pBCC : mailTo.length();
        int eCC = pBCC >= 0 ? pBCC : mailTo.length();
        // Skips the marker text, 3 characters for CC: and 4 for BCC:, so the parts start right
        // after it.
        pCC = pCC >= 0 ? pCC + 3 : pCC;
        pBCC = pBCC >= 0 ? pBCC + 4 : pBCC;

        String sTO = "";
        String sCC = "";
        String sBCC = "";
        sTO = mailTo.substring(pTO, eTO).trim();
        if (pCC >= 0) {
            sCC = mailTo.substring(pCC, eCC).trim();
        }
        if (pBCC >= 0) {
            sBCC = mailTo.substring(pBCC).trim();
        }
        if (log.isLoggable(Level.FINE)) {
            log.fine("sTO=" + sTO + ", sCC=" + sCC + ", sBCC=" + sBCC);
        }
        mailInfo.setTO(sTO);
        mailInfo.setCC(sCC);
        mailInfo.setBCC(sBCC);
    }
    
	/**
	 * Returns the first known project in the subject.
	 */
	private String findProjectInMailSubject(String subject) throws ExecutionException, InterruptedException {
	    // The key and the project name both match without regard to case and only as whole words;
	    // the first match in the projects' iteration order wins, and no match gives an empty
	    // string.
	    List<Project> projects = new ArrayList<>();
	    subject = subject.toLowerCase();
        for (Project project : fprojects.get().values()) {
            if (isWholeWordMatch(subject, project.getId().toLowerCase()) || 
                isWholeWordMatch(subject, project.getProjectName().toLowerCase())) {
                projects.add(project);
            }
        }
	    return projects.isEmpty() ? "" : projects.get(0).getId();
	}
	
	private boolean isWholeWordMatch(String text, String s) {
	    // Pattern.quote makes every character of the key or name literal; since . does not match
	    // line breaks, a subject with a newline before the word does not match.
	    return text.matches(".*\\b" + Pattern.quote(s) + "\\b.*");
	}

	@Override
	public List<IdName> getSubtaskTypes(Issue issue) throws Exception {
	    // Subtask types are offered only for an existing issue that is not itself of a subtask
	    // type; otherwise the list is empty.
	    List<IdName> ret = new ArrayList<>();
	    if (!issue.isNew()) {
	        Project project = (Project)issue.getProject();
	        if (project != null) {
	            List<IssueType> subtaskTypes = project.getIssueTypes().getSubTaskTypes();
	            if (!subtaskTypes.contains(issue.getType())) {
	                ret.addAll(project.getIssueTypes().getSubTaskTypes());
	            }
	        }
	    }
        return ret;
	}

    public TimeTracking.Config getTimeTrackingConfig() throws Exception {
        // Starts with default values and keeps them when the configuration request fails for any
        // reason; the failure is only logged.
        TimeTracking.Config ret = new TimeTracking.Config();
        try {
            ret = conn.get("configuration", new ProgressCallbackImpl())
            .thenCompose(jsobj -> {
                TimeTracking.Config config = TimeTracking.Config.fromJS(jsobj);
                CompletableFuture<TimeTracking.Config> fret = new CompletableFuture<>();
                fret.complete(config);
                return fret;
            }).get();
        } catch (Exception e) {
            log.log(Level.FINE, "Failed to read time tracking configuration", e);
            log.log(Level.INFO, "Failed to read time tracking configuration, use default values. " + e);
        }
        return ret;
    }
    
    @Override
    public String convertHtmlBodyToMarkup(String htmlBody) throws Exception {
        String ret = "";
        // Null or empty HTML gives an empty string; otherwise the built markup with surrounding
        // whitespace trimmed.
        if (!Default.value(htmlBody).isEmpty()) {
            ret = MarkupHelper.build(htmlBody).trim();
        }
        return ret;
    }
    
    @SuppressWarnings("unused")
    private CompletableFuture<JSObject> getCreateMetaFromFile() {
        CompletableFuture<JSObject> ret = new CompletableFuture<>();
        try {
            File createmeta_json = new File("c:\\temp\\example\\createmeta.json");
            List<String> lines = Files.readAllLines(createmeta_json.toPath(), Charset.forName("UTF-8"));
            String text = lines.stream().collect(Collectors.joining(" "));
            JSObject js = new JSObject(text);
            ret.complete(js);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public String getUserAsMention(IdName idn) {
        // Builds Jira mention markup: [~<id>] on a server, [~accountId:<id>] on cloud.
        StringBuilder sbuf = new StringBuilder();
        sbuf.append("[~");
        if (serverInfo.getDeploymentType() == ServerInfo.DeploymentType.CLOUD) {
            sbuf.append("accountId:");
        }
        sbuf.append(idn.getId());
        sbuf.append("]");
        return sbuf.toString();
    }
}
