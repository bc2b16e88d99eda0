package org.tmatesoft.translator.process;

import java.util.Date;

import org.tmatesoft.translator.licensing.RegistrationKey;
import org.tmatesoft.translator.logging.Log;

/**
 * Told when a key has been registered. DEFAULT logs it.
 */
public interface MergePolicy {

    MergePolicy DEFAULT = (key, since, until, repositories) -> Log.get().info(
            "Registered key %s from %s until %s for %d repositories.", key.getKeyId(), since, until, repositories);

    void onRegistered(RegistrationKey key, Date since, Date until, int repositories);
}
