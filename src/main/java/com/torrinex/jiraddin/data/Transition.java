/*
 * Represents a workflow transition, holding whether it opens a screen and the status it leads to.
 * The entry's URL is the destination status icon. fromJS builds the display name from the
 * transition name and the target status name.
 */
package com.torrinex.jiraddin.data;

import com.torrinex.jiraddin.IdNameUrl;
import com.torrinex.jiraddin.connect.JSObject;

public class Transition extends IdNameUrl {

	private static final long serialVersionUID = -4132774150839912827L;
	
	private boolean hasScreen;
	private Status destStatus;

	/**
	 * destStatus must not be null, because its URL becomes this entry's URL.
	 */
	public Transition(String id, String name, boolean hasScreen, Status destStatus) {
		super(id, name, destStatus.getUrl());
		this.hasScreen = hasScreen;
		this.destStatus = destStatus;
	}
	
	public static Transition fromJS(JSObject jsTransition) {
		String transitionId = jsTransition.getString("id");
		boolean hasScreen = jsTransition.getBoolean("hasScreen");
		String transitionName = jsTransition.getString("name");
		JSObject transitionToStatus = jsTransition.getJSObject("to");
		Status destStatus = Status.fromJS(transitionToStatus);
		String imageUrl = transitionToStatus.getString("iconUrl");
		// The icon is set on the status before the constructor reads destStatus.getUrl, so this
		// order must be kept.
		destStatus.setUrl(imageUrl);
		// A transition named like its target keeps that name. A differently named one becomes
		// "Name -> Status", and a missing or empty name falls back to the status name.
		if (transitionName != null && !transitionName.isEmpty()) {
			if (!transitionName.contentEquals(destStatus.getName())) {
				transitionName = transitionName + " -> " + destStatus.getName();
			}
		}
		else {
			transitionName = destStatus.getName();
		}
		return new Transition(transitionId, transitionName, hasScreen, destStatus);
	}
	
	public boolean isHasScreen() {
		return hasScreen;
	}

	public void setHasScreen(boolean hasScreen) {
		this.hasScreen = hasScreen;
	}

	public Status getDestStatus() {
		return destStatus;
	}

	public void setDestStatus(Status destStatus) {
		this.destStatus = destStatus;
	}

}
