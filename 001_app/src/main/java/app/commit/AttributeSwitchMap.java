/*
 * Maps each RuleFileType ordinal to a case number: GIT_ATTRIBUTES to 1, GIT_IGNORE to 2, and any
 * other constant to 0. Each entry has its own try, so a constant missing at runtime skips only
 * itself.
 */
package app.commit;

import app.mibelio.core.config.rules.RuleFileType;

class AttributeSwitchMap {
    static final int[] TYPE_ORDINALS = new int[RuleFileType.values().length];

    static {
        try {
            TYPE_ORDINALS[RuleFileType.GIT_ATTRIBUTES.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            TYPE_ORDINALS[RuleFileType.GIT_IGNORE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
    }

}
