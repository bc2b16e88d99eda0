/*
 * Holds one path of an edit and replays it on a DeltaEditor. sendOpen chooses between add and
 * open, for a file or a directory, from the added and file flags, and sendClose closes it, passing
 * the checksum only for files. Equality, hash and ordering use the path alone, so two entries for
 * the same path count as one in sets and sort by path string.
 */
package app.svn.commit;

class EditEntryImpl implements EditEntry {
  private final String path;
  private boolean file;
  private final boolean added;
  private final String copyPath;
  private final long copyRevision;
  
  /**
   * Entry with no copy source: copyPath is null and copyRevision is -1.
   */
  private EditEntryImpl(String path, boolean file, boolean added) {
    this.path = path;
    this.file = file;
    this.added = added;
    this.copyPath = null;
    this.copyRevision = -1;
  }

  EditEntryImpl(String path, boolean file, boolean added, String copyPath, long copyRevision) {
    this.path = path;
    this.file = file;
    this.added = added;
    this.copyPath = copyPath;
    this.copyRevision = copyRevision;
  }

  public String getPath() {
    return path;
  }

  public boolean isFile() {
    return file;
  }

  public boolean isDirectory() {
    return !file;
  }

  public String getCopyPath() {
    return copyPath;
  }

  public long getCopyRevision() {
    return copyRevision;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null || getClass() != obj.getClass()) return false;

    EditEntryImpl that = (EditEntryImpl) obj;

    if (!path.equals(that.path)) return false;

    return true;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(added ? "add" : "open");
    sb.append(file ? " file " : " dir ");
    sb.append(path);
    return sb.toString();
  }

  @Override
  public int hashCode() {
    return path.hashCode();
  }

  public void sendOpen(DeltaEditor editor, long baseRevision) {
    if (file) {
      if (added) {
        editor.addFile(path, copyPath, copyRevision);
      } else {
        // An existing node is opened at the caller's base revision, and the copy source is not
        // used.
        editor.openFile(path, baseRevision);
      }
      
    } else {
      if (added) {
        editor.addDir(path, copyPath, copyRevision);
      } else {
        editor.openDir(path, baseRevision);
      }
    }
  }

  public void sendNoop(DeltaEditor editor) {
  }

  public void sendClose(DeltaEditor editor, String checksum) {
    if (file) {
      editor.closeFile(path, checksum);
    } else {
      editor.closeDir();
    }
  }

  /**
   * Changing the kind after creation changes which DeltaEditor calls sendOpen and sendClose make.
   */
  public void setFile(boolean file) {
    this.file = file;
  }
  
  /**
   * A null entry sorts first, so comparing against null gives 1; otherwise String.compareTo on the
   * paths decides, for example "a/b" before "a/c".
   */
  public int compareToEntry(EditEntry that) {
    if (that == null) {
      return 1;
    }
    return this.path.compareTo(that.getPath());
  }

  public int compareTo(Object that) {
    return compareToEntry((EditEntry) that);
  }
}
