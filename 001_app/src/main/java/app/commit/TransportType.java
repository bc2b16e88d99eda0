/*
 * Names a transport; two instances are equal when they have the same class and name, and SVN is
 * the predefined svn transport.
 */
package app.commit;

public class TransportType {
	public static final TransportType SVN = new TransportType("svn");

	private final String name;

	/**
	 * The name must not be null, since equals and hashCode dereference it.
	 */
	public TransportType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (o == null || getClass() != o.getClass()) {
			return false;
		}

		TransportType other = (TransportType) o;
		if (!name.equals(other.name)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

}
