/*
 * Shows ServiceTaskInfo items as cards in a RecyclerView and reports taps to a
 * UserMoreActionListener. setPrograms replaces the list and redraws every row. onBindViewHolder
 * fills the icon, title, nickname, a Glide-loaded image, the view count and a ten-character time.
 * It also stores the row position as a tag on the download icon and on the card. onClick reads
 * that tag back and calls onTaskResult with the program and a result code; in placeholder mode
 * binding leaves the row views untouched.
 */
package com.braririo.android.microcoding_air.microcoding.platform;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.braririo.android.microcoding_air.R;
import com.braririo.lib.microcodingserviceclient.model.ServiceTaskInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MicroCodingPlatformProgramAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener
{
    public static final String TAG;
    private Context context;
    /**
     * Must be set before the first tap, since onClick calls it without a null check.
     */
    private UserMoreActionListener listener;
    private List<ServiceTaskInfo> programs;
    /**
     * When true, binding skips all row content and click setup; changing it does not refresh the
     * list by itself.
     */
    private boolean placeholderMode;
    
    public MicroCodingPlatformProgramAdapter() {
        this.programs = new ArrayList<ServiceTaskInfo>();
    }
    
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        Log.d(MicroCodingPlatformProgramAdapter.TAG, "onCreateViewHolder: ");
        // Kept for Glide in onBindViewHolder; RecyclerView creates a holder before binding it, so
        // the field is set by the first bind.
        this.context = parent.getContext();
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mc_share_platform_program, parent, false);
        return new ItemViewHolder(itemView);
    }
    
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
        final ServiceTaskInfo microCoding = this.getProgram(position);
        Log.d(MicroCodingPlatformProgramAdapter.TAG, "onBindViewHolder: position:" + position + " microCoding:" + microCoding);
        if (!this.placeholderMode) {
            itemViewHolder.ivInfo1Icon.setImageResource(R.drawable.btn_mc_project_new_1);
            itemViewHolder.tvInfo1Title.setText(microCoding.getTitle());
            itemViewHolder.tvInfo1NickName.setText(microCoding.getNickName());
            // Glide crops the image to fill, shows the accent color until it loads, fades in and
            // caches on disk. Both listener methods return false, so Glide handles success and
            // failure in its usual way.
            Glide.with(this.context).load(microCoding.getImageUrl()).centerCrop().placeholder(R.color.colorMCAccent).crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onResourceReady(final GlideDrawable resource, final String model, final Target<GlideDrawable> target, final boolean isFromMemoryCache, final boolean isFirstResource) {
                    return false;
                }
                
                @Override
                public boolean onException(final Exception e, final String model, final Target<GlideDrawable> target, final boolean isFirstResource) {
                    return false;
                }
            }).into(itemViewHolder.ivInfo2Image);
            itemViewHolder.tvInfo3View.setText(String.valueOf(microCoding.getViewCount()));
            // Shows the first ten characters of the time text; a shorter string throws
            // StringIndexOutOfBoundsException.
            itemViewHolder.tvInfo3Time.setText(microCoding.getTime().substring(0, 10));
            // The position is stored under the download icon's id as the tag key, and the card
            // uses the same key, so onClick reads both views the same way.
            itemViewHolder.ivInfo2Download.setTag(R.id.iv_program_info_2_download, position);
            itemViewHolder.ivInfo2Download.setOnClickListener(this);
            // A tap on the card itself reports the program with result code 2 (its more actions).
            itemViewHolder.itemView.setTag(R.id.iv_program_info_2_download, position);
            itemViewHolder.itemView.setOnClickListener(this);
        }
    }
    
    public int getItemCount() {
        return this.programs.size();
    }
    
    public void onClick(final View v) {
        // Dispatches on the tapped view's id: the download icon gives result code 1, a view with
        // id layout_program_info gives code 2, and any other id does nothing.
        switch (v.getId()) {
            case R.id.iv_program_info_2_download: {
                final int position = (int)v.getTag(R.id.iv_program_info_2_download);
                this.listener.onTaskResult(this.programs.get(position), 1);
                break;
            }
            case R.id.layout_program_info: {
                this.listener.onTaskResult(this.programs.get((int)v.getTag(R.id.iv_program_info_2_download)), 2);
                break;
            }
        }
    }
    
    public ServiceTaskInfo getProgram(final int position) {
        return this.programs.get(position);
    }
    
    /**
     * Clears, then copies the given items into the adapter's own list, and redraws all rows.
     */
    public void setPrograms(final Collection<? extends ServiceTaskInfo> microCodings) {
        this.programs.clear();
        this.programs.addAll(microCodings);
        this.notifyDataSetChanged();
    }
    
    public void setPlaceholderMode(final boolean placeholderMode) {
        // Takes effect at the next bind; the fragment sets it right after setPrograms, before the
        // rows are bound on the next layout pass.
        this.placeholderMode = placeholderMode;
    }
    
    public void setListener(final UserMoreActionListener listener) {
        this.listener = listener;
    }
    
    static {
        TAG = MicroCodingPlatformProgramAdapter.class.getSimpleName();
    }
    
    /**
     * Row holder whose annotated fields ButterKnife fills when the constructor calls bind.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder
    {
        @BindView(R.id.iv_program_info_1_icon)
        ImageView ivInfo1Icon;
        @BindView(R.id.iv_program_info_2_like)
        ImageView ivInfo2Like;
        @BindView(R.id.iv_program_info_2_download)
        ImageView ivInfo2Download;
        @BindView(R.id.pb_program_info_2_download)
        ProgressBar pbInfo2Download;
        @BindView(R.id.iv_program_info_2_background)
        ImageView ivInfo2Image;
        @BindView(R.id.iv_program_info_3_like)
        ImageView ivInfo3Like;
        @BindView(R.id.iv_program_info_3_view)
        ImageView ivInfo3View;
        @BindView(R.id.iv_program_info_3_time)
        ImageView ivInfo3Time;
        @BindView(R.id.tv_program_info_1_title)
        TextView tvInfo1Title;
        @BindView(R.id.tv_program_info_1_nickname)
        TextView tvInfo1NickName;
        @BindView(R.id.tv_program_info_3_like)
        TextView tvInfo3Like;
        @BindView(R.id.tv_program_info_3_view)
        TextView tvInfo3View;
        @BindView(R.id.tv_program_info_3_time)
        TextView tvInfo3Time;
        
        ItemViewHolder(final View itemView) {
            super(itemView);
            Log.d(MicroCodingPlatformProgramAdapter.TAG, "ListItemViewHolder");
            ButterKnife.bind(this, itemView);
        }
    }
}
