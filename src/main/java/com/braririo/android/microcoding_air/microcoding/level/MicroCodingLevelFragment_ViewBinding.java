/*
 * Copies ten level buttons from the inflated layout into the fragment's mLevel1 to mLevel10
 * fields, and clears them again on unbind. The constructor finds each view by its id and assigns
 * it directly to the target's fields, so those fields must not be private. unbind sets all ten
 * fields to null and drops the target, which means it works only once for each binding.
 */
package com.braririo.android.microcoding_air.microcoding.level;

import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braririo.android.microcoding_air.R;

public class MicroCodingLevelFragment_ViewBinding<T extends MicroCodingLevelFragment> implements Unbinder {
    protected T target;

    public MicroCodingLevelFragment_ViewBinding(T target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is missing from the layout or the view is not an
        // ImageButton, and the quoted field name appears in that error message.
        target.mLevel1 = Utils.findRequiredViewAsType(source, R.id.mc_level_1, "field 'mLevel1'", ImageButton.class);
        target.mLevel2 = Utils.findRequiredViewAsType(source, R.id.mc_level_2, "field 'mLevel2'", ImageButton.class);
        target.mLevel3 = Utils.findRequiredViewAsType(source, R.id.mc_level_3, "field 'mLevel3'", ImageButton.class);
        target.mLevel4 = Utils.findRequiredViewAsType(source, R.id.mc_level_4, "field 'mLevel4'", ImageButton.class);
        target.mLevel5 = Utils.findRequiredViewAsType(source, R.id.mc_level_5, "field 'mLevel5'", ImageButton.class);
        target.mLevel6 = Utils.findRequiredViewAsType(source, R.id.mc_level_6, "field 'mLevel6'", ImageButton.class);
        target.mLevel7 = Utils.findRequiredViewAsType(source, R.id.mc_level_7, "field 'mLevel7'", ImageButton.class);
        target.mLevel8 = Utils.findRequiredViewAsType(source, R.id.mc_level_8, "field 'mLevel8'", ImageButton.class);
        target.mLevel9 = Utils.findRequiredViewAsType(source, R.id.mc_level_9, "field 'mLevel9'", ImageButton.class);
        target.mLevel10 = Utils.findRequiredViewAsType(source, R.id.mc_level_10, "field 'mLevel10'", ImageButton.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // The first unbind sets target to null, so a second call on the same binding always ends
        // here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mLevel1 = null;
        target.mLevel2 = null;
        target.mLevel3 = null;
        target.mLevel4 = null;
        target.mLevel5 = null;
        target.mLevel6 = null;
        target.mLevel7 = null;
        target.mLevel8 = null;
        target.mLevel9 = null;
        target.mLevel10 = null;

        this.target = null;
    }
}
