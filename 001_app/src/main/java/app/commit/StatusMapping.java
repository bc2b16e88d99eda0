/*
 * Maps each WorkingCopyStatus ordinal to a case number from 1 to 6, in the order NOT_INITIALIZED,
 * UNKNOWN, URL_MISMATCH, OK, SWITCHED, NO_HEAD; other constants map to 0. Each assignment has its
 * own try, so a constant missing at runtime leaves only its slot at 0.
 */
package app.commit;

class StatusMapping {
    static final int[] STATUS_ORDINALS = new int[WorkingCopyStatus.values().length];

    static {
        try {
            STATUS_ORDINALS[WorkingCopyStatus.NOT_INITIALIZED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            STATUS_ORDINALS[WorkingCopyStatus.UNKNOWN.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            STATUS_ORDINALS[WorkingCopyStatus.URL_MISMATCH.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            STATUS_ORDINALS[WorkingCopyStatus.OK.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            STATUS_ORDINALS[WorkingCopyStatus.SWITCHED.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            STATUS_ORDINALS[WorkingCopyStatus.NO_HEAD.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
    }
}
