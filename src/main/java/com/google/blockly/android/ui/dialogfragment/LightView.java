/*
 * Dialog fragment for editing a light's color: three text fields hold the red, green and blue
 * values, an image swatch shows the result, and a grid list sits below. Callers set the title,
 * color, adapter and listener before the view is created, because onCreateView runs init once to
 * read them. Each field watcher normalizes its text by rewriting the field, and that rewrite
 * re-enters the watcher. Only a canonical value from 0 to 255 updates its channel, rebuilds an
 * opaque color, notifies the listener and repaints the swatch.
 */
package com.google.blockly.android.ui.dialogfragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.blockly.android.R;

public class LightView extends MCLayoutView {
    private static final String TAG = LightView.class.getName();
    protected View mLightView;
    protected TextView mTvBlockType;
    protected ImageView mIvLight;
    protected RecyclerView mRvLight;
    protected EditText et_color_r;
    protected EditText et_color_g;
    protected EditText et_color_b;


    /**
     * Column count of the grid layout given to the RecyclerView.
     */
    private int mSpanCount = 9;

    private String mTitle;
    /**
     * Packed color shown on the swatch; it stays 0, fully transparent, until setColor runs or a
     * field is edited, while the three channels start at 0.
     */
    private int mColor;
    /**
     * Channel values from 0 to 255 that the watchers combine into mColor; each watcher replaces
     * only its own channel.
     */
    private int mColor_r = 0;
    private int mColor_g = 0;
    private int mColor_b = 0;
    private OnColorValueChangeListener mColorValueChangeListener;
    private LightAdapter mLightAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mLightView = inflater.inflate(R.layout.dialog_fragment_light, null);

        mRootLayout = (RelativeLayout) mLightView.findViewById(R.id.layout_root);
        mTopLayout = (RelativeLayout) mLightView.findViewById(R.id.layout_top);
        mBottomLayout = (RelativeLayout) mLightView.findViewById(R.id.layout_bottom);
        mBtnConfirm = (Button) mLightView.findViewById(R.id.button);
        mTvBlockType = (TextView) mLightView.findViewById(R.id.tv_light_title);
        mIvLight = (ImageView) mLightView.findViewById(R.id.iv_light);
        mRvLight = (RecyclerView) mLightView.findViewById(R.id.rv_light);

        et_color_r = (EditText) mLightView.findViewById(R.id.et_color_r);
        et_color_g = (EditText) mLightView.findViewById(R.id.et_color_g);
        et_color_b = (EditText) mLightView.findViewById(R.id.et_color_b);

        init();

