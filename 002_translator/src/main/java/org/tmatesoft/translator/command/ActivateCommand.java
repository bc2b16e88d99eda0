/*
 * Activates a registration key on an existing installation and then installs the license file as
 * the binary in the backup directory. execute runs prepare, registerKey and replaceBinaries in
 * that order. registerKey records the key in the installation's sync session and may pick a
 * licensed repository whose stored session and license record also receive the key. It then runs a
 * strict license validator and saves only if no check throws. Finally the merge policy is told
 * about the registration. replaceBinaries moves the old binary aside first, so it can be put back
 * if the copy fails.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.licensing.LicenseDataException;
import org.tmatesoft.translator.licensing.LicenseRecord;
import org.tmatesoft.translator.licensing.LicensedRepository;
import org.tmatesoft.translator.licensing.StorageAccess;
import org.tmatesoft.translator.licensing.Violation;
import org.tmatesoft.translator.logging.DebugLog;
import org.tmatesoft.translator.process.CommandBase;
import org.tmatesoft.translator.process.MergePolicy;
import org.tmatesoft.translator.registration.SyncSession;
import org.tmatesoft.translator.util.InstallationException;
import org.tmatesoft.translator.util.InvalidInputException;
import org.tmatesoft.translator.util.ProductVersion;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.ViolationReport;
import org.tmatesoft.translator.util.ViolationsException;

import app.mibelio.core.FileUtils;
import app.mibelio.errors.AppException;

public class ActivateCommand extends CommandBase<ActivateCommand> {

    /**
     * Defaults to MergePolicy.DEFAULT, and prepare restores that default if a caller set it to
     * null, because registerKey calls onRegistered on it without a null check.
     */
    private MergePolicy mergePolicy;
    /**
     * When true, validator violations no longer abort registration; they are still written to the
     * report file.
     */
    private boolean force;

    public ActivateCommand(CommandContext context) {
        super(context);

        this.mergePolicy = MergePolicy.DEFAULT;
        this.force = false;
    }

    @Override
    protected ActivateCommand self() {
        return this;
    }

    public MergePolicy getMergePolicy() {
        return mergePolicy;
    }

    public ActivateCommand setMergePolicy(MergePolicy value) {
        this.mergePolicy = value;
        return self();
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    @Override
    protected ActivateCommand prepare() throws TranslatorException {
        if (getMergePolicy() == null) {
            setMergePolicy(MergePolicy.DEFAULT);
        }
        return super.prepare();
    }

    public void execute() throws TranslatorException {
        prepare();

        registerKey();

        replaceBinaries();
    }

    public void registerKey() throws TranslatorException {
        // The checks run in this order: a key is present, the product is installed, and the key
        // has an id. Each failure throws before any session state is changed.
        if (getRegistrationKey() == null) {
            throw InvalidInputException.create("No registration key provided.");
        }

        if (!getInstallation().isInstalled()) {
            throw InstallationException.create("%s is not yet installed at '%s'.", ProductVersion.current().getProductName(), getInstallPath());
        }

        String keyId = getRegistrationKey().getKeyId();
        if (keyId == null) {
            throw InvalidInputException.create("Invalid registration key.");
        }

        SyncSession syncSession = getInstallation().getSyncSession();
        // sameKey decides whether the key date is reset: re-registering the key already named in
        // the session keeps its date, while a different key gets the current time.
        boolean sameKey = keyId.equals(syncSession.getKeyName());

        Credentials credentials = syncSession.getCredentials();
        // Falls back to the installation's credentials and stores them in the session, so the
        // getSyncSession(credentials) calls below use the same ones.
        if(credentials == null) {
            credentials = getInstallation().getCredentials();
            syncSession.setCredentials(credentials);
        }
        syncSession.setRegistrationKey(getRegistrationKey());
        if(!sameKey) {
            syncSession.setKeyDate(keyId, new Date());
        }
        try {
            syncSession.setKeyValue(keyId, getRegistrationKey().getKeyValue());
            syncSession.setKeyOwner(keyId, getRegistrationKey().getKeyOwner());
            syncSession.setKeyLevel(keyId, getRegistrationKey().getKeyLevel());
        } catch (LicenseDataException e) {
            throw TranslatorException.wrap(e);
        }

        // mergeUid selects the repository whose stored session and license record receive the new
        // key. A renewal reuses an existing repository only if its license record and session are
        // both valid. Any other key targets the current repository. A null result skips the merge
        // block.
        LicensedRepository mergeUid = null;
        if (getRegistrationKey().isRenewal()) {
            LicensedRepository basicUid = getLicenses().findExistingRepository();
            if (basicUid != null) {
                StorageAccess storage = getLicenses().open(basicUid);
                LicenseRecord basicLicense = storage.getLicenseRecord(keyId);
                SyncSession basicSyncSession = storage.getSyncSession(credentials);
                if (basicLicense.isValid() && basicSyncSession.isValid()) {
                    mergeUid = basicUid;
                }
            }
        } else {
            mergeUid = getLicenses().getCurrentRepository();
        }

        SyncSession mergeSyncSession = null;
        LicenseRecord mergeLicense = null;
        if (mergeUid != null) {
            StorageAccess storage = getLicenses().open(mergeUid);
            mergeSyncSession = storage.getSyncSession(credentials);
            mergeLicense = storage.getLicenseRecord(keyId);
            try {
                // A load failure caused by an IOException is reported as an invalid key; any other
                // failure is logged and rethrown unchanged.
                mergeSyncSession.load();
                mergeLicense.load();
            } catch (TranslatorException e) {
                DebugLog.getInstance().error(e);
                Throwable cause = e.getCause();
                if (cause != null && cause instanceof IOException) {
                    throw createInvalidKeyException();
                } else {
                    throw e;
                }
            }
            // The stored session takes over the new session's data, and the license record is tied
            // to the new key and session. The new session then points back at the chosen
            // repository.
            mergeSyncSession.copyFrom(syncSession);
            mergeLicense.setRegistrationKey(getRegistrationKey());
            mergeLicense.setSyncSession(syncSession);
            syncSession.setLicensedRepository(mergeUid);
        }

        LicenseValidator licenseValidator = getInstallation().getValidator();
        // Strict mode with the five checks below; the license record handed over is null when no
        // merge repository was chosen.
        licenseValidator.setStrict(true);
        licenseValidator.setSyncSession(syncSession);
        licenseValidator.setLicenseRecord(mergeLicense);
        licenseValidator.setInstalledVersion(detectInstalledVersion());
        licenseValidator.addCheck(Violation.SUPPORTED_VERSIONS_MISMATCH);
        licenseValidator.addCheck(Violation.UPGRADE_UNTIL_LIMIT_EXCEEDED);
        licenseValidator.addCheck(Violation.REPOSITORIES_LIMIT_EXCEEDED);
        licenseValidator.addCheck(Violation.LICENSE_EXPIRED);
        licenseValidator.addCheck(Violation.SUPPORTED_REPOSITORY_ID_MISMATCH);

        List<Violation> management = licenseValidator.getViolations();
        boolean violated = !management.isEmpty();
        // Violations abort only without force; the license and session validity checks that follow
        // apply even when force is set.
        if (!isForce() && violated) {
            throw createViolationException(management);
        }
        if (mergeLicense != null && !mergeLicense.isValid()) {
            throw createInvalidKeyException();
        }
        if (mergeSyncSession != null && !mergeSyncSession.isValid()) {
            throw createInvalidKeyException();
        }

        // Nothing is saved until every check above has passed; the new session is saved first,
        // then the merged session and license record.
        syncSession.save();
        if (mergeSyncSession != null) {
            mergeSyncSession.save();
        }
        if (mergeLicense != null) {
            mergeLicense.save();
        }

        // The report is written even when the list is empty; with force set it records the
        // violations that were overridden.
        ViolationReport report = new ViolationReport(getBackupDirectory().getReportFile());
        report.setViolations(management);
        report.write();

        // The current repository's license record is loaded after the saves above. Its repository
        // count goes to the merge policy together with the key's registered-since and
        // registered-until dates.
        LicensedRepository basicUid = getLicenses().getCurrentRepository();

        StorageAccess basicStorage = getLicenses().open(basicUid);

        LicenseRecord basicLicense = basicStorage.getLicenseRecord(keyId);
        basicLicense.load();

        final int size = basicLicense.getRepositories().size();
        getMergePolicy().onRegistered(
                getRegistrationKey(),
                syncSession.getRegisteredSince(keyId),
                syncSession.getRegisteredUntil(keyId),
                size
        );
    }

    /**
     * Returns null when no binary is found at the install path or when reading its version throws
     * anything; the validator is then given a null version.
     */
    private ProductVersion detectInstalledVersion() {
        try {
            File binary = getInstallation().getBinaries().getLocator().findBinary(getInstallPath());
            if (binary == null) {
                return null;
            }
            return ProductVersion.fromBinary(binary);
        } catch (Throwable error) {
            DebugLog.getInstance().report(error, "Failed to determine installed binaries version");
            return null;
        }
    }

    /**
     * Does nothing when there is no license file. The existing binary is renamed to a unique
     * .backup file, and the license file is copied to the binary path. The backup is restored only
     * if the copy throws; errors here are logged, not thrown.
     */
    private void replaceBinaries() {
        File source = getLicenseFile();
        if (source == null) {
            return;
        }

        File target = getBackupDirectory().getBinaryFile();
        File backup = createBackup();
        try {
            FileUtils.copyFile(source, target);
        } catch (AppException ee) {
            // put the previous binary back when the copy fails
            restoreFromBackup(backup);
        }
        if (backup != null) {
            try {
                FileUtils.delete(backup);
            } catch (AppException ee) {
                DebugLog.getInstance().error(ee);
            }
        }
    }

    /**
     * Returns null when there is no binary to move or when creating or renaming the backup fails;
     * with a null backup, restoreFromBackup has nothing to restore.
     */
    private File createBackup() {
        final File binary = getBackupDirectory().getBinaryFile();
        if (!binary.exists()) {
            return null;
        }
        final File backup;
        try {
            backup = SVNFileUtil.createUniqueFile(binary.getParentFile(), binary.getName(), ".backup", false);
        } catch (SVNException se) {
            DebugLog.getInstance().error(se);
            return null;
        }
        try {
            SVNFileUtil.rename(binary, backup);
        } catch (SVNException se) {
            DebugLog.getInstance().error(se);
            return null;
        }
        return backup;
    }

    /**
     * Deletes whatever the failed copy left at the binary path, then renames the backup back into
     * place; each step logs its own failure and carries on.
     */
    private void restoreFromBackup(File backup) {
        if (backup == null) {
            return;
        }
        final File binary = getBackupDirectory().getBinaryFile();
        try {
            FileUtils.delete(binary);
        } catch (AppException ee) {
            DebugLog.getInstance().error(ee);
        }
        try {
            SVNFileUtil.rename(backup, binary);
        } catch (SVNException se) {
            DebugLog.getInstance().error(se);
        }
    }

    private TranslatorException createViolationException(List<Violation> management) {
        return new ViolationsException("Invalid registration key provided:", management);
    }

}
