/*
 * Turns a stream of markup callbacks into children of a WrapText. onMessage supplies text,
 * onMessageWithParams supplies an opening tag with its attributes, and onError ends a tag. Text is
 * buffered and written with the bold, italic and underline state that holds when the next tag
 * arrives, so each tag flushes pending text before changing that state. Images and animations
 * shrink the WrapText's remaining width. Link text is collected until the closing a tag builds a
 * LayoutElement.
 */
package unnamed;

import java.util.Hashtable;

final class TextTagParser implements ScriptListener {
    private final WrapText wrapText;
    /**
     * These are counters, so nested tags of one kind stay active until the last one closes; two b
     * opens and one close leave bold on.
     */
    private short boldDepth;
    private short italicDepth;
    private short underlineDepth;
    /**
     * Holds at most one text run. Outside a link, a second onMessage before any tag replaces the
     * first without emitting it.
     */
    private String pendingText = null;
    private boolean inLink = false;
    private String linkUrl = null;
    private String spanStyle = null;
    private String spanClass = null;

    TextTagParser(WrapText wt) {
        wrapText = wt;
        boldDepth = 0;
        italicDepth = 0;
        underlineDepth = 0;
    }

    private void flushPendingText() {
        // Skipped inside a link, so the text stays buffered for the closing a. With bold and
        // underline open the flags are 5.
        if (pendingText != null && !inLink) {
            // Style bits: 1 bold, 2 italic, 4 underline
            int flags = 0;
            if (boldDepth != 0) {
                flags |= 1;
            }
            if (italicDepth != 0) {
                flags |= 2;
            }
            if (underlineDepth != 0) {
                flags |= 4;
            }

            WrapText.breakLinesInto(wrapText, pendingText, flags, spanStyle, spanClass);
            pendingText = null;
        }
    }

    @Override
    public final void onMessage(String text) {
        // Inside a link, runs are joined: "foo" followed by "bar" gives "foobar".
        pendingText = (inLink && pendingText != null) ? pendingText + text : text;
    }

    @Override
    public final void onMessageWithParams(String tagName, Hashtable attributes) {
        // Flushing first gives earlier text the styles that were in effect before this tag.
        flushPendingText();
        if ("b".equals(tagName) || "strong".equals(tagName)) {
            boldDepth++;
        } else if ("i".equals(tagName)) {
            italicDepth++;
        } else if ("u".equals(tagName)) {
            underlineDepth++;
        } else if ("a".equals(tagName)) {
            inLink = true;
            Object href = attributes.get("href");
            if (href != null) {
                linkUrl = (String) href;
            }
        } else if ("img".equals(tagName)) {
            Object src = attributes.get("src");
            if (src != null) {
                ImageWidget pic = new ImageWidget((byte) 0).setSourceName((String) src);
                int currentWidth = WrapText.getRemainingWidth(wrapText);
                // The remaining width drops by the image width, so 240 minus 32 leaves 208.
                WrapText.setRemainingWidth(wrapText, currentWidth - pic.getSource().getWidth());
                wrapText.appendChild(pic);
            }
        } else if ("anmt".equals(tagName)) {
            Object src = attributes.get("src");
            if (src != null) {
                Picture animation = new Picture((byte) 0).setImageName((String) src);
                int currentWidth = WrapText.getRemainingWidth(wrapText);
                WrapText.setRemainingWidth(wrapText, currentWidth - animation.getWidth());
                wrapText.appendChild(animation);
            }
        } else if ("span".equals(tagName)) {
            Object style = attributes.get("style");
            if (style != null) {
                spanStyle = attributes.get("style").toString();
            }
            Object cls = attributes.get("class");
            if (cls != null) {
                spanClass = attributes.get("class").toString();
            }
        }
    }

    @Override
    public final void onError(String tagName) {
        // Closing a link does not flush. The joined text, which may be null, goes into one
        // TextElement, the URL becomes the element's text, and any span class becomes its style
        // class.
        if ("a".equals(tagName)) {
            inLink = false;
            LayoutElement linkEl = new LayoutElement();
            linkEl.appendChild(new TextElement((byte) 0).setText(pendingText));
            if (linkUrl != null) {
                linkEl.setText(linkUrl);
                linkUrl = null;
            }
            if (spanClass != null) {
                linkEl.setStyleClass(spanClass);
            }
            wrapText.appendChild(linkEl);
            pendingText = null;
        } else {
            flushPendingText();
            if ("br".equals(tagName) || "p".equals(tagName) || "div".equals(tagName)) {
                // Line-ending tags append a Component(1) and reset the remaining width to
                // WrapText's last width. The p and div tags also add a single-space text and a
                // second Component(1).
                wrapText.appendChild(new Component(1));
                WrapText.setRemainingWidth(wrapText, WrapText.getLastWidth(wrapText));
                if ("p".equals(tagName) || "div".equals(tagName)) {
                    wrapText.appendChild(new TextElement((byte) 0).setText(" "));
                    wrapText.appendChild(new Component(1));
                }
            } else if ("b".equals(tagName) || "strong".equals(tagName)) {
                boldDepth--;
            } else if ("i".equals(tagName)) {
                italicDepth--;
            } else if ("u".equals(tagName)) {
                underlineDepth--;
            } else if ("span".equals(tagName)) {
                // Closing any span clears both the style and the class.
                spanStyle = null;
                spanClass = null;
            }
        }
    }
}
