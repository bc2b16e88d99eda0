/*
 * Enumerates three named points; the constants carry no data.
 */
package app.commit;

public enum HookPoint {
	FSFS_BASIC_AUTH_MANAGER,

	AFTER_TRANSACTION,

	WITHIN_TRANSACTION
}
