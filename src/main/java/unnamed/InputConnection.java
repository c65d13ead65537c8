/*
 * Extends Connection with a method that opens a DataInputStream for reading.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 流数据提供者接口 - 提供输入流
 */
public interface InputConnection extends Connection {
    DataInputStream openInputStream() throws IOException;
}
