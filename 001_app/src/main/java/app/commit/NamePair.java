/*
 * Immutable pair of two strings, read through package-visible fields.
 */
package app.commit;

class NamePair {
	final String first;
	final String second;

	public NamePair(String first, String second) {
		this.first = first;
		this.second = second;
	}
}
