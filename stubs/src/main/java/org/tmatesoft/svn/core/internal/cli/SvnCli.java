// Stand-in for the SVN client library: runs Subversion's command-line tools.
package org.tmatesoft.svn.core.internal.cli;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;

/**
 * Runs svn, svnmucc and svnadmin for one session: non-interactive, with no cached credentials, a
 * private configuration directory and LC_ALL=C.UTF-8. The user name and password of the
 * authentication manager go to --username and --password-from-stdin. A failed run becomes an
 * SVNException with the Subversion error code the tool printed.
 */
public final class SvnCli {

    private static final Pattern CODE = Pattern.compile("(?m)^\\S+: (?:warning: )?([EW])(\\d{6}): ");
    private static File configDirectory;

    private ISVNAuthenticationManager authenticationManager;

    public void setAuthenticationManager(ISVNAuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    /** "URL@REV", or "URL@HEAD" for a negative revision. */
    public static String target(SVNURL url, long revision) {
        return url + "@" + (revision < 0 ? "HEAD" : String.valueOf(revision));
    }

    public Xml svnXml(String... args) throws SVNException {
        return Xml.parse(svn(args));
    }

    public byte[] svn(String... args) throws SVNException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        run("svn", true, out, args);
        return out.toByteArray();
    }

    public void svnTo(OutputStream out, String... args) throws SVNException {
        run("svn", true, out, args);
    }

