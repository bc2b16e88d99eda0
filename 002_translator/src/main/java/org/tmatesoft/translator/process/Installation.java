package org.tmatesoft.translator.process;

import java.io.File;

import org.tmatesoft.translator.command.Credentials;
import org.tmatesoft.translator.command.LicenseValidator;
import org.tmatesoft.translator.command.RepositoryLayout;
import org.tmatesoft.translator.registration.SyncSession;

/**
 * The program as installed in a repository: installed once the repository is configured.
 */
public class Installation {

    private final RepositoryLayout layout;
    private final SyncSession syncSession;

    public Installation(RepositoryLayout layout, File licenseFile) {
        this.layout = layout;
        this.syncSession = new SyncSession(licenseFile);
    }

    public boolean isInstalled() {
        return layout.getConfigFile().isFile();
    }

    /**
     * The registration of the user running the program, kept in the licence file.
     */
    public SyncSession getSyncSession() {
        return syncSession;
    }

    public Credentials getCredentials() {
        return Credentials.current();
    }

    public LicenseValidator getValidator() {
        return new LicenseValidator();
    }

    public Installation getBinaries() {
        return this;
    }

    public Installation getLocator() {
        return this;
    }

    /**
     * The first jar in the installation's lib directory, or null.
     */
    public File findBinary(File installPath) {
        File[] jars = layout.getLibDir().listFiles((dir, name) -> name.endsWith(".jar"));
        return jars == null || jars.length == 0 ? null : jars[0];
    }
}
