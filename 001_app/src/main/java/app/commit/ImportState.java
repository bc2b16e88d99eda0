/*
 * States of an import, each tied to the string that toString returns and fromString maps back.
 */
package app.commit;

public enum ImportState {
	NOT_STARTED("notStarted"),
	DETACHED_CHECKOUT("checkout"),
	DETACHED_FETCH("fetch"),
	DETACHED_JOIN("join"),
	FINISHED("finished");

	private final String value;

	public static ImportState fromString(String text) {
		ImportState[] states = values();
		int count = states.length;

		for (int index = 0; index < count; ++index) {
			ImportState state = states[index];
			if (state.value.equals(text)) {
				return state;
			}
		}

		// Text matching no state, null included, yields null rather than an exception.
		return null;
	}

	private ImportState(String value) {
		this.value = value;
	}

	public String toString() {
		return this.value;
	}
}
