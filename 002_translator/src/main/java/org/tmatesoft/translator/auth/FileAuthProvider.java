/*
 * Supplies authentication managers that are all built on one directory, plus one UUID that is
 * fixed at construction and returned for every location.
 */
package org.tmatesoft.translator.auth;

import app.commit.SvnUrl;

import java.io.File;

import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;

public class FileAuthProvider implements AuthProvider {

	public static FileAuthProvider create(File file, String uuid) {
		return new FileAuthProvider(file, uuid);
	}

	private final File directory;
	private final String uuid;

	public FileAuthProvider(File directory, String uuid) {
		this.directory = directory;
		this.uuid = uuid;
	}

	public ISVNAuthenticationManager getAuthenticationManager(String id) {
		// A null id yields no manager at all, rather than one bound to a null id.
		if (id == null) {
			return null;
		}

		return new FileAuthenticationManager(directory, id);
	}

	public String getUuid(SvnUrl location) {
		return uuid;
	}

}
