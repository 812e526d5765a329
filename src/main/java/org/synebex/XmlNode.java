/*
 * Builds an element tree from a pull parser by recursion. parse fills one node and calls parse on
 * a fresh child for each nested start tag, and every call returns with the parser on its own
 * element's end tag. The attribute map, text and children are filled only by parse, and
 * getChildren returns the node's own list, not a copy.
 */
package org.synebex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XmlNode
 * 		一个XML元素：名称、属性、文本与子节点
 */
public class XmlNode {

    private String name = null;

    private final Map<String, String> attributes = new HashMap<String, String>();

    private final StringBuilder text = new StringBuilder();

    private final List<XmlNode> children = new ArrayList<XmlNode>();

    /**
     * Reads, from the parser's place, one element up to its end tag: its name, attributes, text
     * and child elements. A read error is logged, not thrown.
     * @param parser 	the parser set on the input
     */
    public void parse(KXmlParser parser){
        try {
            int type = parser.getEventType();
            // Skips whatever comes before the first start tag, such as START_DOCUMENT on a fresh
            // parser. Empty input reaches END_DOCUMENT here and leaves name null with no
            // attributes or children.
            while (type != XmlPullParser.START_TAG) {
                if (type == XmlPullParser.END_DOCUMENT) {
                    Logger.error(getClass(), "no element to read");
                    return;
                }
                type = parser.next();
            }
            name = parser.getName();
            // Attributes must be read now, while the parser still sits on the start tag; once
            // next() moves on, they are gone.
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
            // The loop stops at this element's own end tag because each child's recursive parse
            // has already consumed the child's end tag. Example: for <p>x<i>y</i>z</p>, p gets the
            // text "xz" and one child i whose text is "y".
            for (type = parser.next(); type != XmlPullParser.END_TAG; type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    XmlNode child = new XmlNode();
                    child.parse(parser);
                    children.add(child);
                } else if (type == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                } else if (type == XmlPullParser.END_DOCUMENT) {
                    Logger.error(getClass(), "element " + name + " has no end tag");
                    return;
                }
            }
        } catch (XmlPullParserException e) {
            Logger.error(getClass(), "XML解析失败: " + e.getMessage());
        } catch (IOException e) {
            Logger.error(getClass(), "XML读取失败: " + e.getMessage());
        }
    }

    public String getName(){
        return name;
    }

    /**
     * @return the attribute's value, or null when the element has none of that name
     */
    public String getAttribute(String attributeName){
        return attributes.get(attributeName);
    }

    /**
     * @return the element's own text, without that of its children
     */
    public String getText(){
        return text.toString();
    }

    public List<XmlNode> getChildren(){
        return children;
    }
}
