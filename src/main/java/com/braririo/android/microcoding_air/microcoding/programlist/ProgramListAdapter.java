/*
 * RecyclerView adapter for the local program list, built on ListAdapter, which diffs each
 * submitted list with ProgramDiffCallback. Each row holder binds an MCProgram's name, author, date
 * and icon. It also sends clicks on its buttons through one debounced listener that turns each
 * click into an action code for OnItemClickListener2. Deleting takes two steps: the delete button
 * reveals a confirmation overlay in the row, and only the yes button reports the delete.
 */
package com.braririo.android.microcoding_air.microcoding.programlist;

import android.support.v7.recyclerview.extensions.ListAdapter;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.data.model.MCProgram;
import com.braririo.android.microcoding_air.utils.ResourceArrayCache;
import com.braririo.android.microcoding_air.widget.DebouncedClickListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ProgramListAdapter extends ListAdapter<MCProgram, RecyclerView.ViewHolder> {

    private static final String logTag = ProgramListAdapter.class.getName();

    /**
     * When this is null, onSingleClick ignores every row click, including the overlay show and
     * hide.
     */
    private OnItemClickListener2 itemClickListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because createItemViewHolder only ever creates ListItemViewHolder.
        bindItemViewHolder((ListItemViewHolder)viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // viewType is only logged; there is one row layout.
        return createItemViewHolder(viewGroup, i);
    }

    ProgramListAdapter() {
        super(new ProgramDiffCallback());
    }

    public ListItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        Log.d(logTag, "onCreateViewHolder parent:" + parent + " viewType:" + viewType );
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_mc_list_program, parent, false);
        return new ListItemViewHolder( itemView );
    }

    public void bindItemViewHolder(ListItemViewHolder holder, int pos ) {
        Log.d(logTag, "viewHolder.itemView:" + holder.itemView);
        // getItem reads from the list most recently given to submitList.
        holder.bind( getItem(pos) );
    }

    public void setItemClickListener( OnItemClickListener2 itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Despite its name, itemViewId carries the action code (0 open, 1 delete, 2 upload, 3 rename).
     * iconId is the icon index for code 0 and -1 otherwise.
     */
    public interface OnItemClickListener2 {
        void onItemClick( String programName, int itemViewId, int iconId, MCProgram program );
    }

    /**
     * Extends the raw ItemCallback, so both overrides cast their arguments to MCProgram.
     */
    public static class ProgramDiffCallback extends DiffUtil.ItemCallback {

        @Override
        public boolean areContentsTheSame(Object oldItem, Object newItem) {
            return isSameContent((MCProgram)oldItem, (MCProgram)newItem );
        }

        @Override
        public boolean areItemsTheSame(Object oldItem, Object newItem) {
            return isSameItem((MCProgram)oldItem, (MCProgram)newItem);
        }

        public boolean isSameItem(MCProgram oldItem, MCProgram newItem) {
            // Two rows count as the same item when their project ids match; TextUtils.equals also
            // treats two null ids as equal.
            return TextUtils.equals(oldItem.getProjectId(), newItem.getProjectId());
        }

        public boolean isSameContent(MCProgram oldItem, MCProgram newItem) {
            // Content equality uses MCProgram.equals, so an unchanged item is not rebound.
            return oldItem.equals(newItem);
        }

    }

    public class ListItemViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.mc_my_program_item_layout) RelativeLayout mItemLayout;
        @BindView(R.id.mc_my_program_image) CircleImageView mImage;
        @BindView(R.id.mc_my_program_name) TextView mName;
        @BindView(R.id.mc_my_program_upload) Button mUpload;
        @BindView(R.id.mc_my_program_delete) Button mDelete;
        @BindView(R.id.mc_my_program_rename) Button mRename;
        @BindView(R.id.mc_my_program_author_name) TextView mAuthorName;
        @BindView(R.id.mc_my_program_author_date) TextView mCreateDate;
        @BindView(R.id.layout_delete) RelativeLayout mLayoutDelete;
        @BindView(R.id.mc_my_program_delete_no) Button mCiDeleteNo;
        @BindView(R.id.mc_my_program_delete_yes) Button mCiDeleteYes;

        MCProgram program;

        /**
         * One listener per holder, attached to all of the row's clickable views. It reads the
         * program field that bind() set last, so it acts on the row's current item after
         * recycling.
         */
        private final DebouncedClickListener clickListener = new DebouncedClickListener() {
            @Override
            protected void onSingleClick(View v) {
                if (itemClickListener != null ) {
                    Log.d(logTag, "onClick v:" + v);
                    switch (v.getId()) {
                        // The name and icon index come from tags that bind() put on mItemLayout.
                        // The Integer cast needs the icon tag set before any click.
                        case R.id.mc_my_program_item_layout:
                            itemClickListener.onItemClick(((String) v.getTag(R.id.mc_my_program_item_card)), 0, (Integer) v.getTag(R.id.mc_my_program_image), program);
                            break;
                        case R.id.mc_my_program_upload:
                            itemClickListener.onItemClick(((String) v.getTag(R.id.mc_my_program_item_card)), 2, -1, program);
                            break;
                        case R.id.mc_my_program_delete:
                            // Finds the overlay through the button's grandparent, so this relies
                            // on the delete button sitting two levels below the view that holds
                            // layout_delete.
                            View aa = (View) v.getParent().getParent();
                            aa.findViewById(R.id.layout_delete).setVisibility(View.VISIBLE);
                            break;
                        case R.id.mc_my_program_rename:
                            itemClickListener.onItemClick(((String) v.getTag(R.id.mc_my_program_item_card)), 3, -1, program);
                            break;
                        // Hides the overlay before reporting code 1, so the row does not stay in
                        // confirm mode if the list updates.
                        case R.id.mc_my_program_delete_yes:
                            View bb = (View) v.getParent().getParent();
                            bb.findViewById(R.id.layout_delete).setVisibility(View.GONE);
                            itemClickListener.onItemClick(((String) v.getTag(R.id.mc_my_program_item_card)), 1, -1, program);
                            break;
                        case R.id.mc_my_program_delete_no:
                            View cc = (View) v.getParent().getParent();
                            cc.findViewById(R.id.layout_delete).setVisibility(View.GONE);
                            break;
                    }
                }
            }
        };

        ListItemViewHolder(View itemView) {
            super(itemView);
            Log.d(logTag, "ListItemViewHolder");
            ButterKnife.bind(this, itemView);
        }

        void bind(MCProgram program) {
            this.program = program;
            mName.setText(program.getName());

            // measure(0, 0) uses unspecified specs, giving the name's natural one-line width
            // before any limit is set.
            mName.measure(0, 0);
            mItemLayout.measure(0, 0);
            DisplayMetrics dm = itemView.getResources().getDisplayMetrics();
            int totalWidth = dm.widthPixels;
            // Caps long names at one 6.2th of the screen width and scrolls them as a marquee.
            // Example: on a 1080-px screen, a 200-px name gives 1240 > 1080, so the width becomes
            // (int)(1080/6.2) = 174 px. Marquee needs both the selected state and single-line
            // mode.
            if (mName.getMeasuredWidth() * 6.2 > totalWidth) {
                mName.setWidth((int) (totalWidth / 6.2));
                mName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                mName.setSelected(true);
                mName.setSingleLine(true);
            }

            mItemLayout.setTag(R.id.mc_my_program_item_card, program.getName());
            // Stored for the click handler, which reads it back with an Integer cast.
            mItemLayout.setTag(R.id.mc_my_program_image, program.getIconIndex());

            mRename.setTag(R.id.mc_my_program_item_card, program.getName());

            // A null or empty author name shows the untitled-project string.
            if (program.getAuthorName() == null || program.getAuthorName().isEmpty()) {
                mAuthorName.setText(R.string.untitled_project);
            } else {
                mAuthorName.setText(program.getAuthorName());
            }
            // The creation date is read as epoch milliseconds and formatted as yyyy.MM.dd in the
            // default locale. Zero or a negative value hides the field.
            if (program.getCreateDate() > 0) {
                SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
                String t = localDateFormat.format(new Date(program.getCreateDate()));
                mCreateDate.setText(t);
                mCreateDate.setVisibility(View.VISIBLE);
            } else {
                mCreateDate.setVisibility(View.GONE);
            }

            // A recycled holder may still show the delete overlay from its last item, so it is
            // reset to hidden on every bind.
            mLayoutDelete.setVisibility(View.GONE);
            mCiDeleteYes.setTag(R.id.mc_my_program_item_card, program.getName());

            // The icon index selects an entry in the img_mc_program_choice_new array; an index
            // outside the array throws ArrayIndexOutOfBoundsException.
            mImage.setImageResource(ResourceArrayCache.getResourceIntArray(itemView.getResources(), R.array.img_mc_program_choice_new)[program.getIconIndex()]);

            mItemLayout.setOnClickListener(clickListener);
            mUpload.setOnClickListener(clickListener);
            mRename.setOnClickListener(clickListener);
            mCiDeleteNo.setOnClickListener(clickListener);
            mDelete.setOnClickListener(clickListener);
            // The click handler has no case for layout_delete, so taps on the overlay are consumed
            // and do nothing.
            mLayoutDelete.setOnClickListener(clickListener);
            mCiDeleteYes.setOnClickListener(clickListener);

        }
    }
}
