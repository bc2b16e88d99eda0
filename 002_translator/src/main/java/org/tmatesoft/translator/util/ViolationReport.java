/*
 * Writes each violation's name() on its own line of a UTF-8 file, only when write is called. The
 * list starts empty, and setViolations replaces it.
 */
package org.tmatesoft.translator.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.translator.licensing.Violation;

/**
 * Writes the licence terms a registration broke, one a line.
 */
public class ViolationReport {

    private final File file;
    private List<Violation> violations = new ArrayList<Violation>();

    public ViolationReport(File file) {
        this.file = file;
    }

    public void setViolations(List<Violation> violations) {
        this.violations = violations;
    }

    public void write() throws TranslatorException {
        List<String> lines = new ArrayList<String>();
        for (Violation violation : violations) {
            lines.add(violation.name());
        }
        try {
            // Missing parent directories are created first. An empty list still writes an empty
            // file, replacing any earlier report.
            Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }
}
