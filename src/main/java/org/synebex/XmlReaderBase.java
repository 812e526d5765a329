package org.synebex;

import org.kxml2.io.KXmlParser;

/**
 * Base of the XML readers: a reader parses what a KXmlParser gives.
 */
public abstract class XmlReaderBase {

    /**
     * Reads the parser's input.
     * @param parser 	the parser set on the input
     */
    public abstract void parse(KXmlParser parser);
}
