package com.torrinex.jiraddin;

import com.torrinex.itol.Globals;
import com.torrinex.itol.db.History;
import com.torrinex.itol.db.Issue;
import com.torrinex.itol.db.Profile;
import com.torrinex.itol.db.ProgressCallbackImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import standin.jira.JiraStandIn;

/**
 * Starts the Jira stand-in on a free loopback port and an add-in connected to it the way the host
 * does: new IssueServiceImpl, setProfile, initialize. A test class that extends it gets one of each.
 */
public abstract class JiraFixture {

	protected static JiraStandIn jira;
	protected static IssueServiceImpl srv;

	private static final List<JiraStandIn> started = new ArrayList<>();

	@BeforeAll
	static void startClass() throws Exception {
		jira = startJira(false);
		srv = service(jira);
	}

	@AfterAll
	static void stopClass() {
		started.forEach(JiraStandIn::stop);
		started.clear();
	}

	/** A new stand-in with fresh seed data, answering as Jira Server or Cloud, stopped after the class. */
	public static JiraStandIn startJira(boolean cloud) {
		JiraStandIn j = JiraStandIn.start(0, cloud);
		started.add(j);
		return j;
	}

	/** A new progress callback. */
	public static ProgressCallbackImpl cb() {
		return new ProgressCallbackImpl();
	}

	/** The issue's history, waited for. */
	@SuppressWarnings("unchecked")
	public static History history(Issue issue) throws Exception {
		return ((CompletableFuture<History>) issue.getPropertyValue("IssueProperty.History", null)).get();
	}

	/** A profile of the seed user alice, also made the host's current profile. */
	public static Profile profile(JiraStandIn jira, String password) throws Exception {
		Profile profile = new Profile();
		profile.setServiceUrl(jira.getBaseUrl());
		profile.setUserName("alice");
		profile.setEncryptedPassword(password);
		profile.setTempDir(Files.createTempDirectory("jiraddin-test").toString());
		Globals.getAppInfo().getConfig().setCurrentProfile(profile);
		return profile;
	}

	/** An initialized issue service for the given profile. */
	public static IssueServiceImpl service(Profile profile) throws Exception {
		IssueServiceImpl srv = new IssueServiceImpl(new File(profile.getTempDir()), new ArrayList<>());
		srv.setProfile(profile);
		srv.initialize(cb());
		return srv;
	}

	/** An initialized issue service of alice against the given stand-in. */
	public static IssueServiceImpl service(JiraStandIn jira) throws Exception {
		return service(profile(jira, "alice-pw"));
	}
}