    public String svnmucc(String... args) throws SVNException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        run("svnmucc", true, out, args);
        return out.toString(StandardCharsets.UTF_8);
    }

    public void svnadmin(String... args) throws SVNException {
        run("svnadmin", false, new ByteArrayOutputStream(), args);
    }

    /** Reads the property elements below a target or revprops element. */
    public static SVNProperties properties(Xml parent) {
        SVNProperties properties = new SVNProperties();
        for (Xml property : parent.children("property")) {
            String name = property.attr("name");
            if ("base64".equals(property.attr("encoding"))) {
                properties.put(name, SVNPropertyValue.create(name, Base64.getMimeDecoder().decode(property.text())));
            } else {
                properties.put(name, property.text());
            }
        }
        return properties;
    }

    /** The properties of each "URL@REV" target, by canonical URL; targets without properties are missing. */
    public Map<String, SVNProperties> properties(List<String> targets) throws SVNException {
        Map<String, SVNProperties> result = new HashMap<>();
        for (int i = 0; i < targets.size(); i += 200) {
            List<String> args = new ArrayList<>(Arrays.asList("proplist", "-v", "--xml", "--depth", "empty"));
            args.addAll(targets.subList(i, Math.min(targets.size(), i + 200)));
            for (Xml target : svnXml(args.toArray(new String[0])).children("target")) {
                result.put(SVNURL.parseURIEncoded(target.attr("path")).toString(), properties(target));
            }
        }
        return result;
    }

    public static File tempFile(byte[] contents) throws SVNException {
        try {
            File file = File.createTempFile("svn-stand-in", ".tmp");
            Files.write(file.toPath(), contents);
            return file;
        } catch (IOException e) {
            throw ioError(e);
        }
    }

    public static SVNException ioError(IOException e) {
        return new SVNException(SVNErrorMessage.create(SVNErrorCode.BASE, String.valueOf(e.getMessage())), e);
    }

    private void run(String tool, boolean client, OutputStream out, String... args) throws SVNException {
        List<String> command = new ArrayList<>();
        command.add(tool);
        String password = null;
        if (client) {
            command.addAll(Arrays.asList("--non-interactive", "--no-auth-cache", "--config-dir", configDirectory()));
            // Only the manager's fixed user name and password are offered, and with
            // --non-interactive a rejected password fails the run. SVNKit's authentication manager
            // is asked for credentials when the server challenges, and asked again after a
            // rejection.
            if (authenticationManager != null && authenticationManager.getUserName() != null) {
                command.addAll(Arrays.asList("--username", authenticationManager.getUserName()));
            }
            if (authenticationManager != null && authenticationManager.getPassword() != null) {
                command.add("--password-from-stdin");
                password = authenticationManager.getPassword();
            }
        }
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.environment().put("LC_ALL", "C.UTF-8");
        try {
            Process process = builder.start();
            CompletableFuture<byte[]> errors = CompletableFuture.supplyAsync(() -> readAll(process.getErrorStream()));
            try (OutputStream stdin = process.getOutputStream()) {
                if (password != null) {
                    stdin.write((password + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }
            process.getInputStream().transferTo(out);
            int exitCode = process.waitFor();
            String stderr = new String(errors.join(), StandardCharsets.UTF_8);
            if (exitCode != 0) {
                throw error(tool, stderr);
            }
        } catch (IOException e) {
            throw ioError(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.CANCELLED, tool + " interrupted"), e);
        }
    }

    /**
     * Picks the code that tells most: an authentication code, else the first warning (a missing
     * path, given as FS_NOT_FOUND), else the last error line, which is the root cause.
     */
    private static SVNException error(String tool, String stderr) {
        SVNErrorCode authentication = null;
        SVNErrorCode warning = null;
        SVNErrorCode last = null;
        Matcher matcher = CODE.matcher(stderr);
        while (matcher.find()) {
            SVNErrorCode code = SVNErrorCode.byNumber(Integer.parseInt(matcher.group(2)));
            if (code.isAuthentication()) {
                authentication = code;
            } else if (matcher.group(1).equals("W") && warning == null) {
                warning = code == SVNErrorCode.RA_ILLEGAL_URL ? SVNErrorCode.FS_NOT_FOUND : code;
            }
            last = code;
        }
        SVNErrorCode code = authentication != null ? authentication : warning != null ? warning : last;
        if (code == null) {
            code = SVNErrorCode.BASE;
        } else if (code == SVNErrorCode.FS_OUT_OF_DATE) {
            code = SVNErrorCode.FS_TXN_OUT_OF_DATE;
        }
        String message = CODE.matcher(stderr).replaceAll("").trim();
        return SVNException.create(code, message.isEmpty() ? tool + " failed" : message);
    }

    private static byte[] readAll(InputStream in) {
        try {
            return in.readAllBytes();
        } catch (IOException e) {
            return String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
    }

    private static synchronized String configDirectory() throws SVNException {
        try {
            if (configDirectory == null) {
                File directory = Files.createTempDirectory("svn-config").toFile();
                Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(directory)));
                configDirectory = directory;
            }
            return configDirectory.getPath();
        } catch (IOException e) {
            throw ioError(e);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        file.delete();
    }

    /** An element of the tools' XML output. */
    public static final class Xml {

        private final Map<String, String> attributes = new HashMap<>();
        private final List<Xml> children = new ArrayList<>();
        private final StringBuilder text = new StringBuilder();
        private final String name;

        private Xml(String name) {
            this.name = name;
        }

        static Xml parse(byte[] xml) throws SVNException {
            try {
                XMLStreamReader reader = XMLInputFactory.newFactory()
                        .createXMLStreamReader(new ByteArrayInputStream(xml));
                List<Xml> stack = new ArrayList<>();
                stack.add(new Xml(""));
                while (reader.hasNext()) {
                    int event = reader.next();
                    Xml top = stack.get(stack.size() - 1);
                    if (event == XMLStreamReader.START_ELEMENT) {
                        Xml element = new Xml(reader.getLocalName());
                        for (int i = 0; i < reader.getAttributeCount(); i++) {
                            element.attributes.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
                        }
                        top.children.add(element);
                        stack.add(element);
                    } else if (event == XMLStreamReader.END_ELEMENT) {
                        stack.remove(stack.size() - 1);
                    } else if (event == XMLStreamReader.CHARACTERS || event == XMLStreamReader.CDATA) {
                        top.text.append(reader.getText());
                    }
                }
                return stack.get(0).children.get(0);
            } catch (XMLStreamException | IndexOutOfBoundsException e) {
                throw new SVNException(SVNErrorMessage.create(SVNErrorCode.XML_MALFORMED,
                        "Malformed XML output: " + e.getMessage()), e);
            }
        }

        public String attr(String attribute) {
            return attributes.get(attribute);
        }

        public String text() {
            return text.toString();
        }

        /** The first child element with this name, or null. */
        public Xml child(String childName) {
            return children.stream().filter(c -> c.name.equals(childName)).findFirst().orElse(null);
        }

        public String childText(String childName) {
            Xml child = child(childName);
            return child == null ? null : child.text();
        }

        public List<Xml> children(String childName) {
            return children.stream().filter(c -> c.name.equals(childName)).collect(Collectors.toList());
        }
    }
}
