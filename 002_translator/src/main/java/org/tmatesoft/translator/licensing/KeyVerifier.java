package org.tmatesoft.translator.licensing;

/**
 * Stand-in. A registration key is genuine only when its signature checks out against the maker's
 * signing key, which cannot be had here. So this verifier refuses every key: a key that it
 * refuses carries no data, and no record or session holding it is valid.
 */
public final class KeyVerifier {

    private KeyVerifier() {
    }

    public static boolean verify(String keyText) {
        return false;
    }
}
