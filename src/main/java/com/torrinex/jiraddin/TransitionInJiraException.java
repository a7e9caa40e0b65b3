package com.torrinex.jiraddin;

/**
 * A workflow transition that needs a screen in Jira. The message is the transition name, the
 * additional action opens the issue in Jira.
 */
public class TransitionInJiraException extends Exception {

	private static final long serialVersionUID = -2517744880385938563L;

	private final transient Runnable additionalAction;

	public TransitionInJiraException(Runnable additionalAction, String transitionName) {
		super(transitionName);
		this.additionalAction = additionalAction;
	}

	public Runnable getAdditionalAction() {
		return additionalAction;
	}
}
