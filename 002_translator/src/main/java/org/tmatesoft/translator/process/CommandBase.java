package org.tmatesoft.translator.process;

import java.io.File;

import org.tmatesoft.translator.command.BackupDirectory;
import org.tmatesoft.translator.command.CommandContext;
import org.tmatesoft.translator.command.RepositoryLayout;
import org.tmatesoft.translator.licensing.LicensedRepository;
import org.tmatesoft.translator.licensing.Licenses;
import org.tmatesoft.translator.licensing.RegistrationKey;
import org.tmatesoft.translator.util.InvalidInputException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Base of the commands that work on the program's installation in a repository. prepare finds
 * the installation and its licences; the getters that need them are valid after it.
 */
public abstract class CommandBase<T extends CommandBase<T>> {

    private final CommandContext context;
    private RegistrationKey registrationKey;
    private Installation installation;
    private Licenses licenses;

    protected CommandBase(CommandContext context) {
        this.context = context;
    }

    protected abstract T self();

    protected T prepare() throws TranslatorException {
        RepositoryLayout layout = context.getRepositoryLayout();
        installation = new Installation(layout, getLicenseFile());
        licenses = new Licenses(new LicensedRepository(layout.getRepositoryDir().getPath(), layout.getSubgitDir()));
        return self();
    }

    public RegistrationKey getRegistrationKey() {
        return registrationKey;
    }

    public T setRegistrationKey(RegistrationKey registrationKey) {
        this.registrationKey = registrationKey;
        return self();
    }

    public Installation getInstallation() {
        return installation;
    }

    public File getInstallPath() {
        return context.getRepositoryLayout().getRepositoryDir();
    }

    public Licenses getLicenses() {
        return licenses;
    }

    public File getLicenseFile() {
        return context.getLicenseFile();
    }

    /**
     * The run directory of the repository, where the licence file is copied to and the report
     * is written.
     */
    public BackupDirectory getBackupDirectory() {
        return new BackupDirectory(getLicenseFile(), context.getRepositoryLayout().getRunDir());
    }

    protected TranslatorException createInvalidKeyException() {
        return InvalidInputException.create("Invalid registration key.");
    }
}
