/*
 * Builds Subversion repositories for tests by running svnadmin, svnmucc and svn as child
 * processes. create makes an empty repository and then commits all requested directories in a
 * single svnmucc call, so they all land in revision 1. run throws with the command's merged output
 * when it exits nonzero, while svn returns its trimmed output without checking the exit status.
 */
package app.commit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Makes SVN repositories for tests with Subversion's own tools.
 */
final class SvnRepos {

    private SvnRepos() {
    }

    /**
     * A new repository at dir, with the directories made in its first revision.
     */
    static SvnUrl create(File dir, String... dirs) throws IOException, InterruptedException {
        run("svnadmin", "create", dir.getAbsolutePath());
        SvnUrl url = SvnUrl.fromFile(dir);
        // With no directories there is no commit, and the repository stays at revision 0.
        if (dirs.length > 0) {
            // -U sets the repository root, so each mkdir path is relative to it.
            List<String> command = new ArrayList<String>(Arrays.asList("svnmucc", "-m", "layout", "-U", url.toString()));
            for (String path : dirs) {
                command.add("mkdir");
                command.add(path);
            }
            run(command.toArray(new String[0]));
        }
        return url;
    }

    static void run(String... command) throws IOException, InterruptedException {
        // Merging stderr into stdout lets one read drain both streams, and the error text ends up
        // in the exception message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, because a child that fills the pipe would
        // otherwise block and never exit.
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + " failed: " + output);
        }
    }

    /**
     * What svn prints, with its errors.
     */
    static String svn(String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 1];
        command[0] = "svn";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
        process.waitFor();
        return output.trim();
    }
}
