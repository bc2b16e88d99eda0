/*
 * Reads the program's name and version from a jar manifest, either the one behind the running
 * classes or that of a given jar file. Both paths end in the private constructor. After
 * fromBinary, either field may be null when the manifest lacks the attribute.
 */
package org.tmatesoft.translator.util;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * The name and version of the program, as its jar's manifest gives them.
 */
public final class ProductVersion {

    private final String productName;
    private final String version;

    private ProductVersion(String productName, String version) {
        this.productName = productName;
        this.version = version;
    }

    /**
     * The running program; a run from classes without a manifest gives the executable name and no
     * version.
     */
    public static ProductVersion current() {
        // getPackage may return null, and the title is null when the classes were not loaded with
        // a manifest. Either case falls back to the executable name.
        Package pkg = ProductVersion.class.getPackage();
        String title = pkg == null ? null : pkg.getImplementationTitle();
        return new ProductVersion(title == null ? ProgramInfo.getInstance().getExecutableName() : title,
                pkg == null ? null : pkg.getImplementationVersion());
    }

    /**
     * The jar is opened only to read its main attributes. try-with-resources closes it on every
     * path, including the missing-manifest throw.
     */
    public static ProductVersion fromBinary(File binary) throws IOException {
        try (JarFile jar = new JarFile(binary)) {
            Manifest manifest = jar.getManifest();
            if (manifest == null) {
                throw new IOException("No manifest in '" + binary + "'");
            }
            Attributes attributes = manifest.getMainAttributes();
            return new ProductVersion(attributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE),
                    attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION));
        }
    }

    public String getProductName() {
        return productName;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        // Plain concatenation, so a null part shows as the word null.
        return productName + " " + version;
    }
}
