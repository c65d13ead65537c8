/*
 * Builds a Component tree from parser callbacks. onOpenTagWithAttrs creates a node, or reuses one
 * that is already a child of the current node, applies its numeric attributes, pushes it on
 * nodeStack and makes it current. onCloseTag pops it and appends it to its parent unless it was
 * reused. onOpenTag and onCloseBlock bracket an attribute block: while attributeTag is set,
 * onDataStream and onDataBytes feed values to that attribute of the current node, and otherwise
 * they treat data as text content. onDataStream can also load include resources into the current
 * node with a derived DataNode.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

final class ConfigParser implements ParserHandler {
    private final Component root;
    private final boolean includeRoot;
    private final DataNode dataProvider;
    /**
     * When parsing starts with no current node, its first slot receives the first node opened,
     * which becomes the new root.
     */
    private final Component[] rootHolder;
    /**
     * Chain of open nodes; the top is the node being built and the element below it is that node's
     * parent.
     */
    private final Stack nodeStack;
    /**
     * Nodes that were reused from the parent's existing children, so that onCloseTag can skip
     * appending them a second time.
     */
    private final Stack tagStack;
    private Component current;
    /**
     * Attribute currently open, or -1 when data should go to the node's text content.
     */
    private int attributeTag;

    ConfigParser(Component root, boolean includeRoot, DataNode dataProvider, Component[] rootHolder) {
        this.root = root;
        this.includeRoot = includeRoot;
        this.dataProvider = dataProvider;
        this.rootHolder = rootHolder;
        this.nodeStack = new Stack();
        this.tagStack = new Stack();
        // Starting at root makes the first parsed elements children of root.
        this.current = this.root;
        this.attributeTag = -1;
    }

    /**
     * Replaces the first ${key} or ${key|default} with its value and continues on the rest.
     */
    private String expandProperties(String string) {
        int start = string.indexOf("${");
        if (start != -1) {
            int end = string.indexOf("}", start);
            if (end != -1) {
                StringBuffer stringBuffer = new StringBuffer(string.substring(0, start));
                // Skips the "${" so that expression holds only the text between the braces, e.g.
                // "a|b" for "${a|b}".
                start += 2;
                String expression = string.substring(start, end);
                String value = null;
                int separator = expression.indexOf("|");
                // With "${a|b}", "a" is looked up first; if there is no provider or the lookup
                // returns null, the literal "b" is used.
                if (separator != -1) {
                    if (this.dataProvider != null) {
                        value = this.dataProvider.getString(expression.substring(0, separator));
                    }
                    if (value == null) {
                        value = expression.substring(separator + 1);
                    }
                } else if (this.dataProvider != null) {
                    value = this.dataProvider.getString(expression);
                } else {
                    // A placeholder that has no default and no provider is dropped from the
                    // result.
                    value = null;
                }
                if (value != null) {
                    stringBuffer.append(value);
                }
                // Only the text after "}" is expanded again, so a substituted value is never
                // expanded itself. Example: "x${n}y${m|0}" with n→"5" and m missing gives "x5y0".
                // A "${" with no closing "}" is left as it is.
                stringBuffer.append(this.expandProperties(string.substring(end + 1)));
                return stringBuffer.toString();
            }
        }
        return string;
    }

    @Override
    public final void onCloseTag() {
        Component component;
        // The node being closed is registered with the provider only if it declared bindings, so
        // it can be refreshed when data changes.
        if (this.current != null && this.dataProvider != null && this.current.hasListeners()) {
            this.dataProvider.addListener(this.current);
        }
        this.nodeStack.pop();
        if (this.nodeStack.isEmpty()) {
            // With includeRoot set, an empty stack means root itself was the closed node, so it
            // has no parent to join. Otherwise root is the parent.
            component = this.includeRoot ? null : this.root;
        } else {
            component = (Component) this.nodeStack.lastElement();
        }
        // a node taken from the parent's existing children is not appended again
        int existingChild = 0;
        // Identity comparison: the top of tagStack matches only if this exact node was taken from
        // the parent's children when it was opened.
        if (!this.tagStack.isEmpty() && this.tagStack.lastElement() == this.current) {
            existingChild = 1;
        }
        if (existingChild != 0) {
            this.tagStack.pop();
        }
        if (!(component == null || this.current == null || existingChild != 0)) {
            component.appendChild(this.current);
        }
        // Control returns to the parent, so the next element or data is attached there.
        this.current = component;
    }

    @Override
    public final void onOpenTag(int tag) {
        // Only records the tag. The values arrive through onDataStream or onDataBytes until
        // onCloseBlock resets it.
        this.attributeTag = tag;
    }

    @Override
    public final void onOpenTagWithAttrs(int tag, String[][] attributes) {
        Component node = null;
        // An element may not open while an attribute block is still open.
        if (this.attributeTag >= 0) {
            throw new IllegalArgumentException(new StringBuffer().append("Attribute tag (").append(this.attributeTag).append(") can't enclose an other tag").toString());
        }
        // Handles the first element when the root is to be included: a tag matching root's kind
        // reuses root itself and restyles it. Any other tag pushes root as an outer frame, so the
        // element becomes root's child.
        if (this.nodeStack.isEmpty() && this.includeRoot && this.root != null) {
            if (tag == this.root.getKind()) {
                node = this.root;
                this.root.invalidateStyles(true);
                if (this.dataProvider != null) {
                    this.root.setContext(this.dataProvider);
                }
            } else {
                this.nodeStack.push(this.root);
            }
        }
        if (node == null) {
            if (this.current != null) {
                // A child the current node returns for this tag is reused rather than created. It
                // is recorded in tagStack so that closing it does not append it again.
                node = this.current.getChildAt(tag);
            }
            if (node == null) {
                node = Parser.createNode(tag);
            } else {
                this.tagStack.push(node);
            }
            if (node == null) {
                throw new IllegalArgumentException(new StringBuffer().append("Unknow tag : ").append(tag).toString());
            }
        }
        this.nodeStack.push(node);
        if (attributes != null) {
            int i = 0;
            while (i < attributes.length) {
                // Attribute names arrive as decimal strings of numeric ids. A non-numeric name
                // throws NumberFormatException, and a name the node rejects stops parsing.
                int parseInt = Integer.parseInt(attributes[i][0]);
                if (node.applyAttribute(parseInt, attributes[i][1])) {
                    i++;
                } else {
                    throw new IllegalArgumentException(new StringBuffer().append("Unknow attribute : ").append(parseInt).toString());
                }
            }
        }
        // current is null only before any parent exists, so this node becomes the published root.
        if (this.current == null && this.rootHolder != null) {
            this.rootHolder[0] = node;
            node.setContext(this.dataProvider); // a new root is bound to the data it was loaded with
        }
        // The anchor points to the enclosing node. Only a reused root, which is already current,
        // keeps its previous anchor.
        node.anchor = node != this.current ? this.current : node.anchor; // an included root reused keeps its own
        this.current = node;
    }

    @Override
    public final void onDataStream(DataInputStream dataInputStream) throws IOException {
        if (this.current != null) {
            // The low 12 bits select the kind of payload: 4 is image characters, 1 is an include
            // list, and 2, 3 or anything else are value parts.
            int type = dataInputStream.readShort() & 4095;
            int tag = this.attributeTag;
            Component component = this.current;
            if (type == 4) {
                String names = dataInputStream.readUTF();
                // Each character becomes its own image child named after it, e.g. "ab" yields
                // "a.png" and "b.png". A failing image is printed and skipped.
                for (int index = 0; index < names.length(); index++) {
                    String substring = names.substring(index, index + 1);
                    try {
                        ImageWidget picture = new ImageWidget((byte) 0).setSourceName(new StringBuffer().append(substring).append(".png").toString());
                        this.current.appendChild(picture);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (type == 1) {
                byte count = dataInputStream.readByte();
                String providerName = null;
                boolean includeRoot = true;
                // Each entry has the form "file,provider,includeRoot,A=B|C=D", with everything
                // after the file optional. providerName and includeRoot are declared outside the
                // loop, so an entry that omits them keeps the values of the previous entry.
                for (int index = 0; index < count; index++) {
                    String entry = dataInputStream.readUTF();
                    if (entry != null) {
                        LineReader reader = new LineReader(entry, ",", (byte) 0);
                        if (reader.hasNext()) {
                            String fileName = expandProperties(reader.nextToken().trim());
                            if (fileName.length() != 0) {
                                if (reader.remaining() > 0) {
                                    providerName = reader.nextToken().trim();
                                    if ("null".equals(providerName)) {
                                        providerName = null;
                                    }
                                }
                                if (reader.remaining() > 0) {
                                    includeRoot = TileMap.parseBoolean(reader.nextToken().trim());
                                }
                                LineReader assignments;
                                if (reader.remaining() > 0) {
                                    assignments = new LineReader(reader.nextToken().trim(), "|", (byte) 0);
                                } else {
                                    assignments = null;
                                }
                                InputStream openResource = GameContext.openResource(fileName);
                                if (openResource == null) {
                                    throw new IllegalArgumentException(new StringBuffer().append("Include file not found : ").append(fileName).toString());
                                }
                                // Include files are loaded only when no attribute block is open.
                                if (tag < 0) {
                                    try {
                                        DataNode dataProvider = this.dataProvider;
                                        if (providerName != null && this.dataProvider != null) {
                                            // The provider must be written as "${name}". The name
                                            // is stripped out and resolved to a DataNode from the
                                            // current provider.
                                            if (!providerName.startsWith("${")) {
                                                throw new IllegalArgumentException("#inc accept only parse property");
                                            }
                                            Object value = this.dataProvider.getValue(providerName.substring("${".length(), providerName.length() - "}".length()));
                                            if (!(value instanceof DataNode)) {
                                                throw new IllegalArgumentException("#inc accept only DataProvider property value");
                                            }
                                            dataProvider = (DataNode) value;
                                        }
                                        if (assignments != null) {
                                            if (dataProvider == null) {
                                                dataProvider = new DataNode();
                                            }
                                            DataNode dataNode = null;
                                            if (assignments.remaining() > 0) {
                                                dataNode = new DataNode();
                                            }
                                            // Assignments are stored in a new DataNode whose
                                            // parent is the chosen provider, so they apply on top
                                            // of that provider for the included content.
                                            while (assignments.remaining() > 0) {
                                                String trim = assignments.nextToken().trim();
                                                int indexOf = trim.indexOf("=");
                                                if (indexOf <= 0) {
                                                    throw new IllegalArgumentException("#inc 第四个参数必须是A=B的格式");
                                                }
                                                dataNode.setValue(trim.substring(0, indexOf), trim.substring(indexOf + 1));
                                            }
                                            if (dataNode != null) {
                                                dataNode.addParent(dataProvider);
                                                dataProvider = dataNode;
                                            }
                                        }
                                        try {
                                            GameContext.loadXmlInto(this.current, openResource, dataProvider, includeRoot);
                                        } catch (Exception e3) {
                                            e3.printStackTrace();
                                            throw e3;
                                        }
                                    } catch (Exception e2) {
                                        // Any failure inside this block, including the argument
                                        // errors thrown above, is reported as an invalid include
                                        // naming the file.
                                        throw new IllegalArgumentException(new StringBuffer().append("Invalid include file : ").append(fileName).toString());
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                int created;
                // With no attribute open, the data is text: StyledText and BitmapLabel take it as
                // attribute 15, ImageWidget as attribute 4, and any other node gets a new
                // TextElement child to hold it.
                if (tag == -1) {
                    if (this.current instanceof StyledText) {
                        tag = 15;
                        created = 0;
                    } else if (this.current instanceof ImageWidget) {
                        tag = 4;
                        created = 0;
                    } else if (this.current instanceof BitmapLabel) {
                        tag = 15;
                        created = 0;
                    } else {
                        component = new TextElement((byte) 0);
                        this.current.appendChild(component);
                        tag = 15;
                        created = 1;
                    }
                } else {
                    created = 0;
                }
                // An attribute accepted by onKey takes an object instead of text. Type 2 reads a
                // key and stores the provider's value if setOption accepts it. Type 3 binds a
                // listener to a key. Anything else, including a rejected type 2, throws.
                if (component.onKey(tag)) {
                    if (this.dataProvider != null && type == 2) {
                        String key = dataInputStream.readUTF();
                        if (component.setOption(tag, this.dataProvider.getValue(key))) {
                            return;
                        }
                    }
                    if (type != 3) {
                        throw new IllegalArgumentException(new StringBuffer().append("Bad attribute value : ").append(tag).toString());
                    }
                    component.addListener(tag, new String[]{dataInputStream.readUTF()}, null);
                } else {
                    // Otherwise the value is assembled from parts. Type 2 parts are looked up now,
                    // type 3 parts become "@{key}" placeholders with their keys collected, and
                    // other parts are literal.
                    Vector vector = new Vector();
                    StringBuffer stringBuffer = new StringBuffer("");
                    String first = dataInputStream.readUTF();
                    int bound;
                    if (type == 2) {
                        stringBuffer.append(this.dataProvider.getString(first));
                        bound = 0;
                    } else if (type == 3) {
                        bound = 1;
                        vector.addElement(first);
                        stringBuffer.append("@{").append(first).append("}");
                    } else {
                        stringBuffer.append(first);
                        bound = 0;
                    }
                    int single = 1;
                    // Further parts follow until the stream is exhausted. single stays 1 only when
                    // the value has just its first part.
                    while (dataInputStream.available() > 0) {
                        single = 0;
                        int partType = dataInputStream.readShort() & 4095;
                        String part = dataInputStream.readUTF();
                        if (partType == 2) {
                            stringBuffer.append(this.dataProvider.getString(part));
                        } else if (partType == 3) {
                            bound = 1;
                            stringBuffer.append("@{").append(part).append("}");
                            vector.addElement(part);
                        } else {
                            stringBuffer.append(part);
                        }
                    }
                    // Any bound part turns the value into a listener. Example: the literal "Score:
                    // " followed by a type 3 "score" gives the keys ["score"] and the template
                    // "Score: @{score}". A lone bound key gets a null template.
                    if (bound != 0) {
                        String[] strings = new String[vector.size()];
                        vector.copyInto(strings);
                        if (single != 0) {
                            component.addListener(tag, strings, null);
                        } else {
                            component.addListener(tag, strings, stringBuffer.toString());
                        }
                        // A TextElement created here is never closed by onCloseTag, so it has to
                        // be registered with the provider directly.
                        if (created != 0 && this.dataProvider != null) {
                            this.dataProvider.addListener(component);
                        }
                    } else if (!(component.applyAttribute(tag, stringBuffer.toString()))) {
                        throw new IllegalArgumentException(MarkupReader.attributeNames[tag]);
                    }
                }
            }
        }
    }

    @Override
    public final void onDataBytes(byte[] byteArray) {
        int tag = this.attributeTag;
        String str = "";
        try {
            // Bytes are decoded as UTF-8. If decoding fails, an empty string is used instead.
            str = new String(byteArray, "UTF-8");
        } catch (Exception e) {
            str = new String(new byte[0]);
            e.printStackTrace();
        }
        // Outside an attribute block, raw bytes become text only for StyledText. They are ignored
        // for other nodes.
        if (tag == -1) {
            if (this.current instanceof StyledText) {
                this.current.applyAttribute(15, str);
            }
        } else {
            // Inside an attribute block, the attribute receives the undecoded bytes.
            this.current.applyBinaryAttribute(tag, byteArray);
        }
    }

    @Override
    public final void onCloseBlock() {
        // Ends the attribute block, so later data is treated as text content again.
        this.attributeTag = -1;
    }

    @Override
    public final void onEnd() {
        // Clears all parse state. Only a root already published through rootHolder outlives the
        // parse.
        this.nodeStack.removeAllElements();
        this.tagStack.removeAllElements();
        this.current = null;
        this.attributeTag = -1;
    }
}
