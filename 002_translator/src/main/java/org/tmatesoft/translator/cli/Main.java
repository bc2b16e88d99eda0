/*
 * Runs the command-line tool: run takes the first argument as a command word, sorts the rest into
 * options and operands, checks the word and that exactly one directory is given, then hands that
 * directory to configure, fetch, register, uninstall or the daemon. Help or no arguments prints
 * usage and returns 0, while every refusal or caught TranslatorException or RuntimeException
 * prints to the error stream and returns 1. main only turns run's result into the exit status, so
 * run can be called with other streams.
 */
package org.tmatesoft.translator.cli;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tmatesoft.translator.command.ActivateCommand;
import org.tmatesoft.translator.command.CommandContext;
import org.tmatesoft.translator.command.SyncStrategy;
import org.tmatesoft.translator.daemon.DaemonController;
import org.tmatesoft.translator.git.RepositoryConfig;
import org.tmatesoft.translator.git.SubGitRepository;
import org.tmatesoft.translator.licensing.RegistrationKey;
import org.tmatesoft.translator.svn.SvnRebuildCommand;
import org.tmatesoft.translator.svn.SvnRepository;
import org.tmatesoft.translator.util.ConfigContext;
import org.tmatesoft.translator.util.ProgramInfo;
import org.tmatesoft.translator.util.TranslatorException;

import app.commit.SvnUrl;

/**
 * The start of the program: takes the command word and runs the command class it names.
 */
public final class Main {

    /**
     * Options that take the next argument as their value; any other argument starting with -- is a
     * flag stored with an empty value.
     */
    private static final String[] VALUE_OPTIONS = {"--svn-url", "--prefix", "--authors-file", "--trunk", "--branches",
            "--tags", "--shelves", "--revision", "--limit", "--key"};

    /**
     * No instances; everything here is static.
     */
    private Main() {
    }

    public static void main(String[] args) {
        // The exit status is whatever run returns: 0 on success, 1 on any refusal or failure.
        System.exit(run(args, System.out, System.err));
    }

    static int run(String[] args, PrintStream out, PrintStream err) {
        String word = args.length == 0 ? "" : args[0];
        // Help is decided before any parsing, so 'help --svn-url x' still just prints usage to
        // out.
        if (word.isEmpty() || word.equals("help") || word.equals("--help")) {
            printUsage(out);
            return 0;
        }
        Map<String, String> options = new HashMap<String, String>();
        List<String> operands = new ArrayList<String>();
        for (int i = 1; i < args.length; i++) {
            // A value option given last has no value to take and falls through to the flag branch,
            // so it is stored as an empty string. Example: 'fetch dir --prefix' gives operands
            // [dir] and --prefix mapped to the empty string.
            if (List.of(VALUE_OPTIONS).contains(args[i]) && i + 1 < args.length) {
                options.put(args[i], args[++i]);
            } else if (args[i].startsWith("--")) {
                options.put(args[i], "");
            } else {
                operands.add(args[i]);
            }
        }
        // The word is checked only after parsing, and parsing never fails, so an unknown word
        // always reaches this message.
        if (!List.of("configure", "fetch", "uninstall", "register", "daemon").contains(word)) {
            err.println("Unknown command: '" + word + "'");
            printUsage(err);
            return 1;
        }
        // Exactly one non-option argument, the directory, is allowed; zero or two both stop here.
        if (operands.size() != 1) {
            err.println("usage: " + ProgramInfo.getInstance().getExecutableName() + " " + word + " [options] <directory>");
            return 1;
        }
        File dir = new File(operands.get(0));
        try {
            switch (word) {
                case "configure":
                    configure(dir, options);
                    break;
                case "fetch":
                    fetch(dir, options.containsKey("--rebuild"));
                    break;
                case "uninstall":
                    SubGitRepository.open(dir).uninstall(options.containsKey("--purge"), (format, a) -> out.println(String.format(format, a)),
                            (format, a) -> out.println(String.format(format, a)), SyncStrategy.DEFAULT);
                    break;
                case "register":
                    register(dir, options.get("--key"));
                    break;
                // Only 'daemon' reaches this branch, since the word list was checked above.
                default:
                    SubGitRepository repository = SubGitRepository.open(dir);
                    // The daemon serves the repository's syncer and gets the SVN head through a
                    // supplier that calls getLatestRevision with the repository's configuration.
                    new DaemonController(repository.getConfig(), repository.getArea(), repository.getEnvironment(), SyncStrategy.NONE, "daemon")
                            .serve(repository.newSyncer(), () -> repository.getLatestRevision(repository.getConfig()));
            }
            return 0;
        } catch (TranslatorException | RuntimeException e) {
            err.println(e.getMessage());
            return 1;
        }
    }