        return mLightView;
    }

    private void init() {
        Log.d(TAG, "init");
        initLayoutView(this);

        // The fields are filled before the watchers are attached, so this first setText neither
        // notifies the listener nor rewrites mColor; later calls to updateColorValue do fire all
        // three watchers.
        updateColorValue();
        updateColor();
        updateTitle();
        this.setTextWatcher();

        // The adapter is whatever setLightAdapter stored before onCreateView; if none was set, the
        // grid gets none.
        setAdapterToRv(getContext(), mRvLight, mSpanCount, mLightAdapter);
    }

    private void setTextWatcher() {
        et_color_r.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An emptied field becomes 0; the setText re-enters this method with "0", and that
                // nested call stores the value.
                if (TextUtils.isEmpty(s)) {
                    et_color_r.setText(String.valueOf(0));
                    return;
                }

                int value = Integer.valueOf(s.toString());

                // Rewrites non-canonical text such as "007" to "7"; the nested call then sees
                // matching strings and stores 7.
                if (!String.valueOf(value).equals(s.toString())) {
                    et_color_r.setText(String.valueOf(value));
                    return;
                }

                // Typing "300" is clamped to "255", which the nested call accepts.
                if (value > 255) {
                    et_color_r.setText("255");
                    return;
                }

                mColor_r = value;
                // Alpha is forced to 255, so the reported color is opaque whatever alpha setColor
                // received.
                mColor = Color.argb(255, mColor_r, mColor_g, mColor_b);
                mColorValueChangeListener.onColorValueChange(mColor);
                updateColor();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the cursor after the last digit, including after one of the rewrites
                // above.
                Selection.setSelection(s, s.length());
            }
        });

        et_color_g.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    et_color_g.setText(String.valueOf(0));
                    return;
                }

                int value = Integer.valueOf(s.toString());

                if (!String.valueOf(value).equals(s.toString())) {
                    et_color_g.setText(String.valueOf(value));
                    return;
                }

                if (value > 255) {
                    et_color_g.setText("255");
                    return;
                }

                mColor_g = value;
                mColor = Color.argb(255, mColor_r, mColor_g, mColor_b);
                mColorValueChangeListener.onColorValueChange(mColor);
                updateColor();
            }

            @Override
            public void afterTextChanged(Editable s) {
                Selection.setSelection(s, s.length());
            }
        });

        et_color_b.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    et_color_b.setText(String.valueOf(0));
                    return;
                }

                int value = Integer.valueOf(s.toString());

                if (!String.valueOf(value).equals(s.toString())) {
                    et_color_b.setText(String.valueOf(value));
                    return;
                }

                if (value > 255) {
                    et_color_b.setText("255");
                    return;
                }

                mColor_b = value;
                mColor = Color.argb(255, mColor_r, mColor_g, mColor_b);
                mColorValueChangeListener.onColorValueChange(mColor);
                updateColor();
            }

            @Override
            public void afterTextChanged(Editable s) {
                Selection.setSelection(s, s.length());
            }
        });

        // On focus, the cursor moves to the end of the text so that typed digits append.
        et_color_r.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    String text = et_color_r.getText().toString();
                    int length = text.length();
                    Selection.setSelection(et_color_r.getText(), length);
                }
            }
        });

        et_color_g.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    String text = et_color_g.getText().toString();
                    int length = text.length();
                    Selection.setSelection(et_color_g.getText(), length);
                }
            }
        });

        et_color_b.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    String text = et_color_b.getText().toString();
                    int length = text.length();
                    Selection.setSelection(et_color_b.getText(), length);
                }
            }
        });
    }

    /**
     * Lays the adapter out as a grid with spanCount columns.
     */
    private void setAdapterToRv(Context context, RecyclerView recyclerView, int spanCount, RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    }


    /**
     * Requires mIvLight's background to be a LayerDrawable holding a GradientDrawable with id
     * light_color; only that layer's fill changes.
     */
    public void updateColor() {
        LayerDrawable layerDrawable = (LayerDrawable) mIvLight.getBackground();
        GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.light_color);
        gradientDrawable.setColor(mColor);
    }

    /**
     * mTitle is read only here, so a title set after the view exists needs this call to appear.
     */
    public void updateTitle() {
        mTvBlockType.setText(mTitle);
    }

    public void setLightAdapter(LightAdapter adapter) {
        mLightAdapter = adapter;
    }

    /**
     * Splits the color into channels but updates no view; once the view exists, call
     * updateColorValue and updateColor to show it.
     */
    public void setColor(int color) {
        mColor = color;
        mColor_r = Color.red(mColor);
        mColor_g = Color.green(mColor);
        mColor_b = Color.blue(mColor);
    }

    /**
     * Once the watchers are attached, each setText fires that field's watcher, so the listener may
     * be told up to three times.
     */
    public void updateColorValue() {
        et_color_r.setText(String.valueOf(mColor_r));
        et_color_g.setText(String.valueOf(mColor_g));
        et_color_b.setText(String.valueOf(mColor_b));
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Must be set before a field is edited to a valid value, since each watcher calls it directly.
     */
    public void setOnColorValueChange(OnColorValueChangeListener listener) {
        mColorValueChangeListener = listener;
    }
}
