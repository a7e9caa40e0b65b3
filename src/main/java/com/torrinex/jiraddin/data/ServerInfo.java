/*
 * Holds the version, deployment type and title read from a JS server info object; the setters let
 * callers change each value afterwards.
 */
package com.torrinex.jiraddin.data;

import com.torrinex.jiraddin.connect.JSObject;

import java.io.Serializable;

public class ServerInfo implements Serializable {

	private static final long serialVersionUID = 6122419673529085393L;
	
	public enum DeploymentType {
		SERVER,
		CLOUD
	}
	
	private String version;
	private DeploymentType deploymentType;
	private String serverTitle;
	
	private ServerInfo(String version, DeploymentType deploymentType, String serverTitle) {
		super();
		this.version = version;
		this.deploymentType = deploymentType;
		this.serverTitle = serverTitle;
	}
	
	/**
	 * Unlike the other fromJS methods, a null argument is not checked and fails with a
	 * NullPointerException.
	 */
	public static ServerInfo fromJS(JSObject jsServerInfo) {
		String version = jsServerInfo.getString(".version");
		String deploymentTypeStr = jsServerInfo.getString(".deploymentType");
		String serverTitle = jsServerInfo.getString(".serverTitle");
		// The string is upper-cased before matching, so "cloud" or "Cloud" give CLOUD; any value
		// other than server or cloud makes valueOf throw IllegalArgumentException, and a missing
		// one throws NullPointerException.
		DeploymentType deploymentType = DeploymentType.valueOf(deploymentTypeStr.toUpperCase());
		return new ServerInfo(version, deploymentType, serverTitle);
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public DeploymentType getDeploymentType() {
		return deploymentType;
	}

	public void setDeploymentType(DeploymentType deploymentType) {
		this.deploymentType = deploymentType;
	}

	public String getServerTitle() {
		return serverTitle;
	}

	public void setServerTitle(String serverTitle) {
		this.serverTitle = serverTitle;
	}

}
