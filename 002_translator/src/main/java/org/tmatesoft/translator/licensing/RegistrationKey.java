package org.tmatesoft.translator.licensing;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.tmatesoft.translator.util.InvalidInputException;

/**
 * A registration key as read from its file. Its fields (id, value, owner, level, until,
 * renewal) are read only from a key that KeyVerifier accepts; any other key has none.
 */
public class RegistrationKey {

    private final String text;
    private final Properties fields;

    private RegistrationKey(String text, Properties fields) {
        this.text = text;
        this.fields = fields;
    }

    public static RegistrationKey read(File file) throws InvalidInputException {
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            Properties fields = new Properties();
            if (KeyVerifier.verify(text)) {
                fields.load(new StringReader(text));
            }
            return new RegistrationKey(text, fields);
        } catch (IOException e) {
            throw InvalidInputException.create("Cannot read registration key '" + file + "'.");
        }
    }

    public String getText() {
        return text;
    }

    public String getKeyId() {
        return fields.getProperty("id");
    }

    public String getKeyValue() {
        return fields.getProperty("value");
    }

    public String getKeyOwner() {
        return fields.getProperty("owner");
    }

    public String getKeyLevel() {
        return fields.getProperty("level");
    }

    /**
     * The last day of the key's term as yyyy-MM-dd, or null.
     */
    public String getUntil() {
        return fields.getProperty("until");
    }

    public boolean isRenewal() {
        return Boolean.parseBoolean(fields.getProperty("renewal"));
    }
}
