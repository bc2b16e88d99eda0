/*
 * Config handle over a TranslatorConfig opened from a repository's config file and directory,
 * presenting exactly one group.
 */
package org.tmatesoft.translator.git;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.tmatesoft.translator.config.GroupConfig;
import org.tmatesoft.translator.config.GroupDefaults;
import org.tmatesoft.translator.config.RepositoryHandle;
import org.tmatesoft.translator.config.TranslatorConfig;

public class RepositoryLayout extends RepositoryHandle {

	protected RepositoryLayout(TranslatorConfig config) {
		super(config);
	}

	/**
	 * Both factories open the config the same way. They differ only in which type supplies the
	 * file and directory.
	 */
	public static RepositoryLayout fromArea(org.tmatesoft.translator.command.RepositoryLayout area) {
		File configFile = area.getConfigFile();
		File directory = area.getDirectory();
		return new RepositoryLayout(TranslatorConfig.open(configFile, directory));
	}

	public static RepositoryLayout fromRepository(GitRepository repository) {
		File configFile = repository.getConfigFile();
		File directory = repository.getDirectory();
		return new RepositoryLayout(TranslatorConfig.open(configFile, directory));
	}

	@Override
	public List listGroups() {
		return Collections.singletonList("default");
	}

	@Override
	public GroupConfig getGroup(String groupName) {
		// groupName is ignored: every name gets a GroupConfig on the same config, with the default
		// source and target.
		return new GroupConfig(getConfig(), GroupDefaults.DEFAULT_SOURCE, GroupDefaults.DEFAULT_TARGET, null);
	}

}
