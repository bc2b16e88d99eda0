/*
 * Runs activation on an SVN repository directory in a temporary folder, with a key read from a
 * file and force set. It checks that the key is refused with a TranslatorException and that the
 * command creates neither the home directory nor the run directory.
 */
package org.tmatesoft.translator.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.translator.licensing.RegistrationKey;
import org.tmatesoft.translator.svn.SvnRepository;
import org.tmatesoft.translator.util.ConfigContext;
import org.tmatesoft.translator.util.Logger;
import org.tmatesoft.translator.util.TranslatorException;

class ActivateCommandTest {

    @TempDir
    Path tmp;

    @Test
    void everyKeyIsRefusedAndNothingIsSaved() throws Exception {
        SvnRepository repo = SvnRepository.fromCanonicalPath(new File(tmp.toFile(), "repo"));
        // Only the config file is made, empty, so every other repository directory is still absent
        // when the command runs.
        repo.getConfigFile().getParentFile().mkdirs();
        repo.getConfigFile().createNewFile();
        File keyFile = tmp.resolve("key").toFile();
        Files.writeString(keyFile.toPath(), "id=K1\nvalue=v\nowner=o\nlevel=l\nuntil=2999-01-01\n");
        File home = new File(tmp.toFile(), "home");

        ActivateCommand command = new ActivateCommand(repo.createContext(new ConfigContext(home, Logger.current())));
        command.setRegistrationKey(RegistrationKey.read(keyFile));
        command.setForce(true);
        // The refusal surfaces as a TranslatorException with this exact message.
        TranslatorException e = assertThrows(TranslatorException.class, command::execute);

        assertEquals("Invalid registration key.", e.getMessage());
        // Refusal must leave no trace: neither the context's home directory nor the repository's
        // run directory may exist.
        assertFalse(home.exists());
        assertFalse(repo.getRunDir().exists());
    }
}
