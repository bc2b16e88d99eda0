package app.commit;

/**
 * Maps SubmoduleStatus ordinals to case numbers 1 to 6. Unlisted slots stay 0.
 */
class StatusMapping {
    static final int[] STATUS_ORDINALS = new int[SubmoduleStatus.values().length];

    static {
        try {
            STATUS_ORDINALS[SubmoduleStatus.NOT_INITIALIZED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            STATUS_ORDINALS[SubmoduleStatus.UNKNOWN.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            STATUS_ORDINALS[SubmoduleStatus.URL_MISMATCH.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            STATUS_ORDINALS[SubmoduleStatus.OK.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            STATUS_ORDINALS[SubmoduleStatus.SWITCHED.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            STATUS_ORDINALS[SubmoduleStatus.NO_HEAD.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
    }
}
