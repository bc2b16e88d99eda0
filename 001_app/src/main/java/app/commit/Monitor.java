package app.commit;

/**
 * Receives the progress of an operation.
 */
public interface Monitor {

    /**
     * Takes no notice of progress.
     */
    Monitor NONE = new Monitor() {
    };
}
