/*
 * ReportListener whose start, finish and error callbacks all do nothing.
 */
package app.commit;

class NoOpListener implements ReportListener {

    public void onStart(WorkingState context) {
    }

    public void onFinish(WorkingState context) {
    }

    public void onError(WorkingState context) {
    }
}
