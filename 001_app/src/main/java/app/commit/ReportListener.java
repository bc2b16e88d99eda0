/*
 * Start, finish and error callbacks; DEFAULT is one shared NoOpListener.
 */
package app.commit;

public interface ReportListener {

    ReportListener DEFAULT = new NoOpListener();

    void onStart(WorkingState context);

    void onFinish(WorkingState context);

    void onError(WorkingState context);
}
