/*
 * Contract for getting SVNKit authentication managers by id and repository UUIDs by SVN location.
 */
package org.tmatesoft.translator.auth;

import app.commit.SvnUrl;

import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;

public interface AuthProvider {

	ISVNAuthenticationManager getAuthenticationManager(String id);

	String getUuid(SvnUrl location);

}
