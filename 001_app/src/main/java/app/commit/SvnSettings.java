/*
 * Mutable set of checkout and fetch options that load reads from, and save writes to, one section
 * and subsection of a JGit Config. The constructor applies setDefaults, but load applies its own
 * fallbacks for missing keys, which differ for several of them. For example, glueFeature is true
 * after construction but false after loading a config without that key. The long values treat -1
 * as unset. copy yields an instance with its own merge-parent list.
 */
package app.commit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.jgit.lib.Config;
import app.mibelio.errors.ConfigIllegalValueException;

import app.mibelio.errors.InvalidSettingsException;
import lombok.SneakyThrows;

public class SvnSettings {
	private RefName localBranchToCheckout;
	private Ancestor branchBindingToCheckout;
	private boolean glueFeature;
	private boolean sendCopyFroms;
	/**
	 * -1 means no target revision. save writes the key only when it is set.
	 */
	private long targetRevision;
	/**
	 * The constructor sets 0 but load falls back to -1. Since save skips only -1, a fresh instance
	 * writes 0.
	 */
	private long targetMinimalRevision;
	private boolean useLastModifiedRevision;
	private boolean mibeLioCompatibleParentSearching;
	private boolean skipUuidCheck;
	private boolean createEmptyDirectories;
	/**
	 * null means none. In the config the value is stored as each revision's string form followed
	 * by ';'.
	 */
	private Collection substituteMergeParents;
	/**
	 * -1 means unset, and save then omits the key.
	 */
	private long substituteRevision;
	private boolean optimizeMinimalRevisionFetch;

	public SvnSettings() {
		this.setDefaults();
	}

	public void setLocalBranchToCheckout(RefName localBranchToCheckout) {
		this.localBranchToCheckout = localBranchToCheckout;
	}

	public void setBranchBindingToCheckout(Ancestor branchBindingToCheckout) {
		this.branchBindingToCheckout = branchBindingToCheckout;
	}

	public void setGlueFeature(boolean glueFeature) {
		this.glueFeature = glueFeature;
	}

	public void setSendCopyFroms(boolean sendCopyFroms) {
		this.sendCopyFroms = sendCopyFroms;
	}

	public void setTargetRevision(long targetRevision) {
		this.targetRevision = targetRevision;
	}

	public void setTargetMinimalRevision(long targetMinimalRevision) {
		this.targetMinimalRevision = targetMinimalRevision;
	}

	public void setUseLastModifiedRevision(boolean useLastModifiedRevision) {
		this.useLastModifiedRevision = useLastModifiedRevision;
	}

	public void setMibeLioCompatibleParentSearching(boolean mibeLioCompatibleParentSearching) {
		this.mibeLioCompatibleParentSearching = mibeLioCompatibleParentSearching;
	}

	public void setSkipUuidCheck(boolean skipUuidCheck) {
		this.skipUuidCheck = skipUuidCheck;
	}

	public void setCreateEmptyDirectories(boolean createEmptyDirectories) {
		this.createEmptyDirectories = createEmptyDirectories;
	}

	public void setSubstituteMergeParents(Collection substituteMergeParents) {
		this.substituteMergeParents = substituteMergeParents;
	}

	public void setSubstituteRevision(long substituteRevision) {
		this.substituteRevision = substituteRevision;
	}

	public void setOptimizeMinimalRevisionFetch(boolean optimizeMinimalRevisionFetch) {
		this.optimizeMinimalRevisionFetch = optimizeMinimalRevisionFetch;
	}

	public RefName getLocalBranchToCheckout() {
		return this.localBranchToCheckout;
	}

	public Ancestor getBranchBindingToCheckout() {
		return this.branchBindingToCheckout;
	}

	public boolean isGlueFeature() {
		return this.glueFeature;
	}

	public boolean isSendCopyFroms() {
		return this.sendCopyFroms;
	}

	public long getTargetRevision() {
		return this.targetRevision;
	}

	public long getTargetMinimalRevision() {
		return this.targetMinimalRevision;
	}

	public boolean isUseLastModifiedRevision() {
		return this.useLastModifiedRevision;
	}

	public boolean isMibeLioCompatibleParentSearching() {
		return this.mibeLioCompatibleParentSearching;
	}

	public boolean isSkipUuidCheck() {
		return this.skipUuidCheck;
	}

	public boolean isCreateEmptyDirectories() {
		return this.createEmptyDirectories;
	}

	public Collection getSubstituteMergeParents() {
		return this.substituteMergeParents;
	}

	public long getSubstituteRevision() {
		return this.substituteRevision;
	}

	public boolean isOptimizeMinimalRevisionFetch() {
		return this.optimizeMinimalRevisionFetch;
	}

