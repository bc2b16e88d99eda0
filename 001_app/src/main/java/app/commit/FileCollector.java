/*
 * Listens to a tree diff and records, in lists owned by the caller, the parent directories of
 * attribute and ignore files it meets. For the externals file it also records the parent directory
 * of every submodule entry listed in that file's blob on each diff side. The owning
 * CommitOperation's repository reads those blobs and supplies the path mapping used for parsing.
 */
package app.commit;

import java.util.Iterator;
import java.util.List;

import app.mibelio.core.PathUtil;
import app.mibelio.core.SubmoduleEntry;
import app.mibelio.core.SubmoduleList;

class FileCollector implements TreeDiffListener
{

  FileCollector(CommitOperation commitOperation,
                List attributeFiles,
                List ignoreFiles,
                List externalsFiles)
  {
    this.owner = commitOperation;
    this.attributeFiles = attributeFiles;
    this.ignoreFiles = ignoreFiles;
    this.externalsFiles = externalsFiles;
  }

  public void enterEntry(ChangeContext change)
  {
    SvnConfigView config = change.getEntry(0);
    SvnConfigView oldConfig = change.getEntry(1);
    // When side 0 reports enabled, the name comes from side 1; otherwise it comes from side 0.
    String name = config.isEnabled() ? oldConfig.getPath() : config.getPath();
    // Attribute and ignore files are matched on the entry name, but the externals file is matched
    // only on the full change path.
    if (".gitattributes".equals(name) || ".gitsvnattributes".equals(name))
      this.attributeFiles.add(PathUtil.parent(change.getPath()));
    else if (".gitignore".equals(name))
      this.ignoreFiles.add(PathUtil.parent(change.getPath()));
    else if (".gitsvnextmodules".equals(change.getPath()))
    {
      Revision oldValue = config.getCommit();
      // A null commit id on a side skips that side. Directories from both sides are appended
      // without deduplication, so the same directory can be added twice.
      if (oldValue != null)
      {
        SubmoduleList entries = new SubmoduleList();
        entries.parse(this.owner.repo.readBlob(oldValue),
                      this.owner.repo.getPathMapping());
        for (Iterator iterator = entries.iterator(); iterator.hasNext();)
        {
          SubmoduleEntry entry = (SubmoduleEntry) iterator.next();
          this.externalsFiles.add(PathUtil.parent(entry.getPath()));
        }
      }
      Revision newValue = oldConfig.getCommit();
      if (newValue != null)
      {
        SubmoduleList entries = new SubmoduleList();
        entries.parse(this.owner.repo.readBlob(newValue),
                      this.owner.repo.getPathMapping());
        for (Iterator iterator = entries.iterator(); iterator.hasNext();)
        {
          SubmoduleEntry entry = (SubmoduleEntry) iterator.next();
          this.externalsFiles.add(PathUtil.parent(entry.getPath()));
        }
      }
    }
  }

  /**
   * Nothing is done on leaving an entry.
   */
  public void leaveEntry(ChangeContext change)
  {
  }

  final List attributeFiles;
  final List ignoreFiles;
  final List externalsFiles;
  final CommitOperation owner;
}
