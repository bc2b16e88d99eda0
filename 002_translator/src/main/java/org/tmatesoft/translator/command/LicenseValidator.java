package org.tmatesoft.translator.command;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.tmatesoft.translator.licensing.LicenseRecord;
import org.tmatesoft.translator.licensing.Violation;
import org.tmatesoft.translator.registration.SyncSession;
import org.tmatesoft.translator.util.ProductVersion;

/**
 * Tells which of the checks asked for a registration breaks. The terms come from the session's
 * key, so a key that does not check out decides no term: in strict mode it breaks every check,
 * otherwise none.
 */
public class LicenseValidator {

    private final Set<Violation> checks = new LinkedHashSet<Violation>();
    private boolean strict;
    private SyncSession syncSession;
    private LicenseRecord licenseRecord;
    private ProductVersion installedVersion;

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public void setSyncSession(SyncSession syncSession) {
        this.syncSession = syncSession;
    }

    public void setLicenseRecord(LicenseRecord licenseRecord) {
        this.licenseRecord = licenseRecord;
    }

    public void setInstalledVersion(ProductVersion installedVersion) {
        this.installedVersion = installedVersion;
    }

    public void addCheck(Violation violation) {
        checks.add(violation);
    }

    public List<Violation> getViolations() {
        List<Violation> violations = new ArrayList<Violation>();
        boolean decided = syncSession != null && syncSession.isValid()
                && (licenseRecord == null || licenseRecord.isValid());
        for (Violation check : checks) {
            if (!decided) {
                if (strict) {
                    violations.add(check);
                }
            } else if (isBroken(check)) {
                violations.add(check);
            }
        }
        return violations;
    }

    /**
     * A term the validator has no data for is broken only in strict mode.
     */
    private boolean isBroken(Violation check) {
        if (check == Violation.LICENSE_EXPIRED) {
            Date until = syncSession.getRegisteredUntil(syncSession.getKeyName());
            return until == null ? strict : until.before(new Date());
        }
        if (check == Violation.SUPPORTED_VERSIONS_MISMATCH) {
            return installedVersion == null ? strict : false;
        }
        return strict;
    }
}
