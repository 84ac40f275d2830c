/*
 * setTopics copies the caller's topics and redraws the list. Each row shows the topic's name and
 * loads its picture with Glide, except in placeholder mode. setPlaceholderMode forces no redraw of
 * its own, so it affects only the rows bound after it is called.
 */
package com.braririo.android.microcoding_air.microcoding.platform;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.braririo.android.microcoding_air.R;
import com.braririo.lib.microcodingserviceclient.model.ServiceProgramInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Shows the platform's topics in a row, each with its picture and name. Like the program adapter,
 * placeholder rows keep the layout's defaults.
 */
public class MicroCodingPlatformTopicAdapter extends RecyclerView.Adapter<MicroCodingPlatformTopicAdapter.TopicViewHolder> {
    /**
     * Owned by the adapter: setTopics copies elements in, so later changes to the caller's
     * collection are not seen.
     */
    private final List<ServiceProgramInfo> topics = new ArrayList<>();
    /**
     * When true, binding leaves each row as inflated, or as it was last bound.
     */
    private boolean placeholderMode;

    @Override
    public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With false, the parent's layout params apply to the row, but the row is not attached
        // here.
        return new TopicViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mc_share_platform_topic, parent, false));
    }

    @Override
    public void onBindViewHolder(TopicViewHolder holder, int position) {
        if (!placeholderMode) {
            ServiceProgramInfo topic = topics.get(position);
            holder.name.setText(topic.getName());
            // The accent color shows while the picture loads, and the picture is center-cropped
            // into the image view.
            Glide.with(holder.itemView.getContext()).load(topic.getImageUrl()).centerCrop().placeholder(R.color.colorMCAccent).into(holder.image);
        }
    }

    @Override
    public int getItemCount() {
        // Placeholder mode also uses this count, so the number of placeholder rows equals the size
        // of the list last set.
        return topics.size();
    }

    public void setTopics(Collection<? extends ServiceProgramInfo> list) {
        topics.clear();
        topics.addAll(list);
        notifyDataSetChanged();
    }

    public void setPlaceholderMode(boolean placeholderMode) {
        this.placeholderMode = placeholderMode;
    }

    static class TopicViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;

        TopicViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.iv_topic_image);
            name = (TextView) itemView.findViewById(R.id.tv_topic_name);
        }
    }
}
