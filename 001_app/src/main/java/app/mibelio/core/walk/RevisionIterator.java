package app.mibelio.core.walk;

/**
 * Goes through commits one by one.
 */
public interface RevisionIterator {

    boolean hasNext();

    Object next();
}