	@SneakyThrows
	public void load(Config config, String section, String subsection) {
		try {
			// getString returns null for an absent key, and that null is passed straight to parse.
			this.localBranchToCheckout = RefName.parse(config.getString(section, subsection, "localBranchToCheckout"));
			this.branchBindingToCheckout = Ancestor.parse(config.getString(section, subsection, "branchBindingToCheckout"));
			this.glueFeature = config.getBoolean(section, subsection, "glueFeature", false);
			this.sendCopyFroms = config.getBoolean(section, subsection, "sendCopyFroms", false);
			this.targetRevision = config.getLong(section, subsection, "targetRevision", -1L);
			this.targetMinimalRevision = config.getLong(section, subsection, "targetMinimalRevision", -1L);
			this.useLastModifiedRevision = config.getBoolean(section, subsection, "useLastModifiedRevision", true);
			this.mibeLioCompatibleParentSearching = config.getBoolean(section, subsection, "mibeLioCompatibleParentSearching", false);
			this.skipUuidCheck = config.getBoolean(section, subsection, "skipUuidCheck", false);
			this.createEmptyDirectories = config.getBoolean(section, subsection, "createEmptyDirectories", false);
			String mergeParents = config.getString(section, subsection, "substituteMergeParents");
			// When the key is absent the field keeps whatever it held before load.
			if (mergeParents != null) {
				// The trailing ';' written by save is cut off before splitting, so "a;b;" becomes
				// "a;b" and then two parts.
				String[] parts = mergeParents.substring(0, mergeParents.length() - 1).split(";");
				this.substituteMergeParents = new ArrayList();
				String[] items = parts;
				int count = parts.length;

				for(int index = 0; index < count; ++index) {
					String part = items[index];
					this.substituteMergeParents.add(Revision.parse(part));
				}
			}

			this.substituteRevision = config.getLong(section, subsection, "substituteRevision", -1L);
			this.optimizeMinimalRevisionFetch = config.getBoolean(section, subsection, "optimizeMinimalRevisionFetch", false);
		} catch (ConfigIllegalValueException e) {
			throw new InvalidSettingsException(e);
		}
	}

	public void save(Config config, String section, String subsection) {
		// Booleans are always written. The three longs are written only when not -1, and the merge
		// parents only when non-null. A null ref name or binding is handed to setString as null.
		config.setString(section, subsection, "localBranchToCheckout", this.localBranchToCheckout == null ? null : this.localBranchToCheckout.getName());
		config.setString(section, subsection, "branchBindingToCheckout", this.branchBindingToCheckout == null ? null : this.branchBindingToCheckout.toString());
		config.setBoolean(section, subsection, "glueFeature", this.glueFeature);
		config.setBoolean(section, subsection, "sendCopyFroms", this.sendCopyFroms);
		if (this.targetRevision != -1L) {
			config.setLong(section, subsection, "targetRevision", this.targetRevision);
		}

		if (this.targetMinimalRevision != -1L) {
			config.setLong(section, subsection, "targetMinimalRevision", this.targetMinimalRevision);
		}

		config.setBoolean(section, subsection, "useLastModifiedRevision", this.useLastModifiedRevision);
		config.setBoolean(section, subsection, "mibeLioCompatibleParentSearching", this.mibeLioCompatibleParentSearching);
		config.setBoolean(section, subsection, "skipUuidCheck", this.skipUuidCheck);
		config.setBoolean(section, subsection, "createEmptyDirectories", this.createEmptyDirectories);
		if (this.substituteMergeParents != null) {
			StringBuilder builder = new StringBuilder();
			Iterator iterator = this.substituteMergeParents.iterator();

			while(iterator.hasNext()) {
				Revision revision = (Revision)iterator.next();
				// Every revision, the last included, is followed by ';', which is the character
				// load strips before splitting.
				builder.append(revision);
				builder.append(';');
			}

			config.setString(section, subsection, "substituteMergeParents", builder.toString());
		}

		if (this.substituteRevision != -1L) {
			config.setLong(section, subsection, "substituteRevision", this.substituteRevision);
		}

		config.setBoolean(section, subsection, "optimizeMinimalRevisionFetch", this.optimizeMinimalRevisionFetch);
	}

	public SvnSettings copy() {
		// RefName and Ancestor references are shared. The merge-parent collection is copied into a
		// new ArrayList, so adding or removing on one side does not affect the other, and null
		// stays null.
		SvnSettings copy = new SvnSettings();
		copy.localBranchToCheckout = this.localBranchToCheckout;
		copy.branchBindingToCheckout = this.branchBindingToCheckout;
		copy.glueFeature = this.glueFeature;
		copy.sendCopyFroms = this.sendCopyFroms;
		copy.targetRevision = this.targetRevision;
		copy.targetMinimalRevision = this.targetMinimalRevision;
		copy.useLastModifiedRevision = this.useLastModifiedRevision;
		copy.mibeLioCompatibleParentSearching = this.mibeLioCompatibleParentSearching;
		copy.skipUuidCheck = this.skipUuidCheck;
		copy.createEmptyDirectories = this.createEmptyDirectories;
		if (this.substituteMergeParents == null) {
			copy.substituteMergeParents = null;
		} else {
			copy.substituteMergeParents = new ArrayList();
			copy.substituteMergeParents.addAll(this.substituteMergeParents);
		}

		copy.substituteRevision = this.substituteRevision;
		copy.optimizeMinimalRevisionFetch = this.optimizeMinimalRevisionFetch;
		return copy;
	}

	private void setDefaults() {
		// Called only from the constructor. substituteMergeParents is not touched and stays null
		// for a new instance.
		this.localBranchToCheckout = RefName.DEFAULT_BRANCH;
		this.branchBindingToCheckout = null;
		this.targetRevision = -1L;
		// Differs from load's fallback of -1 for this key.
		this.targetMinimalRevision = 0L;
		this.mibeLioCompatibleParentSearching = true;
		this.glueFeature = true;
		this.sendCopyFroms = true;
		this.substituteRevision = -1L;
		this.skipUuidCheck = false;
		this.createEmptyDirectories = true;
		this.useLastModifiedRevision = true;
		this.optimizeMinimalRevisionFetch = false;
	}
}
