package app.commit;

/**
 * Listener that ignores all notifications.
 */
class NoOpTreeDiffListener implements TreeDiffListener {

	/**
	 * Both callbacks do nothing, so every change notification is dropped.
	 */
	public void enterEntry(ChangeContext context) {

	}

	public void leaveEntry(ChangeContext context) {
		
	}

}
