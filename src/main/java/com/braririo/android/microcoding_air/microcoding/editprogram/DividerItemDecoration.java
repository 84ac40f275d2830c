/*
 * Adds spacing under the items of a RecyclerView. getItemOffsets logs each position, sets the left
 * offset to 0 and gives every item a bottom offset of 30 pixels, and onDraw paints nothing.
 */
package com.braririo.android.microcoding_air.microcoding.editprogram;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private final Rect bounds = new Rect();

    public DividerItemDecoration(Context context, int orientation) {
        context.obtainStyledAttributes(ATTRS);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (parent.getLayoutManager() == null) {
            return;
        }

    }


    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        Log.d("122","itemPosition "+itemPosition);
        if(itemPosition != 0 || itemPosition != 3)
        {
            outRect.left = 0;
        }

        // 30 pixels of space below every item, whatever its position.
        outRect.bottom = 30;
    }
}
