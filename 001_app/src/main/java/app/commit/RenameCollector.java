/*
 * Listens to a tree diff and gathers rename statistics into maps owned by the caller. On entering
 * an entry it captures the commit ids of watched paths. It also counts, per parent directory, how
 * often renamed children map into each target directory. On leaving a directory it picks the
 * target with the highest count as the best match and records that count. Counting uses the owning
 * CommitOperation's helpers.
 */
package app.commit;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.mibelio.core.PathUtil;

class RenameCollector implements TreeDiffListener
{

  public void enterEntry(ChangeContext change)
  {
    String name = change.getPath();
    if (this.watchedPaths.contains(name))
    {
      // A side's commit id is stored only when that side reports not enabled.
      if (!change.getEntry(0).isEnabled())
        this.oldValues.put(name, change.getEntry(0).getCommit());
      if (!change.getEntry(1).isEnabled())
        this.newValues.put(name, change.getEntry(1).getCommit());
    }
    name = PathUtil.parent(name);
    // An entry at the root has an empty parent and is not counted.
    if (name.length() == 0)
      return;
    this.owner.incrementCount(name, this.pathCounts);
    if (this.renames.containsKey(change.getPath()))
    {
      Map swappingFrequencies = (Map) this.groupCounts.get(name);
      if (swappingFrequencies == null)
        this.groupCounts
                .put(name, (swappingFrequencies = new HashMap()));
      String pathMappedTo = PathUtil.parent((String) this.renames
              .get(change.getPath()));
      // A rename target whose parent is the root (empty) is not counted.
      if (pathMappedTo.length() > 0)
        this.owner.incrementCount(pathMappedTo, swappingFrequencies);
    }
  }

  public void leaveEntry(ChangeContext change)
  {
    String name = change.getPath();
    this.owner.getCount(name, this.pathCounts).intValue();
    Map groups = (Map) this.groupCounts.get(name);
    if (groups != null)
    {
      int maxCount = 0;
      String maxName = null;
      String target;
      for (Iterator iterator = groups.keySet().iterator(); iterator.hasNext();)
      {
        target = (String) iterator.next();
        int count = this.owner.getCount(target, groups);
        // The strict comparison keeps the first target seen among equal counts, so map iteration
        // order decides ties. Example: counts a=2 and b=5 end with best match b and count 5.
        if (count > maxCount)
        {
          maxCount = count;
          maxName = target;
        }
        if (target != null)
        {
          this.bestMatches.put(name, maxName);
          this.bestCounts.put(name, Integer.valueOf(maxCount));
        }
      }

    }
  }

  RenameCollector(CommitOperation commitOperation,
                  Set watchedPaths,
                  Map oldValues,
                  Map newValues,
                  HashMap renames,
                  Map groupCounts,
                  Map bestMatches,
                  Map bestCounts)
  {
    this.owner = commitOperation;
    this.watchedPaths = watchedPaths;
    this.oldValues = oldValues;
    this.newValues = newValues;
    this.renames = renames;
    this.groupCounts = groupCounts;
    this.bestMatches = bestMatches;
    this.bestCounts = bestCounts;
    this.pathCounts = new HashMap();
  }

  final Set watchedPaths;
  final Map oldValues;
  final Map newValues;
  final HashMap renames;
  final Map groupCounts;
  final Map bestMatches;
  final Map bestCounts;
  final CommitOperation owner;
  private final Map pathCounts;
}
