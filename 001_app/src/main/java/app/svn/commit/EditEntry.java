/*
 * One edited path with its kind and copy source, able to replay its open and close to a
 * DeltaEditor.
 */
package app.svn.commit;

public interface EditEntry extends Comparable {
  String getPath();
  boolean isFile();
  boolean isDirectory();
  String getCopyPath();
  long getCopyRevision();
  
  void sendOpen(DeltaEditor editor, long baseRevision);
  void sendNoop(DeltaEditor editor);
  void sendClose(DeltaEditor editor, String sha1checksum);
  
  void setFile(boolean file);
}
