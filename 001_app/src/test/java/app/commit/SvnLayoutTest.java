/*
 * Tests SvnLayout.fromSession, which detects a trunk/branches/tags layout from the repository root
 * or from inside trunk and maps paths to refs. Without a trunk it reports no layout and maps every
 * path to the trunk ref.
 */
package app.commit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.mibelio.core.RefFilter;

class SvnLayoutTest {

    @TempDir
    File tmp;

    @Test
    void findsTrunkBranchesAndTagsFromTheRootOrTrunk() throws Exception {
        SvnUrl url = SvnRepos.create(new File(tmp, "svn"), "Trunk", "branches", "tags", "other");
        // The root and the Trunk URL are both probed, and each time the layout's root branch
        // equals the URL probed.
        for (SvnUrl probe : new SvnUrl[] {url, url.appendPath("Trunk")}) {
            SvnLayout layout = SvnLayout.fromSession(BranchRevision.of(probe), null);
            assertTrue(layout.hasLayoutFlag());
            assertEquals(probe, layout.getRoot().getBranch());
            RefFilter mapping = layout.getBranchPath();
            // A path below a branch resolves to that branch's mapping, keeping the "Trunk"
            // spelling; tags map under refs/remote-tags.
            assertEquals("Trunk:refs/remotes/svn/Trunk", mapping.resolve("Trunk/src").toString());
            assertEquals("branches/b1:refs/remotes/svn/branches/b1", mapping.resolve("branches/b1").toString());
            assertEquals("tags/1.0:refs/remote-tags/svn/tags/1.0", mapping.resolve("tags/1.0/x").toString());
            // The bare branches directory and a path outside the layout both resolve to null.
            assertNull(mapping.resolve("branches"));
            assertNull(mapping.resolve("other/x"));
        }
    }

    @Test
    void reportsNoLayoutWithoutTrunk() throws Exception {
        SvnUrl url = SvnRepos.create(new File(tmp, "svn"), "branches", "tags");
        SvnLayout layout = SvnLayout.fromSession(BranchRevision.of(url), null);
        assertFalse(layout.hasLayoutFlag());
        assertNull(layout.getBranchPath());
        // With no trunk there is no branch mapping, and the root mapping sends any path to the
        // trunk ref with an empty source path.
        assertEquals(":refs/remotes/svn/trunk", layout.getRootPath().resolve("any/path").toString());
    }
}
