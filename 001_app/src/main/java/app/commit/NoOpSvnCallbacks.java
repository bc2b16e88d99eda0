/*
 * Implements SvnContext with no behaviour. Every request and getter returns null, except getPort,
 * which returns 0, and acceptCertificates, which returns false. Every accept, set and redirect
 * callback does nothing. It fits wherever a context is required but no credentials, prompts or
 * tunnels are to be supplied.
 */
package app.commit;

import java.security.cert.X509Certificate;

import org.tmatesoft.svn.core.io.ISVNTunnelProvider;

import app.mibelio.core.CredentialsEntry;

class NoOpSvnCallbacks implements SvnContext {

    public String getUserName(SvnUrl url) {
        return null;
    }

    /**
     * Returns 0 for every URL, whatever its scheme.
     */
    public int getPort(SvnUrl url) {
        return 0;
    }

    public String getPassword(SvnUrl url) {
        return null;
    }

    public String getPrivateKey(SvnUrl url) {
        return null;
    }

    public void setUserName(SvnUrl url, String configName) {
    }

    public OperationError requestOperationError(SvnUrl url, String line, boolean fetch) {
        return null;
    }

    public void acceptOperationError(SvnUrl url, String line, OperationError config, String name) {
    }

    public CredentialsEntry requestCredentialsEntry(SvnUrl url, String line, boolean fetch) {
        return null;
    }

    public void acceptCredentialsEntry(SvnUrl url, String line, CredentialsEntry pair, String user) {
    }

    /**
     * Answers false for every certificate chain and URL.
     */
    public boolean acceptCertificates(SvnUrl url, String line, X509Certificate[] certificate, String user) {
        return false;
    }

    public FileRef requestFileRef(SvnUrl url, String line, boolean fetch) {
        return null;
    }

    public void acceptFileRef(SvnUrl url, String line, FileRef ref, String user) {
    }

    public void onRedirect(SvnUrl url, String line, SvnUrl redirectUrl) {
    }

    public BranchName requestBranchName(SvnUrl url, boolean onlyIfDir) {
        return null;
    }

    public void acceptBranchName(SvnUrl url, BranchName branch, String line) {
    }

    public ISVNTunnelProvider getTunnelProvider() {
        return null;
    }

}
