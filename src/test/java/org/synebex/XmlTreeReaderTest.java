/*
 * Checks that XmlTreeReader turns XML from a string or a byte stream into an XmlNode tree. It also
 * checks that non-ASCII text is kept, that a reader can re-read from another parser, and that bad
 * input is logged instead of thrown.
 */
package org.synebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.kxml2.io.KXmlParser;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class XmlTreeReaderTest {

    /**
     * One document covers attributes at two depths, text mixed with a child element, and an empty
     * element, so it exercises each branch of XmlNode.parse.
     */
    private static final String XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<plugins version=\"2\"><plugin name=\"a\">first<icon size=\"48\">a.png</icon></plugin>"
            + "<plugin name=\"b\"/></plugins>";

    @Test
    public void readsStringAndStreamIntoTree() {
        XmlNode[] roots = {new XmlTreeReader(XML).getRoot(),
                new XmlTreeReader(new ByteArrayInputStream(XML.getBytes())).getRoot()};
        for (XmlNode root : roots) {
            assertEquals("plugins", root.getName());
            assertEquals("2", root.getAttribute("version"));
            List<XmlNode> plugins = root.getChildren();
            assertEquals(2, plugins.size());
            assertEquals("a", plugins.get(0).getAttribute("name"));
            // Only the text directly inside plugin a counts; the child's a.png belongs to the icon
            // node.
            assertEquals("first", plugins.get(0).getText());
            XmlNode icon = plugins.get(0).getChildren().get(0);
            assertEquals("icon", icon.getName());
            assertEquals("48", icon.getAttribute("size"));
            assertEquals("a.png", icon.getText());
            assertEquals("b", plugins.get(1).getAttribute("name"));
            assertTrue(plugins.get(1).getChildren().isEmpty());
            assertNull(plugins.get(1).getAttribute("size"));
        }
    }

    @Test
    public void nonAsciiStringKeepsItsText() {
        // The expected text is written with escapes, so the encoding of the source file cannot
        // change it.
        assertEquals("caf\u00e9 \u63d2\u4ef6", new XmlTreeReader("<a>caf\u00e9 \u63d2\u4ef6</a>").getRoot().getText());
    }

    @Test
    public void parseReadsTheGivenParser() throws Exception {
        XmlTreeReader reader = new XmlTreeReader("<a/>");
        KXmlParser other = new KXmlParser();
        other.setInput(new StringReader("<b/>"));
        // parse replaces the root with what the given parser reads, so <b/> wins over the <a/>
        // read by the constructor.
        reader.parse(other);
        assertEquals("b", reader.getRoot().getName());
    }

    @Test
    public void malformedAndEmptyInputAreLoggedNotThrown() {
        // A mismatched end tag and an empty string must each produce an error log entry and no
        // exception. ShadowLog is cleared first so that only this input's entries count.
        for (String xml : new String[] {"<a><b></a>", ""}) {
            ShadowLog.clear();
            new XmlTreeReader(xml);
            boolean logged = false;
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                logged |= item.type == Log.ERROR;
            }
            assertTrue("no error logged for \"" + xml + "\"", logged);
        }
    }
}
