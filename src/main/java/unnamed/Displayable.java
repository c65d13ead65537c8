/*
 * Base node with a name, a child list kept in Command getOrder order, a listener and a depth,
 * which reports the device screen size as its own. Width and height start at -1 and are both read
 * from DeviceLoader.device on the first getWidth or getHeight call, then cached. The view hooks
 * (getView, onAttach, onEnter, onExit) do nothing here.
 */
package unnamed;

import android.view.View;

import com.ea.android.eadroid.core.DeviceLoader;

import java.util.ArrayList;

/**
 * Base node with a name, an ordered list of children, and a size fetched lazily from the device.
 */
public abstract class Displayable {
	/*
	 * 本项的名称
	 */
	private String name;
	/*
	 * 子菜单项列表
	 */
	private ArrayList children;
	/*
	 * 回调事件管理者
	 */
	private MessageListener listener = null;
	/*
	 * 本菜单项所使用的布局管理器
	 */
	public ContextManager layout = null;
	/*
	 * 此节点的深度
	 */
	private int depth = 0;

	/*
	 * 此节点的尺寸，-1 表示尚未获取
	 */
	private int width = -1, height = -1;
	
	/*
	 * 此节点是否可见
	 */
	private boolean visible = false;
	

	/*
	 * 构造函数
	 * @param name 此节点的名称
	 */
	public Displayable(String name) {
		this.name = name;
		this.children = new ArrayList();
	}
	
	
	/*
	 * 获得此节点的视图对象
	 * @return 视图对象
	 */
	public View getView() {
		return null;
	}

	public void onAttach(View parent) {
	}
	
		
	/*
	 * 获得此项的名称
	 * @return 此项的名字
	 */
	public final String getName() {
		return this.name;
	}
	
	/*
	 * 按顺序值插入子项，已存在的项不重复插入
	 */
	public void insertChild(Command item) {
		// Duplicates are found with contains, so by equals. The new item goes before the first
		// child whose order is not smaller, so it lands ahead of equal orders: with orders [1, 3,
		// 3], inserting order 3 puts it at index 1. If no child qualifies, it is appended.
		if (!this.children.contains(item))
		{
			int order = item.getOrder();
			boolean bInsert = false;
			int index = 0;
			for( ; index < this.children.size(); index ++)
			{
				Command temp = (Command)this.children.get(index);
				if (order <= temp.getOrder())
				{
					this.children.add(index, item);
					bInsert = true;
					break;
				}
			}
			
			if (!bInsert)
			{
				this.children.add(item);
			}
		}		
	}
	
	/*
	 * 重置此菜单项的尺寸
	 */
	private void refreshSize() {
		// Both sizes are read together, so the first getter call also caches the other one;
		// nothing resets them, so later device size changes are not picked up.
		this.width = DeviceLoader.device.getWidth();
		this.height = DeviceLoader.device.getHeight();
	}

	/*
	 * 获取此菜单项的子菜单
	 * @return 子项列表
	 */
	public final ArrayList getChildren() {
		// Returns the live list, so callers that add to it bypass the ordering and duplicate
		// checks of insertChild.
		return this.children;
	}

	/*
	 * 获得此项的宽度
	 * @return 此项的宽度
	 */
	public final int getWidth() {
		if (this.width == -1) {
			refreshSize();
		}
		return this.width;
	}

	/*
	 * 获得此项的高度
	 * @return 此项的高度
	 */
	public final int getHeight() {
		if (this.height == -1) {
			refreshSize();
		}
		return this.height;
	}
	
	public final void setDepth(int depth) {
		this.depth = depth;
	}

	/*
	 * 获得此项的深度值
	 * @return 深度值
	 */
	public final int getDepth() {
		return this.depth;
	}
	
	/*
	 * 获得此项的回调函数管理者
	 * @return 回调函数管理者
	 */
	public final MessageListener getListener() {
		return this.listener;
	}
	
	/*
	 * 设置此项的回调函数管理者
	 * @param listener 回调函数管理者
	 */
	public final void setListener(MessageListener listener) {
		this.listener = listener;
	}

	protected void onEnter() {
	}

	protected void onExit() {
	}
}
