/*
 * Part of the stand-in for the Blockly for Android editor (the library is not served by any
 * registry): the view of one block.
 */
package com.google.blockly.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;

import com.google.blockly.model.Block;

/**
 * A block in its colour: one row of field views per input, with the chain of a statement input
 * indented below its row. The running block gets a yellow outline, an answer block a green one,
 * the block new blocks are added to a dark one.
 */
public class BlockView extends LinearLayout {
    private final GradientDrawable mBackground = new GradientDrawable();
    private boolean mHighlighted;
    private boolean mHighlightedGreen;
    private boolean mSelected;

    /**
     * In the library BlockView is an interface that the renderers' views implement. This stub is a
     * concrete LinearLayout that only draws a coloured box and an outline.
     */
    public BlockView(Context context, Block block) {
        super(context);
        setOrientation(VERTICAL);
        int pad = dp(6);
        setPadding(pad, pad, pad, pad);
        mBackground.setCornerRadius(dp(4));
        mBackground.setColor(block.getColor());
        setBackground(mBackground);
        updateOutline();
    }

    int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    public void setBlockHighlighted(boolean highlighted) {
        mHighlighted = highlighted;
        updateOutline();
    }

    public void setBlockHighlightedGreen(boolean highlightedGreen) {
        mHighlightedGreen = highlightedGreen;
        updateOutline();
    }

    public boolean isBlockHighlighted() {
        return mHighlighted;
    }

    void setBlockSelected(boolean selected) {
        mSelected = selected;
        updateOutline();
    }

    private void updateOutline() {
        if (mHighlighted) {
            mBackground.setStroke(dp(4), mHighlightedGreen ? Color.rgb(0, 200, 83) : Color.YELLOW);
        } else if (mSelected) {
            mBackground.setStroke(dp(2), Color.DKGRAY);
        } else {
            mBackground.setStroke(0, Color.TRANSPARENT);
        }
    }
}