    private static void configure(File dir, Map<String, String> options) throws TranslatorException {
        String url = options.get("--svn-url");
        if (url == null) {
            throw TranslatorException.create("No SVN URL given; use --svn-url <URL>.");
        }
        String authors = options.get("--authors-file");
        // --revision and --limit default to -1 when absent; --authors-file becomes a File only
        // when it is given.
        CommandOptions commandOptions = new CommandOptions(options.get("--prefix"), authors == null ? null : new File(authors),
                options.get("--trunk"), options.get("--branches"), options.get("--tags"), options.get("--shelves"),
                Long.parseLong(options.getOrDefault("--revision", "-1")), Integer.parseInt(options.getOrDefault("--limit", "-1")));
        // The directory is prepared, then opened, then given its location and options, and only
        // then run.
        RepositoryConfig.configureDirectory(dir);
        RepositoryConfig config = SubGitRepository.open(dir).newConfig();
        config.setLocation(SvnUrl.fromEncoded(url));
        config.configure(commandOptions);
        config.run();
    }

    /**
     * With --rebuild, an SVN repository directory gets the SVN side's rebuild.
     */
    private static void fetch(File dir, boolean rebuild) throws TranslatorException {
        // Only with --rebuild and a directory holding a 'format' file and a 'db' directory is it
        // treated as an SVN repository; every other case opens it as a Git mirror.
        if (rebuild && new File(dir, "format").isFile() && new File(dir, "db").isDirectory()) {
            new SvnRebuildCommand(SvnRepository.fromCanonicalPath(dir).createContext(ConfigContext.getDefault())).execute();
            return;
        }
        SubGitRepository repository = SubGitRepository.open(dir);
        (rebuild ? repository.newPusher() : repository.newFetcher()).execute();
    }

    private static void register(File dir, String keyFile) throws TranslatorException {
        // Here the 'format' file alone decides that the directory is an SVN repository.
        CommandContext context = new File(dir, "format").isFile()
                ? SvnRepository.fromCanonicalPath(dir).createContext(ConfigContext.getDefault())
                : SubGitRepository.open(dir);
        ActivateCommand command = new ActivateCommand(context);
        // Without --key the command runs with no key set.
        if (keyFile != null) {
            command.setRegistrationKey(RegistrationKey.read(new File(keyFile)));
        }
        command.execute();
    }

    static void printUsage(PrintStream out) {
        String name = ProgramInfo.getInstance().getExecutableName();
        out.println("usage: " + name + " <command> [options] <directory>");
        out.println();
        out.println("commands:");
        out.println("  configure    configure a Git repository to mirror an SVN repository");
        out.println("               --svn-url URL [--prefix P] [--authors-file F] [--trunk T] [--branches B]");
        out.println("               [--tags T] [--shelves S] [--revision N] [--limit SECONDS]");
        out.println("  fetch        fetch SVN revisions and send new Git commits (--rebuild: build anew)");
        out.println("  uninstall    remove the mirror from a repository (--purge: and the repository)");
        out.println("  register     register a key (--key FILE)");
        out.println("  daemon       run the sync service of a repository (started by fetch)");
    }
}
