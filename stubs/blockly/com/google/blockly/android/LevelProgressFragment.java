/*
 * Part of the stand-in for the Blockly for Android editor (the library is not served by any
 * registry): the level progress strip the editor shows in level mode.
 */
package com.google.blockly.android;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.blockly.model.LevelMajor;
import com.google.blockly.model.LevelMinor;

/**
 * One cell per sub-level: green when passed, yellow for the current one, light grey when open,
 * dark grey when locked.
 */
public class LevelProgressFragment extends Fragment {
    private LinearLayout mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        mView = new LinearLayout(inflater.getContext());
        int pad = dp(4);
        mView.setPadding(pad, pad, pad, pad);
        return mView;
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    public void update(LevelMajor major, int minorNow) {
        if (mView == null) return;
        mView.removeAllViews();
        LevelMinor[] minors = major.getLevelMinors();
        for (int i = 0; i < minors.length; i++) {
            View cell = new View(mView.getContext());
            cell.setBackgroundColor(minors[i].isPass() ? Color.rgb(76, 175, 80)
                    : i == minorNow ? Color.rgb(255, 193, 7)
                    : minors[i].isAccessible() ? Color.LTGRAY : Color.DKGRAY);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(8), 1);
            params.setMargins(dp(2), 0, dp(2), 0);
            mView.addView(cell, params);
        }
    }
}
