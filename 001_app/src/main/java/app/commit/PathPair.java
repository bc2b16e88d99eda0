package app.commit;

/**
 * A destination path and the source path it may be a copy of.
 */
class PathPair {

    final String first;
    final String second;

    PathPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
