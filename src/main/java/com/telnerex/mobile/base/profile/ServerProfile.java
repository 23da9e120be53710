/*
 * Holds a list of names together with one PathCrumb server, as plain fields with getters and
 * setters and no validation.
 */
package com.telnerex.mobile.base.profile;

import com.telnerex.mobile.base.model.PathCrumb;

import java.util.List;

public class ServerProfile {

	List<String> names;

	PathCrumb server;

	public List<String> getNames() {
		return names;
	}

	public void setNames(List<String> names) {
		this.names = names;
	}

	public PathCrumb getServer() {
		return server;
	}

	public void setServer(PathCrumb server) {
		this.server = server;
	}
}
