package app.mibelio.core.tree;

import app.mibelio.core.tree.node.NodeDescriptor;

/**
 * Makes the walker for a nested tree.
 */
public interface TreeWalkerFactory {

    TreeWalker create(NodeDescriptor descriptor);
}
