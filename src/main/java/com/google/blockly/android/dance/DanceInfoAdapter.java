/*
 * Shows dance projects as rows in a RecyclerView and reports row taps to a SelectionListener. Each
 * ListItem holds an optional DanceInfo and a selected flag. ListAdapter diffs the old and new
 * lists through ItemCallback, which counts every item as the same item and compares contents with
 * ListItem.contentEquals. onBindViewHolder sets the row's click handler, then calls
 * ViewHolder.setData, which writes the title, cell count and creation date texts from the
 * DanceInfo.
 */
package com.google.blockly.android.dance;

import android.content.res.Resources;
import android.support.v7.recyclerview.extensions.ListAdapter;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.blockly.android.R;
import com.google.blockly.model.FieldMCDanceEditorProject;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

final class DanceInfoAdapter
    extends ListAdapter<DanceInfoAdapter.ListItem, DanceInfoAdapter.ViewHolder> {

  private static String TAG = DanceInfoAdapter.class.getSimpleName();
  private final SelectionListener listener;

  DanceInfoAdapter(SelectionListener listener) {
    // The callback is what ListAdapter uses to decide which rows to rebind when a new list
    // arrives.
    super(new DanceInfoAdapter.ItemCallback());
    this.listener = listener;
  }

  @Override
  public DanceInfoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // viewType is the layout resource id returned by getItemViewType, so it is inflated directly;
    // attachToRoot is false because RecyclerView attaches the row itself.
    View root = LayoutInflater.from(parent.getContext())
        .inflate(viewType, parent, false);
    // getItemViewType only returns item_dance_project, so the default branch throws only if that
    // method changes.
    switch(viewType) {
      case R.layout.item_dance_project   : return new ViewHolder(root);
      default:
        throw new IllegalArgumentException("Unknown viewType: " + viewType);
    }
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, int position) {
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The position is read again when the click happens, because the position at bind time can
        // be stale after list updates; NO_POSITION means the row is being removed or not laid out
        // yet, so the click is ignored.
        int adapterPosition = holder.getAdapterPosition();
        if (adapterPosition != RecyclerView.NO_POSITION) {
          listener.onSelected(getItem(adapterPosition));
        }
      }
    });
    holder.setData(getItem(position));
  }

  @Override
  public int getItemViewType(int position) {
    return R.layout.item_dance_project;
  }

  public static class ItemCallback extends DiffUtil.ItemCallback<DanceInfoAdapter.ListItem> {

    @Override
    public boolean areItemsTheSame(
        DanceInfoAdapter.ListItem oldItem, DanceInfoAdapter.ListItem newItem) {
      // With true for every pair, DiffUtil pairs old rows with new ones and handles differences as
      // content changes, inserts or removals rather than by identity.
      return true;
    }

    @Override
    public boolean areContentsTheSame(
        DanceInfoAdapter.ListItem oldItem, DanceInfoAdapter.ListItem newItem) {
      // A false result makes ListAdapter rebind that row.
      return oldItem.contentEquals(newItem);
    }
  }

  interface SelectionListener {
    /**
     * Called when an item in the adapter is selected.
     *
     * @param listItem The selected item.
     */
    void onSelected(ListItem listItem);
  }

  /**
   * Row model: danceInfo may be null, and selected is mirrored onto the row view.
   */
  static final class ListItem {
    FieldMCDanceEditorProject.DanceInfo danceInfo;
    boolean selected;

    /**
     * Equal only when both selected flags match and either both danceInfo are null or both are
     * non-null and DanceInfo.contentEquals agrees. If exactly one is null the result is false, for
     * example a null item against one with a DanceInfo.
     */
    boolean contentEquals(ListItem other) {
      boolean conbineEquals = false;
      if (selected == other.selected) {
        if ((danceInfo == null && other.danceInfo == null)) {
          conbineEquals = true;
        } else if ((danceInfo == null && other.danceInfo != null)
            || (danceInfo != null && other.danceInfo == null)){
          conbineEquals = false;
        } else {
          conbineEquals = danceInfo.contentEquals(other.danceInfo);
        }
      }
      return conbineEquals;
    }
  }

  static class ViewHolder extends RecyclerView.ViewHolder {

    private TextView title;
    private TextView cellCount;
    private TextView creationTime;

    ViewHolder(View itemView) {
      super(itemView);

      title = (TextView) itemView.findViewById(R.id.title);
      cellCount = (TextView) itemView.findViewById(R.id.cell_count);
      creationTime = (TextView) itemView.findViewById(R.id.creation_time);
    }

    public void setData(ListItem data) {
      // This runs even without a DanceInfo, so the selected state is always refreshed.
      itemView.setSelected(data.selected);
      FieldMCDanceEditorProject.DanceInfo danceInfo = data.danceInfo;
      // With a null DanceInfo the three texts are left as they are.
      if (null != danceInfo) {

        Resources resources = itemView.getResources();
        // The number is the 1-based adapter position, padded to two digits: position 0 gives "01"
        // and position 11 gives "12".
        title.setText(itemView.getContext().getString(R.string.dance_project_item_info_divider,
            String.format(Locale.getDefault(), "%02d", getAdapterPosition() + 1),
            danceInfo.name));
        // getQuantityString uses cellCount both to pick the plural form and as the value formatted
        // into it.
        cellCount.setText(itemView.getContext().getString(R.string.dance_project_item_info_divider,
            resources.getString(R.string.danceeditor_cell_count),
            resources.getQuantityString(R.plurals.danceeditor_cell_count_unit,
                danceInfo.cellCount, danceInfo.cellCount)));
        // Date reads time as milliseconds since the epoch, and the MEDIUM date format follows the
        // default locale.
        Date date = new Date(danceInfo.time);
        creationTime.setText(itemView.getContext().getString(R.string.dance_project_item_info_divider,
            resources.getString(R.string.danceeditor_creation_time),
            DateFormat.getDateInstance(DateFormat.MEDIUM).format(date)));

      }
    }
  }

}
