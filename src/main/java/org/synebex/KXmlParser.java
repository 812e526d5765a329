package org.synebex;

/**
 * kxml2's pull parser under this package's name.
 */
public class KXmlParser extends org.kxml2.io.KXmlParser {
}
