package app.commit;

/**
 * Report listener whose callbacks all do nothing, for when no report is needed.
 */
class NoOpListener implements ReportListener {

    public void onStart(WorkingState listener) {
    }

    public void onFinish(WorkingState listener) {
    }

    public void onError(WorkingState listener) {
    }
}
