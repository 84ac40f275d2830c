/*
 * Shows robotics programs in a RecyclerView list, one view type and one row layout, using
 * ListAdapter with ProgramListAdapter's diff callback. Each bound row shows the program's name,
 * author, creation date and icon, and keeps the program for click handling. Only the download
 * button reaches the listener, which receives an empty string, 5, 0 and the program.
 */
package com.braririo.android.microcoding_air.microcoding.programlist;

import android.support.v7.recyclerview.extensions.ListAdapter;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RemoteProgramListAdapter extends ListAdapter<MCProgram, RecyclerView.ViewHolder> {

    private static final String TAG = RemoteProgramListAdapter.class.getName();

    /**
     * May be null; then every row click is ignored.
     */
    private ProgramListAdapter.OnItemClickListener2 listener;

    RemoteProgramListAdapter() {
        // ListAdapter uses this callback to compute changes between submitted lists.
        super(new ProgramListAdapter.ProgramDiffCallback());
    }

    public ListItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder parent:" + parent + " viewType:" + viewType);
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_mc_robotics_list_program, parent, false);
        return new ListItemViewHolder(view);
    }

    public void bindItemViewHolder(ListItemViewHolder viewHolder, int position) {
        Log.d(TAG, "viewHolder.itemView:" + viewHolder.itemView);
        // getItem reads from the list most recently submitted to the adapter.
        viewHolder.bind(getItem(position));
    }

    public void setListener(ProgramListAdapter.OnItemClickListener2 listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates ListItemViewHolder.
        bindItemViewHolder((ListItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public class ListItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        @BindView(R.id.mc_my_program_image)
        CircleImageView mImage;
        @BindView(R.id.mc_my_program_item_layout)
        RelativeLayout mItemLayout;
        @BindView(R.id.mc_my_program_download)
        Button mDownload;
        @BindView(R.id.mc_my_program_name)
        TextView mName;
        @BindView(R.id.mc_my_program_author_name)
        TextView mAuthorName;
        @BindView(R.id.mc_my_program_author_date)
        TextView mCreateDate;
        @BindView(R.id.layout_delete)
        RelativeLayout mLayoutDelete;
        @BindView(R.id.mc_my_program_delete_no)
        Button mCiDeleteNo;
        @BindView(R.id.mc_my_program_delete_yes)
        Button mCiDeleteYes;

        /**
         * The program from the latest bind; onClick passes it to the listener.
         */
        MCProgram program;

        ListItemViewHolder(View itemView) {
            super(itemView);
            Log.d(TAG, "ListItemViewHolder");
            ButterKnife.bind(this, itemView);
        }

        void bind(MCProgram program) {
            this.program = program;

            mName.setText(program.getName());

            // set text marquee if the text is too long to display in one line
            mName.measure(0, 0);
            // measure(0, 0) uses UNSPECIFIED specs, so the measured width is the name's natural
            // width. Example: on a 1080 px screen a 200 px name gives 200 × 6.2 = 1240 > 1080, so
            // the width is capped at (int)(1080 / 6.2) = 174 px and the name scrolls as a marquee.
            int screenWidth = itemView.getResources().getDisplayMetrics().widthPixels;
            boolean multiLine = mName.getMeasuredWidth() * 6.2 > screenWidth;

            if (multiLine) {
                mName.setWidth((int) (screenWidth / 6.2));
                mName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                // A TextView marquee only scrolls while the view is selected.
                mName.setSelected(true);
                mName.setSingleLine(true);
            }

            mItemLayout.setOnClickListener(this);
            // The name and icon index are stored as tags on the row, keyed by view ids.
            mItemLayout.setTag(R.id.mc_my_program_item_card, program.getName());
            mItemLayout.setTag(R.id.mc_my_program_image, program.getIconIndex());

            // A null or empty author shows the untitled_project string instead.
            if (program.getAuthorName() != null && !program.getAuthorName().isEmpty())
                mAuthorName.setText(program.getAuthorName());
            else
                mAuthorName.setText(R.string.untitled_project);

            // createDate is treated as epoch milliseconds; zero or negative hides the date view.
            // The pattern gives a four-digit year, then month and day, separated by dots, using
            // the default locale.
            if (program.getCreateDate() > 0) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
                mCreateDate.setText(format.format(new Date(program.getCreateDate())));
                mCreateDate.setVisibility(View.VISIBLE);
            } else {
                mCreateDate.setVisibility(View.GONE);
            }

            // Hidden on every bind, so a recycled row does not keep a delete prompt from a
            // previous item.
            mLayoutDelete.setVisibility(View.GONE);
            mLayoutDelete.setOnClickListener(this);
            mDownload.setOnClickListener(this);
            mCiDeleteNo.setOnClickListener(this);
            mCiDeleteYes.setOnClickListener(this);
            mCiDeleteYes.setTag(R.id.mc_my_program_item_card, program.getName());

            // The icon index selects an entry of img_mc_program_choice_new; an index outside that
            // array throws ArrayIndexOutOfBoundsException.
            mImage.setImageResource(ResourceArrayCache.getResourceIntArray(
                    itemView.getResources(),
                    R.array.img_mc_program_choice_new)[program.getIconIndex()]);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                Log.d(TAG, "onClick v:" + v);
                // All other clicks fall to the default case and do nothing, including those on the
                // row layout and the delete buttons.
                switch (v.getId()) {
                    case R.id.mc_my_program_download:
                        listener.onItemClick("", 5, 0, program);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
