/*
 * Stand-in for Blockly for Android's com.google.blockly.model.Connection (the library is not
 * served by any registry). Only the members this project calls.
 */
package com.google.blockly.model;

/**
 * A block's previous or next connection, or a statement input's connection. A previous connection
 * joins a next or statement connection; the lower block brings its whole chain along.
 */
public final class Connection {
    static final int PREVIOUS = 1;
    static final int NEXT = 2;
    static final int STATEMENT = 3;

    private final int mType;
    private Block mBlock;
    private Connection mTarget;

    Connection(int type) {
        mType = type;
    }

    void setBlock(Block block) {
        mBlock = block;
    }

    public Connection getTargetConnection() {
        return mTarget;
    }

    public Block getTargetBlock() {
        return mTarget == null ? null : mTarget.mBlock;
    }

    /**
     * Joins this connection and {@code other}, from either side. A chain already hanging from the
     * upper connection is re-attached after the last block of the inserted chain.
     */
    public void connect(Connection other) {
        Connection upper = mType == PREVIOUS ? other : this;
        Connection lower = mType == PREVIOUS ? this : other;
        if (lower.mType != PREVIOUS || upper.mType == PREVIOUS) {
            throw new IllegalArgumentException("Can't connect these two connections.");
        }
        lower.disconnect();
        Block oldChild = upper.getTargetBlock();
        upper.disconnect();
        upper.mTarget = lower;
        lower.mTarget = upper;
        if (oldChild != null) {
            Connection tail = lower.mBlock.getLastBlockInSequence().getNextConnection();
            if (tail != null) {
                tail.connect(oldChild.getPreviousConnection());
            }
        }
        Workspace.sStructureVersion++;
    }

    public void disconnect() {
        if (mTarget != null) {
            mTarget.mTarget = null;
            mTarget = null;
            Workspace.sStructureVersion++;
        }
    }
}
