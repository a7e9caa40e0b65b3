// Stand-in for the host application's class com.torrinex.itol.db.Config (the host is not in this repo).
package com.torrinex.itol.db;

/**
 * The host's configuration: the profile in use.
 */
public class Config {

	private Profile currentProfile = new Profile();

	public Profile getCurrentProfile() {
		return currentProfile;
	}

	public void setCurrentProfile(Profile currentProfile) {
		this.currentProfile = currentProfile;
	}
}
