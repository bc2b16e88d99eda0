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
 * 遍历状态实现类
 * <p>
 * 该类实现了WorkingState接口，用于维护版本节点的遍历状态。
 * 它维护了节点之间的关联关系，记录已访问节点，并管理待处理节点的堆栈。
 * </p>
 */
public class TraversalState implements WorkingState
{
	/**
	 * 前向映射表
	 */
	protected final Map forwardMap = new HashMap();
	
	/**
	 * 反向映射表
	 */
	protected final Map reverseMap = new HashMap();
	
	/**
	 * 已访问节点集合
	 * <p>用于记录遍历过的节点</p>
	 */
	protected final Set visited = new HashSet();
	
	/**
	 * 待处理节点堆栈
	 */
	protected final Stack pending = new Stack();
	
	/**
	 * 节点关系映射表
	 * <p>每个节点对应一个与其相关的节点集合</p>
	 */
	protected final Map relations = new HashMap();
	
	/**
	 * 严格模式标志
	 */
	protected boolean strict = false;
	
	/**
	 * 节点内容上下文
	 */
	protected NodeContent context;
	
	/**
	 * 默认构造函数
	 * <p>创建一个空的遍历状态对象</p>
	 */
	public TraversalState()
	{
	}
	
	/**
	 * 带参数的构造函数
	 * <p>创建一个带有初始状态的遍历状态对象</p>
	 *
	 * @param source 源节点
	 * @param target 目标节点
	 * @param nodes 待处理节点集合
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
	 * 查询前向映射表中该节点对应的节点
	 *
	 * @param node 要查询的节点
	 * @return 映射的节点，不存在时返回null
	 */
	@Override
	public Revision getRewritten(Revision node)
	{
		// This only reads the map; setRewritten writes it.
		return (Revision) this.forwardMap.get(node);
	}
	
	/**
	 * 查询反向映射表中该节点对应的节点
	 *
	 * @param node 要查询的节点
	 * @return 映射的节点，不存在时返回null
	 */
	@Override
	public Revision getNewParent(Revision node)
	{
		// This only reads the map; setNewParent writes it.
		return (Revision) this.reverseMap.get(node);
	}
	
	/**
	 * 检查两个节点之间是否已记录关系
	 *
	 * @param source 原节点
	 * @param related 相关节点
	 * @return 如果已记录关系返回true，否则返回false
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
	 * 更新前向映射
	 *
	 * @param source 源节点
	 * @param target 目标节点
	 */
	@Override
	public void setRewritten(Revision source, Revision target)
	{
		this.forwardMap.put(source, target);
	}
	
	/**
	 * 更新反向映射
	 *
	 * @param source 源节点
	 * @param target 目标节点
	 */
	@Override
	public void setNewParent(Revision source, Revision target)
	{
		this.reverseMap.put(source, target);
	}
	
	/**
	 * 记录两个节点之间的关系
	 *
	 * @param source 原节点
	 * @param related 相关节点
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
	 * 将节点标记为已访问，并从待处理堆栈中移除
	 *
	 * @param node 要处理的节点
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
	 * 清除最上层的待处理节点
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
	 * 获取待处理节点堆栈的顶部节点（不移除）
	 *
	 * @return 待处理节点堆栈的顶部节点
	 */
	@Override
	public Revision currentNode()
	{
		// Peek throws EmptyStackException when nothing is pending.
		return (Revision) this.pending.peek();
	}
	
	/**
	 * 将节点压入待处理堆栈
	 *
	 * @param node 要加入的节点
	 */
	@Override
	public void pushPending(Revision node)
	{
		this.pending.push(node);
	}
	
	/**
	 * 设置严格模式标志
	 *
	 * @param strict 是否启用严格模式
	 */
	@Override
	public void setLocked(boolean strict)
	{
		this.strict = strict;
	}
	
	/**
	 * 检查是否有待处理节点（待处理节点堆栈不为空）
	 *
	 * @return 如果待处理堆栈不为空则返回true，否则返回false
	 */
	@Override
	public boolean hasPending()
	{
		return this.pending.size() > 0;
	}
	
	/**
	 * 检查是否处于锁定状态（严格模式）
	 *
	 * @return 如果处于严格模式则返回true，否则返回false
	 */
	@Override
	public boolean isLocked()
	{
		return this.strict;
	}
	
	/**
	 * 获取节点内容上下文
	 *
	 * @return 当前的节点内容上下文
	 */
	@Override
	public NodeContent getContext()
	{
		return this.context;
	}
	
	/**
	 * 设置节点内容上下文
	 *
	 * @param context 节点内容对象
	 */
	@Override
	public void setContext(NodeContent context)
	{
		this.context = context;
	}
	
	/**
	 * 检查节点是否已被访问
	 *
	 * @param node 要检查的节点
	 * @return 如果节点已被访问则返回true，否则返回false
	 */
	@Override
	public boolean isVisited(Revision node)
	{
		return this.visited.contains(node);
	}
	
	/**
	 * 重置状态（空实现）
	 */
	public void reset()
	{
	}
	
	/**
	 * 清空待处理节点堆栈
	 */
	@Override
	public void clearPending()
	{
		this.pending.clear();
	}
	
	/**
	 * 获取所有待处理节点的集合
	 *
	 * @return 待处理节点的集合
	 */
	public Collection getPendingNodes()
	{
		// The live stack is returned, so caller changes alter the pending nodes.
		return this.pending;
	}
}
