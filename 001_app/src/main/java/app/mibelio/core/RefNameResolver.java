package app.mibelio.core;

/**
 * Rewrites text before it becomes part of a commit.
 */
public interface RefNameResolver {

    String resolve(String text);
}
