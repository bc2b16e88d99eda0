package org.tmatesoft.translator.svn;

import java.io.File;

import org.tmatesoft.translator.config.RepositoryHandle;
import org.tmatesoft.translator.logging.Log;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.ValidationException;

/**
 * A command run against an SVN repository directory. The base run checks that the directory is an
 * SVN repository and drops the translator's sync state kept in it, so it is built anew.
 */
public class SvnCommand {

    private final SvnContext context;

    public SvnCommand(SvnContext context) {
        this.context = context;
    }

    public SvnContext getContext() {
        return context;
    }

    public void execute() throws TranslatorException {
        SvnRepository repository = (SvnRepository) context.getRepositoryLayout();
        File dir = repository.getRepositoryDir();
        if (!new File(dir, "format").isFile() || !repository.getDbDir().isDirectory()) {
            throw ValidationException.create("'%s' is not an SVN repository.", dir);
        }
        Log.get().info("Dropping the sync state of '%s'.", dir);
        FileUtil.deleteDirectory(repository.getRunDir());
    }

    /**
     * Writes the configuration back when the repository has one.
     */
    protected void updateConfig(RepositoryHandle config) throws TranslatorException {
        if (config.getConfig().getFile().isFile()) {
            config.save();
        }
        context.refresh();
    }
}
