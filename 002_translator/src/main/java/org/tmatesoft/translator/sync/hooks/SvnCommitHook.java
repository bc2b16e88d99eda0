package org.tmatesoft.translator.sync.hooks;

import app.svn.commit.DeltaEditor;

/**
 * A hook into an SVN commit: each callback gets the commit's editor and the path it stands at, at
 * one step of the commit, and may change properties there.
 */
public interface SvnCommitHook {

    void a(DeltaEditor handler, String path);

    void b(DeltaEditor handler, String path);

    void c(DeltaEditor handler, String path);

    void d(DeltaEditor handler, String path);

    void e(DeltaEditor handler, String path);

    void f(DeltaEditor handler, String path);

    void g(DeltaEditor handler, String path);

    void h(DeltaEditor handler, String path);
}
