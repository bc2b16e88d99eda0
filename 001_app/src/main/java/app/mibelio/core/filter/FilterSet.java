package app.mibelio.core.filter;

/**
 * Which of the log entries of a glued batch owns the path being edited.
 */
public final class FilterSet {

    private FilterSet() {
    }

    /**
     * The position of the owning entry, -1 when none is being dispatched.
     */
    public static final class EntryOptions {

        public static final EntryOptions DEFAULT = new EntryOptions();

        private int position = -1;

        public int getPosition() {
            return position;
        }

        public void reset() {
            position = -1;
        }
    }

    /**
     * Sets the position of its options while a composite editor dispatches a call.
     */
    public static final class EntryStack {

        private final EntryOptions options;

        public EntryStack(EntryOptions options) {
            this.options = options;
        }

        public EntryOptions getOptions() {
            return options;
        }

        public void setPosition(int position) {
            options.position = position;
        }

        public void clear() {
            options.position = -1;
        }

        public void finish() {
            options.reset();
        }
    }
}
