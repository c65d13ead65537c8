package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 命令字符串解析器
 */
public final class CommandString {
    // 命令名称
    public String cmd;
    
    // 参数映射
    private Hashtable params = new Hashtable();

    /**
     * 构造解析器
     * 
     * @param data 命令字符串数据
     */
    public CommandString(String data) {
        // Format is "key:=value" pairs split by '|'; the "cmd" key sets cmd and all other keys go
        // into params.
        parse(data);
    }

    /**
     * 解析命令字符串
     * 
     * @param str 待解析的字符串
     */
    private void parse(String str) {
        try {
            String trimmed = str.trim();
            if (trimmed.length() == 0) {
                return;
            }
            
            String[] parts = StringSplitter.split(trimmed, '|');
            for (int i = 0, count = parts.length; i < count; i++) {
                String[] pair = StringSplitter.splitPair(parts[i], ":=");
                // Pairs with no separator are dropped; a repeated key keeps the last value.
                if (pair.length > 1) {
                    if ("cmd".equals(pair[0])) {
                        this.cmd = pair[1];
                    } else {
                        params.put(pair[0], pair[1]);
                    }
                }
            }
        } catch (Exception ex) {
            // Parse errors are printed and swallowed, leaving whatever was parsed so far.
            ex.printStackTrace();
        }
    }
    
    /**
     * 获取指定参数
     * 
     * @param key 参数名
     * @return 参数值
     */
    public final String getParam(String key) {
        return (String) params.get(key);
    }

    /**
     * 转换为字符串
     * 
     * @return 命令字符串
     */
    @Override
    public final String toString() {
        // A null cmd is written as empty. Only param values are written, in Hashtable order, so the output
        // does not re-parse into the same pairs.
        StringBuffer buffer = new StringBuffer(cmd == null ? "" : cmd);
        Enumeration enumeration = params.elements();
        while (enumeration.hasMoreElements()) {
            buffer.append("|").append(enumeration.nextElement());
        }
        return buffer.toString();
    }
}
