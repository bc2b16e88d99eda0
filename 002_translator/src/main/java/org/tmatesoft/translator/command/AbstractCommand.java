/*
 * Base for commands that run against a shared CommandContext. The repository layout, license file
 * and logger are read straight from that context. Settings, mode and listener belong to each
 * command and fall back to their DEFAULT constants while unset. Most setters return the command so
 * calls can be chained, as withDefaults does. configure returns the command unchanged, and
 * subclasses supply run.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.tmatesoft.translator.cli.CommandOptions;
import org.tmatesoft.translator.process.Mode;
import org.tmatesoft.translator.process.options.Settings;
import org.tmatesoft.translator.util.Logger;
import org.tmatesoft.translator.util.TranslatorException;

public abstract class AbstractCommand {

    protected static final String ENCODING = "UTF-8";

    private final CommandContext context;

    /**
     * Left null until setSettings is called; getSettings then reports Settings.DEFAULT rather than
     * null, and getMode and getListener treat their fields the same way.
     */
    private Settings settings;
    private Mode mode;
    private SyncStrategy listener;
    private boolean enabled;

    protected AbstractCommand(CommandContext context) {
        this.context = context;
        // Commands start enabled; only setEnabled(false) clears the flag.
        this.enabled = true;
    }

    public abstract void run() throws TranslatorException;

    protected CommandContext getContext() {
        return context;
    }

    public RepositoryLayout getRepository() {
        return context.getRepositoryLayout();
    }

    public File getLicenseFile() {
        return context.getLicenseFile();
    }

    public Logger getLogger() {
        return context.getLogger();
    }

    public Settings getSettings() {
        if (settings == null) {
            return Settings.DEFAULT;
        }
        return settings;
    }

    public AbstractCommand setSettings(Settings settings) {
        this.settings = settings;
        return this;
    }

    public Mode getMode() {
        if (mode == null) {
            return Mode.DEFAULT;
        }
        return mode;
    }

    public AbstractCommand setMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    public SyncStrategy getListener() {
        if (listener == null) {
            return SyncStrategy.DEFAULT;
        }
        return listener;
    }

    /**
     * Unlike the other setters this returns void, so it cannot appear inside a chain such as
     * withDefaults.
     */
    public void setListener(SyncStrategy listener) {
        this.listener = listener;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public AbstractCommand setEnabled(boolean value) {
        this.enabled = value;
        return this;
    }

    /**
     * Stores the DEFAULT values in the fields instead of relying on the getters' null fallback,
     * and re-enables the command; the listener is left as it was.
     */
    public AbstractCommand withDefaults() {
        return setSettings(Settings.DEFAULT)
               .setMode(Mode.DEFAULT)
               .setEnabled(true);
    }

    public AbstractCommand configure(CommandOptions options) {
        return this;
    }

    // falls back to "localhost" unless the host name is fully qualified
    protected static String getLocalHostName() {
        // Every failure path, including UnknownHostException, yields the same "localhost" string,
        // so callers never receive an exception or null.
        try {
            InetAddress address = InetAddress.getLocalHost();
            if (address == null) {
                return "localhost";
            }
            String name = address.getHostName();
            if (name == null) {
                return "localhost";
            }
            // For example, a bare name such as "build01" has no dot and is replaced, while
            // "build01.corp.local" is returned as it is.
            if (!name.contains(".")) {
                return "localhost";
            }
            return name;
        } catch (UnknownHostException uhe) {
            return "localhost";
        }
    }

}
