/*
 * Orders by String.compareTo on paths: case-sensitive, char by char, so "B" precedes "a".
 */
package app.commit;

import java.util.Comparator;

/**
 * Orders views by path.
 */
class SvnConfigViewComparator implements Comparator {

    public int compare(Object one, Object other) {
        return ((SvnConfigView) one).getPath().compareTo(((SvnConfigView) other).getPath());
    }
}
