package org.tmatesoft.translator.cli;

import java.io.PrintStream;

import org.tmatesoft.translator.util.ProgramInfo;

/**
 * The start of the program: takes the command word and runs the command class it names.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) {
        System.exit(run(args, System.out, System.err));
    }

    static int run(String[] args, PrintStream out, PrintStream err) {
        String word = args.length == 0 ? "" : args[0];
        if (word.isEmpty() || word.equals("help") || word.equals("--help")) {
            printUsage(out);
            return 0;
        }
        err.println("Unknown command: '" + word + "'");
        printUsage(err);
        return 1;
    }

    static void printUsage(PrintStream out) {
        String name = ProgramInfo.getInstance().getExecutableName();
        out.println("usage: " + name + " <command> [options]");
        out.println();
        out.println("commands:");
        out.println("  configure    configure a Git repository to mirror an SVN repository");
        out.println("  fetch        fetch SVN revisions and send new Git commits (--rebuild: build anew)");
        out.println("  uninstall    remove the mirror from a repository");
        out.println("  register     register a key");
    }
}
