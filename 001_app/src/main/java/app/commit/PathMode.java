/*
 * Two-valued path mode: INCLUDING or EXCLUDING.
 */
package app.commit;

public enum PathMode {
    INCLUDING,

    EXCLUDING
}
