/*
 * Wraps one label string, set once at construction and only read afterwards.
 */
package app.commit;

public class BranchName {
	private final String label;

	public BranchName(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
