/*
 * Scans XML text with a pull parser and hands it to the BlockFactory at the first block start tag;
 * the factory builds that block and its children.
 */
package com.google.blockly.utils;

import android.util.Xml;

import com.google.blockly.model.Block;
import com.google.blockly.model.BlockFactory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * Builds a block (with the blocks nested in it) from the XML of its first {@code <block>}
 * element.
 */
public final class BlockXmlParser {
    private BlockXmlParser() {
    }

    public static Block parseBlock(String xml, BlockFactory factory) throws BlockLoadingException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            // Skips every event before the first <block> start tag; later blocks in the document
            // are never read.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("block")) {
                    // The parser is left positioned on the start tag, where fromXml expects to
                    // begin.
                    return factory.fromXml(parser);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // Wraps parser and I/O errors, keeping the cause.
            throw new BlockLoadingException("Bad block XML.", e);
        }
        // Reached only when the document ends without any block element.
        throw new BlockLoadingException("No block in the XML.");
    }
}
