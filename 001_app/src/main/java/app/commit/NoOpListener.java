package app.commit;

/**
 * Report listener whose callbacks all do nothing, for when no report is needed.
 */
class NoOpListener implements ReportListener {

    public void onStart(TraversalListener listener) {
    }

    public void onFinish(TraversalListener listener) {
    }

    public void onError(TraversalListener listener) {
    }
}
