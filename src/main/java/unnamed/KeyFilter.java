package unnamed;

/*
 * 输入过滤器
 */
public interface KeyFilter {

	/*
	 * 是否允许选择此项
	 * @param item 索引值
	 * @return 是否允许选择此项
	 */
	boolean isSelectable(int item);

	/*
	 * 在选择此项时的回应
	 * @param item 索引值
	 */
	void onSelect(int item);
}
