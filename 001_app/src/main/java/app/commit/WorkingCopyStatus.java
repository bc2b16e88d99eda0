/*
 * Status values, each shown as a one-character symbol; three of them share '+'.
 */
package app.commit;

public enum WorkingCopyStatus {
	NOT_INITIALIZED('-'),

	OK(' '),

	SWITCHED('+'),

	NO_HEAD('+'),

	URL_MISMATCH('+'),

	UNKNOWN('?');

	private final char symbol;

	WorkingCopyStatus(char symbol) {
		this.symbol = symbol;
	}

	public char getSymbol() {
		return symbol;
	}
}
