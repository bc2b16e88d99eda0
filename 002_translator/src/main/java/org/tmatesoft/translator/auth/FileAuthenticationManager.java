package org.tmatesoft.translator.auth;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;

import app.mibelio.errors.AppException;

/**
 * The credentials of one user, with the password read from the passwd file of a directory: one
 * "user password" pair a line, '#' starting a comment.
 */
public class FileAuthenticationManager implements ISVNAuthenticationManager {

    private static final String PASSWD_NAME = "passwd";

    private final File directory;
    private final String userName;

    public FileAuthenticationManager(File directory, String userName) {
        this.directory = directory;
        this.userName = userName;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    /**
     * Read on every call, so a changed file counts at once; null when the user has no line.
     */
    @Override
    public String getPassword() {
        File passwd = new File(directory, PASSWD_NAME);
        if (!passwd.isFile()) {
            return null;
        }
        try {
            for (String line : Files.readAllLines(passwd.toPath(), StandardCharsets.UTF_8)) {
                String[] fields = line.trim().split("\\s+", 2);
                if (!line.trim().startsWith("#") && fields.length == 2 && fields[0].equals(userName)) {
                    return fields[1];
                }
            }
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
        return null;
    }
}
