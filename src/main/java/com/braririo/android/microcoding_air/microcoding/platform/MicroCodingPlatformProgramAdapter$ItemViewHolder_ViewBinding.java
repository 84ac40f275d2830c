/*
 * Sets the thirteen view fields of a program row from the row's views by id, and sets them back to
 * null on unbind.
 */
package com.braririo.android.microcoding_air.microcoding.platform;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braririo.android.microcoding_air.R;

public class MicroCodingPlatformProgramAdapter$ItemViewHolder_ViewBinding<T extends MicroCodingPlatformProgramAdapter.ItemViewHolder> implements Unbinder
{
    protected T target;
    
    public MicroCodingPlatformProgramAdapter$ItemViewHolder_ViewBinding(final T target, final View source) {
        this.target = target;
        // A missing id or a view of another type stops binding with an exception whose message
        // names the field being set.
        target.ivInfo1Icon = Utils.findRequiredViewAsType(source, R.id.iv_program_info_1_icon, "field 'ivInfo1Icon'", ImageView.class);
        target.tvInfo1Title = Utils.findRequiredViewAsType(source, R.id.tv_program_info_1_title, "field 'tvInfo1Title'", TextView.class);
        target.tvInfo1NickName = Utils.findRequiredViewAsType(source, R.id.tv_program_info_1_nickname, "field 'tvInfo1NickName'", TextView.class);
        target.ivInfo2Image = Utils.findRequiredViewAsType(source, R.id.iv_program_info_2_background, "field 'ivInfo2Image'", ImageView.class);
        target.ivInfo2Like = Utils.findRequiredViewAsType(source, R.id.iv_program_info_2_like, "field 'ivInfo2Like'", ImageView.class);
        target.ivInfo2Download = Utils.findRequiredViewAsType(source, R.id.iv_program_info_2_download, "field 'ivInfo2Download'", ImageView.class);
        target.pbInfo2Download = Utils.findRequiredViewAsType(source, R.id.pb_program_info_2_download, "field 'pbInfo2Download'", ProgressBar.class);
        target.tvInfo3Like = Utils.findRequiredViewAsType(source, R.id.tv_program_info_3_like, "field 'tvInfo3Like'", TextView.class);
        target.tvInfo3View = Utils.findRequiredViewAsType(source, R.id.tv_program_info_3_view, "field 'tvInfo3View'", TextView.class);
        target.tvInfo3Time = Utils.findRequiredViewAsType(source, R.id.tv_program_info_3_time, "field 'tvInfo3Time'", TextView.class);
        target.ivInfo3Like = Utils.findRequiredViewAsType(source, R.id.iv_program_info_3_like, "field 'ivInfo3Like'", ImageView.class);
        target.ivInfo3View = Utils.findRequiredViewAsType(source, R.id.iv_program_info_3_view, "field 'ivInfo3View'", ImageView.class);
        target.ivInfo3Time = Utils.findRequiredViewAsType(source, R.id.iv_program_info_3_time, "field 'ivInfo3Time'", ImageView.class);
    }
    
    @Override
    public void unbind() {
        // unbind works only once: target is cleared before the fields, so a second call finds null
        // and throws IllegalStateException.
        final T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        // Nulling all thirteen fields releases the row's views from the holder, so the holder must
        // not be used for display after this.
        target.ivInfo1Icon = null;
        target.tvInfo1Title = null;
        target.tvInfo1NickName = null;
        target.ivInfo2Image = null;
        target.ivInfo2Like = null;
        target.ivInfo2Download = null;
        target.pbInfo2Download = null;
        target.tvInfo3Like = null;
        target.tvInfo3View = null;
        target.tvInfo3Time = null;
        target.ivInfo3Like = null;
        target.ivInfo3View = null;
        target.ivInfo3Time = null;
    }
}
