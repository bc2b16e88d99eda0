/*
 * Stores one mapping per local ref in a config section named after the ref, with remote, target
 * and disabled keys. Each method reads the repository's config afresh through config(). Each
 * change is saved at once, and an IO failure is rethrown as AppException.
 */
package app.mibelio.core;

import java.io.IOException;

import org.eclipse.jgit.lib.StoredConfig;

import app.commit.Ancestor;
import app.commit.RefName;
import app.commit.TransportType;
import app.mibelio.errors.AppException;

/**
 * Keeps the mappings in the repository config, a [svn-mapping "local ref"] section each with the
 * remote, the target and a disabled flag.
 */
public class TagNameResolver implements TagResolver {

    private static final String SECTION = "svn-mapping";

    private final MibeLioRepository repo;

    public TagNameResolver(MibeLioRepository repo) {
        this.repo = repo;
    }

    @Override
    public RefName findTarget(RefName ref) {
        StoredConfig config = config();
        // Disabling hides the target without removing it, so enable brings back the same remote
        // and target.
        if (config.getBoolean(SECTION, ref.getName(), "disabled", false)) {
            return null;
        }
        return RefName.parse(config.getString(SECTION, ref.getName(), "target"));
    }

    @Override
    public void disable(RefName ref) {
        config().setBoolean(SECTION, ref.getName(), "disabled", true);
        save();
    }

    @Override
    public void enable(RefName ref) {
        // Only the flag is removed, so enabling a ref that was never disabled changes nothing but
        // still saves.
        config().unset(SECTION, ref.getName(), "disabled");
        save();
    }

    @Override
    public TransportType getMapping(RefName ref) {
        String remote = config().getString(SECTION, ref.getName(), "remote");
        return remote == null ? null : new TransportType(remote);
    }

    @Override
    public void clear(RefName ref) {
        // Removes the remote, the target and the disabled flag together, unlike disable.
        config().unsetSection(SECTION, ref.getName());
        save();
    }

    @Override
    public void set(RefName ref, TransportType transport, RefName target) {
        StoredConfig config = config();
        // The disabled flag is left as it is, so giving a disabled ref a new target keeps it
        // disabled.
        config.setString(SECTION, ref.getName(), "remote", transport.toString());
        config.setString(SECTION, ref.getName(), "target", target.getName());
        save();
    }

    @Override
    public void setNode(RefName ref, TransportType transport, Ancestor binding) {
        set(ref, transport, binding.getRef());
    }

    private StoredConfig config() {
        return repo.getRepository().getConfig();
    }

    private void save() {
        try {
            config().save();
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
    }
}
