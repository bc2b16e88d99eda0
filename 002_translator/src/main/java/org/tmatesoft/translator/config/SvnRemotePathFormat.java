package org.tmatesoft.translator.config;

/**
 * The format of a remote that keeps a local path rather than a URL.
 */
public class SvnRemotePathFormat extends SvnRemoteFormat {
}
