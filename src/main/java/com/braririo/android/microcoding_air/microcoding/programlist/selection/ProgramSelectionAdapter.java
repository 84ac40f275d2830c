/*
 * Supplies rows for the program selection RecyclerView from a list of SelectableProgram values,
 * each a program paired with its checked state. ListAdapter's submitList diffs each new list
 * against the old one with ProgramDiffCallback. The project id decides which rows are the same
 * program, and full equality decides whether a row must be re-bound. Each holder's bind fills in
 * the name, author, date, icon and checkbox. It routes both a checkbox toggle and a card tap to
 * the single ProgramClickListener set through setListener.
 */
package com.braririo.android.microcoding_air.microcoding.programlist.selection;

import android.support.v7.recyclerview.extensions.ListAdapter;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.data.model.MCProgram;
import com.braririo.android.microcoding_air.utils.ResourceArrayCache;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class ProgramSelectionAdapter extends ListAdapter<ProgramSelectionAdapter.SelectableProgram,
    ProgramSelectionAdapter.ListItemViewHolder> {
  private static final String TAG = ProgramSelectionAdapter.class.getName();

  /**
   * Read when a row is bound, so setListener must be called before binding for clicks to reach it;
   * holders already bound keep the listener they were given.
   */
  private ProgramClickListener listener;

  ProgramSelectionAdapter() {
    super(new ProgramDiffCallback());
  }

  @Override
  public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    Log.d(TAG, "onCreateViewHolder parent:" + parent + " viewType:" + viewType);
    View newView =
        LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mc_selection_program, parent,
            false);
    return new ListItemViewHolder(newView);
  }

  @Override
  public void onBindViewHolder(ListItemViewHolder viewHolder, int position) {
    Log.d(TAG, "viewHolder.itemView:" + viewHolder.itemView);
    viewHolder.bind(getItem(position), listener);
  }

  public void setListener(ProgramClickListener listener) {
    this.listener = listener;
  }

  public static class ListItemViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.mc_select_program_check)
    CheckBox mSelectCheckBox;
    @BindView(R.id.mc_select_program_image)
    CircleImageView mImage;
    @BindView(R.id.mc_select_program_name)
    TextView mName;
    @BindView(R.id.mc_select_program_author_name)
    TextView mAuthorName;
    @BindView(R.id.mc_select_program_author_date)
    TextView mCreateDate;
    @BindView(R.id.mc_select_program_item_card)
    CardView mCardView;

    SelectableProgram item;

    ListItemViewHolder(View itemView) {
      super(itemView);
      Log.d(TAG, "ListItemViewHolder");
      ButterKnife.bind(this, itemView);
    }

    /**
     * Holders are recycled, so every field set here is overwritten on each call, including the
     * date visibility and both listeners.
     */
    void bind(final SelectableProgram mcProgramItem, final ProgramClickListener listener) {
      item = mcProgramItem;
      MCProgram program = mcProgramItem.program;

      mName.setText(program.getName());
      if (program.getAuthorName() != null && !program.getAuthorName().isEmpty()) {
        mAuthorName.setText(program.getAuthorName());
      } else {
        // A null or empty author name falls back to the untitled_project string.
        mAuthorName.setText(R.string.untitled_project);
      }
      // Only a positive create date is shown, read by Date as milliseconds since the epoch and
      // formatted with dots between year, month and day in the default time zone; 0 or below hides
      // the view entirely.
      if (program.getCreateDate() > 0) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd");
        mCreateDate.setText(simpleDateFormat.format(new Date(program.getCreateDate())));
        mCreateDate.setVisibility(View.VISIBLE);
      } else {
        mCreateDate.setVisibility(View.GONE);
      }
      // getIconIndex picks an entry of the img_mc_program_choice_new array; an index outside that
      // array throws ArrayIndexOutOfBoundsException.
      int[] imgArray = ResourceArrayCache
          .getResourceIntArray(itemView.getResources(), R.array.img_mc_program_choice_new);
      mImage
          .setImageResource(imgArray[program.getIconIndex()]);
      // add listener to change the program item data
      mSelectCheckBox.setOnCheckedChangeListener(null);
      // Because the previous listener was dropped just above, this setChecked restores the stored
      // state without reporting a toggle, either for this row or for the row the recycled holder
      // showed before.
      mSelectCheckBox.setChecked(mcProgramItem.selected);
      mSelectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // item is the holder's current row, read when the event fires, so the callback reports
          // the row shown now rather than one captured earlier.
          if (item != null) {
            listener.onProgramClick(item);
          }
        }
      });
      mCardView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (item != null) {
            listener.onProgramClick(item);
          }
        }
      });
    }
  }

  private static class ProgramDiffCallback extends DiffUtil.ItemCallback<SelectableProgram> {

    /**
     * Rows are the same item when they hold the same program; a changed selection shows up through
     * areContentsTheSame, as an in-place change.
     */
    @Override
    public boolean areItemsTheSame(SelectableProgram oldItem, SelectableProgram newItem) {
      return Objects.equals(oldItem.program.getProjectId(), newItem.program.getProjectId());
    }

    @Override
    public boolean areContentsTheSame(SelectableProgram oldItem, SelectableProgram newItem) {
      // Relies on SelectableProgram.equals, so a row is re-bound when its selected flag flips or
      // when MCProgram.equals reports a difference.
      return oldItem.equals(newItem);
    }

  }

  /**
   * A row value with final fields; a selection change is made by submitting a new instance, not by
   * editing this one.
   */
  public static class SelectableProgram {

    final MCProgram program;
    final boolean selected;

    SelectableProgram(MCProgram program, boolean selected) {
      this.program = program;
      this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      // Exact class comparison, so an instance of a subclass never equals a plain
      // SelectableProgram.
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      SelectableProgram that = (SelectableProgram) o;
      return selected == that.selected &&
          Objects.equals(program, that.program);
    }
  }
}
