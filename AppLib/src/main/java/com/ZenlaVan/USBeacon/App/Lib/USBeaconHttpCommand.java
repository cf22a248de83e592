/*
 * Builds request URLs for a server base set at construction, for subclasses that pass an action
 * and alternating names and values to _url.
 */
package com.ZenlaVan.USBeacon.App.Lib;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class USBeaconHttpCommand {
	private String mDomain;

	public USBeaconHttpCommand(String domain) {
		mDomain = domain;
	}

	/**
	 * domain + "/" + action, then "?name=value&name=value..." for each pair in order, each value
	 * URL-encoded as UTF-8.
	 */
	protected String _url(String action, String... namesAndValues) {
		StringBuilder url = new StringBuilder(mDomain + "/" + action);
		// Stops before an odd trailing name, which is dropped; with no pairs only domain/action is
		// returned.
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			url.append(0 == i ? "?" : "&").append(namesAndValues[i]).append("=");
			try {
				url.append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return url.toString();
	}
}
