/*
 * Stand-in for Blockly for Android's com.google.blockly.model.Workspace (the library is not served
 * by any registry). Only the members this project calls, plus what the stand-in's own loading and
 * saving needs.
 */
package com.google.blockly.model;

import com.google.blockly.utils.BlockLoadingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The top-level chains of blocks, loaded from and written to the workspace XML a program's
 * script.xml holds.
 */
public class Workspace {
    /** Counts every change of the block structure, so views know when to rebuild. */
    public static int sStructureVersion;

    private final BlockFactory mFactory;
    private final List<Block> mRootBlocks = new ArrayList<>();

    public Workspace(BlockFactory factory) {
        mFactory = factory;
    }

    public void addRootBlock(Block block, boolean isNewBlock) {
        if (!mRootBlocks.contains(block)) {
            mRootBlocks.add(block);
            sStructureVersion++;
        }
    }

    public void removeRootBlock(Block block) {
        if (mRootBlocks.remove(block)) sStructureVersion++;
    }

    /**
     * @return the blocks that hang from no other block; blocks since connected below another are
     * dropped from the list.
     */
    public List<Block> getRootBlocks() {
        for (Iterator<Block> it = mRootBlocks.iterator(); it.hasNext(); ) {
            if (it.next().getPreviousBlock() != null) it.remove();
        }
        return mRootBlocks;
    }

    public void resetWorkspace() {
        mRootBlocks.clear();
        sStructureVersion++;
    }

    /**
     * Adds every top-level {@code <block>} of an {@code <xml>} document as a root block.
     */
    public void loadWorkspaceContents(InputStream in) throws BlockLoadingException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("block")) {
                    addRootBlock(mFactory.fromXml(parser), false);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new BlockLoadingException("Bad workspace XML.", e);
        }
    }

    public Block getBlockById(String id) {
        for (Block root : getRootBlocks()) {
            Block found = findBlock(root, id);
            if (found != null) return found;
        }
        return null;
    }

    private static Block findBlock(Block block, String id) {
        for (; block != null; block = block.getNextBlock()) {
            if (block.getId().equals(id)) return block;
            for (Input input : block.getInputs()) {
                if (input.getConnection() == null) continue;
                Block found = findBlock(input.getConnection().getTargetBlock(), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    public void serializeToXml(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        writer.write(toXml());
        writer.flush();
    }

    public String toXml() {
        StringBuilder sb = new StringBuilder("<xml>");
        for (Block root : getRootBlocks()) writeBlock(sb, root);
        return sb.append("</xml>").toString();
    }

    private static void writeBlock(StringBuilder sb, Block block) {
        sb.append("<block type=\"").append(escape(block.getType()))
                .append("\" id=\"").append(escape(block.getId())).append('"');
        if (!block.isEditable()) sb.append(" editable=\"false\"");
        sb.append('>');
        for (Input input : block.getInputs()) {
            for (Field field : input.getFields()) {
                if (field instanceof FieldLabel || field.getName() == null) continue;
                sb.append("<field name=\"").append(escape(field.getName())).append("\">")
                        .append(escape(field.getSerializedValue())).append("</field>");
            }
            Block child = input.getConnection() == null ? null
                    : input.getConnection().getTargetBlock();
            if (child != null) {
                sb.append("<statement name=\"").append(escape(input.getName())).append("\">");
                writeBlock(sb, child);
                sb.append("</statement>");
            }
        }
        if (block.getNextBlock() != null) {
            sb.append("<next>");
            writeBlock(sb, block.getNextBlock());
            sb.append("</next>");
        }
        sb.append("</block>");
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
