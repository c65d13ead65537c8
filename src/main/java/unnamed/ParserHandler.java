package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Receives events from MarkupReader.parse in stream order, ending with onEnd.
 */
public interface ParserHandler {
	/**
	 * 当读取到描述一个块的开始。
	 * 
	 * @param typeID
	 *            块类型ID
	 */
	void onOpenTag(int typeID);

	/**
	 * 当读取到描述一个包含属性的标签的开始
	 * 
	 * @param typeID
	 *            标签类型ID
	 * @param attributes
	 *            属性列表
	 */
	void onOpenTagWithAttrs(int typeID, String[][] attributes);

	/**
	 * 当读取到标签中的数据流
	 * 
	 * @param stream
	 *            数据流
	 */
	void onDataStream(DataInputStream stream) throws IOException;

	/**
	 * 当读取到标签中的二进制数据
	 * 
	 * @param data
	 *            二进制数据
	 */
	void onDataBytes(byte[] data);

	/**
	 * 当读取到描述一个块的结束
	 */
	void onCloseBlock();

	/**
	 * 当读取到描述一个标签的结束
	 */
	void onCloseTag();

	/**
	 * 当读取到描述结束。
	 */
	void onEnd();
}
