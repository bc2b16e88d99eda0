package org.tmatesoft.translator.auth;

import core.sync.engine.api.model.RemoteUrl;

import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;

/**
 * Supplies SVN authentication per id and a repository uuid per remote location.
 */
public interface AuthProvider {

	ISVNAuthenticationManager getAuthenticationManager(String id);

	String getUuid(RemoteUrl location);

}
