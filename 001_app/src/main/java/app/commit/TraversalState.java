package app.commit;

import app.mibelio.core.NodeContent;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * The state of a history rewrite over commits.
 * <p>
 * It implements WorkingState: it maps rewritten commits and new parents, records relations between
 * commits and the commits already visited, and keeps the stack of commits still pending.
 * </p>
 */
public class TraversalState implements WorkingState
{
	/**
	 * Each commit to the commit it was rewritten as.
	 */
	protected final Map forwardMap = new HashMap();
	
	/**
	 * Each root commit to the parent it gets in the rewrite.
	 */
	protected final Map reverseMap = new HashMap();
	
	/**
	 * The visited commits.
	 * <p>Records each commit already walked.</p>
	 */
	protected final Set visited = new HashSet();
	
	/**
	 * The stack of commits still pending.
	 */
	protected final Stack pending = new Stack();
	
	/**
	 * The recorded relations.
	 * <p>Each commit maps to the set of commits related to it.</p>
	 */
	protected final Map relations = new HashMap();
	
	/**
	 * Set while a commit is being rewritten.
	 */
	protected boolean locked = false;
	
	/**
	 * The node content context.
	 */
	protected NodeContent context;
	
	/**
	 * Creates an empty state.
	 * <p>Nothing is mapped, visited or pending.</p>
	 */
	public TraversalState()
	{
	}
	
	/**
	 * Creates a state with a first mapping and pending commits.
	 * <p>The source is mapped to the target, and the nodes are pushed.</p>
	 *
	 * @param source the commit rewritten
	 * @param target the commit it was rewritten as
	 * @param nodes the commits pending
	 */
	public TraversalState(Revision source, Revision target, Collection nodes)
	{
		// Nothing is visited yet, so every given node is pushed, duplicates included; the last one
		// ends on top.
		this();
		this.forwardMap.put(source, target);
		
		Iterator iterator = nodes.iterator();
		while (iterator.hasNext())
		{
			Revision node = (Revision) iterator.next();
			if (!this.isVisited(node))
			{
				this.pending.push(node);
			}
		}
	}
	
	/**
	 * The commit the given commit was rewritten as.
	 *
	 * @param node the commit looked up
	 * @return the rewritten commit, or null when there is none
	 */
	@Override
	public Revision getRewritten(Revision node)
	{
		// This only reads the map; setRewritten writes it.
		return (Revision) this.forwardMap.get(node);
	}
	
	/**
	 * The new parent of the given root commit.
	 *
	 * @param node the commit looked up
	 * @return the new parent, or null when there is none
	 */
	@Override
	public Revision getNewParent(Revision node)
	{
		// This only reads the map; setNewParent writes it.
		return (Revision) this.reverseMap.get(node);
	}
	
	/**
	 * Whether a relation between the two commits is recorded.
	 *
	 * @param source the commit
	 * @param related the related commit
	 * @return true when the relation is recorded, false otherwise
	 */
	@Override
	public boolean hasRelation(Revision source, Revision related)
	{
		// A source with no recorded relations yields false instead of failing.
		Collection relatedNodes = (Collection) this.relations.get(source);
		if (relatedNodes == null)
		{
			return false;
		}
		else
		{
			return relatedNodes.contains(related);
		}
	}
	
	/**
	 * Records the commit a commit was rewritten as.
	 *
	 * @param source the commit rewritten
	 * @param target the commit it was rewritten as
	 */
	@Override
	public void setRewritten(Revision source, Revision target)
	{
		this.forwardMap.put(source, target);
	}
	
	/**
	 * Records the new parent of a root commit.
	 *
	 * @param source the root commit
	 * @param target its new parent
	 */
	@Override
	public void setNewParent(Revision source, Revision target)
	{
		this.reverseMap.put(source, target);
	}
	
	/**
	 * Records a relation between two commits.
	 *
	 * @param source the commit
	 * @param related the related commit
	 */
	@Override
	public void addRelation(Revision source, Revision related)
	{
		// The set is created on first use, so repeated relations are stored once.
		Collection relatedNodes = (Collection) this.relations.get(source);
		if (relatedNodes == null)
		{
			relatedNodes = new HashSet();
			this.relations.put(source, relatedNodes);
		}
		
		relatedNodes.add(related);
	}
	
	/**
	 * Marks the commit visited and removes it from the pending stack.
	 *
	 * @param node the commit
	 */
	@Override
	public void markVisited(Revision node)
	{
		this.visited.add(node);
		
		// Every matching entry is removed, not only the top one.
		Iterator iterator = this.pending.iterator();
		while (iterator.hasNext())
		{
			Revision pendingNode = (Revision) iterator.next();
			if (pendingNode.equals(node))
			{
				iterator.remove();
			}
		}
	}
	
	/**
	 * Removes the top pending commit.
	 */
	@Override
	public void popPending()
	{
		// Popping an empty stack is skipped instead of throwing.
		if (this.pending.size() > 0)
		{
			this.pending.pop();
		}
	}
	
	/**
	 * The top pending commit, left on the stack.
	 *
	 * @return the top pending commit
	 */
	@Override
	public Revision currentNode()
	{
		// Peek throws EmptyStackException when nothing is pending.
		return (Revision) this.pending.peek();
	}
	
	/**
	 * Pushes the commit onto the pending stack.
	 *
	 * @param node the commit
	 */
	@Override
	public void pushPending(Revision node)
	{
		this.pending.push(node);
	}
	
	/**
	 * Sets the flag held while a commit is being rewritten.
	 *
	 * @param locked whether a commit is being rewritten
	 */
	@Override
	public void setLocked(boolean locked)
	{
		this.locked = locked;
	}
	
	/**
	 * Whether any commit is pending (the pending stack is not empty).
	 *
	 * @return true when the pending stack is not empty, false otherwise
	 */
	@Override
	public boolean hasPending()
	{
		return this.pending.size() > 0;
	}
	
	/**
	 * Whether a commit is being rewritten.
	 *
	 * @return true while the flag is set, false otherwise
	 */
	@Override
	public boolean isLocked()
	{
		return this.locked;
	}
	
	/**
	 * The node content context.
	 *
	 * @return the current node content context
	 */
	@Override
	public NodeContent getContext()
	{
		return this.context;
	}
	
	/**
	 * Sets the node content context.
	 *
	 * @param context the node content
	 */
	@Override
	public void setContext(NodeContent context)
	{
		this.context = context;
	}
	
	/**
	 * Whether the commit was already visited.
	 *
	 * @param node the commit
	 * @return true when the commit was visited, false otherwise
	 */
	@Override
	public boolean isVisited(Revision node)
	{
		return this.visited.contains(node);
	}
	
	/**
	 * Resets the state (does nothing).
	 */
	public void reset()
	{
	}
	
	/**
	 * Empties the pending stack.
	 */
	@Override
	public void clearPending()
	{
		this.pending.clear();
	}
	
	/**
	 * All pending commits.
	 *
	 * @return the pending commits
	 */
	public Collection getPendingNodes()
	{
		// The live stack is returned, so caller changes alter the pending nodes.
		return this.pending;
	}
}
