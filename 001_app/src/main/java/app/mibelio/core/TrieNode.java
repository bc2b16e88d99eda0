package app.mibelio.core;

import java.util.HashMap;
import java.util.Map;

/**
 * A node of PathMatcher's tries: children by path segment, and the index of the binding that ends
 * here, or -1.
 */
class TrieNode {

    final Map<String, TrieNode> children = new HashMap<String, TrieNode>();
    int index = -1;
}
