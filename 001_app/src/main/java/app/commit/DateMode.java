package app.commit;

/**
 * When a commit's svn:date is set: inside the commit transaction, or on the revision after it.
 */
public enum DateMode {
	FSFS_WITHIN_TRANSACTION,

	AFTER_TRANSACTION
}
