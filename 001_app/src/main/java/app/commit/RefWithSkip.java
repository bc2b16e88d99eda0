/*
 * Immutable pair of a RefName and an int skip count with value equality, so it can serve as a map
 * or set key.
 */
package app.commit;

public class RefWithSkip {
	private final RefName ref;
	private final int skip;

	public RefWithSkip(RefName ref, int skip) {
		this.ref = ref;
		this.skip = skip;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		RefWithSkip that = (RefWithSkip) o;

		if (skip != that.skip) return false;
		if (!ref.equals(that.ref)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// ref must be non-null, since both equals and hashCode dereference it; the skip is mixed
		// in by a plain XOR.
		int result = ref.hashCode();
		result = result ^ skip;
		return result;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ref=").append(ref)
				.append(", skip=").append(skip);
		return sb.toString();
	}

	public RefName getRef() {
		return ref;
	}

	public int getSkip() {
		return skip;
	}
}
