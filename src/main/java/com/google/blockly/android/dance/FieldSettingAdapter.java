/*
 * Lists dance option slots in a RecyclerView with two row kinds. An item without a DanceInfo
 * becomes an "add project" row, and an item with one becomes a project row with an edit button.
 * ListAdapter diffs by key for identity and by ListItem.contentEquals for contents. A row tap goes
 * to SelectionListener.onSelected and the edit button to onEditClicked. Both look up the item at
 * the holder's current adapter position and ignore NO_POSITION.
 */
package com.google.blockly.android.dance;

import android.content.res.Resources;
import android.support.v7.recyclerview.extensions.ListAdapter;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.blockly.android.R;
import com.google.blockly.model.FieldMCDanceEditorProject;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

final class FieldSettingAdapter extends ListAdapter<FieldSettingAdapter.ListItem, FieldSettingAdapter.ViewHolder> {

  private static String TAG = FieldSettingAdapter.class.getSimpleName();
  private final SelectionListener listener;

  FieldSettingAdapter(SelectionListener listener) {
    // Matching items by key lets rows keep their identity when the list is resubmitted.
    super(new FieldSettingItemCallback());
    this.listener = listener;
  }

  @Override
  public FieldSettingAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    ViewHolder holder;
    View root = LayoutInflater.from(parent.getContext())
        .inflate(viewType, parent, false);
    // viewType is a layout id from getItemViewType, so it also picks the holder class; any other
    // id throws.
    if(viewType == R.layout.item_dance_add_project) {
      holder = new AddProjectViewHolder(root);
    } else if(viewType == R.layout.item_dance_project_with_edit_button) {
      holder = new ProjectViewHolder(root);
    } else {
      throw new IllegalArgumentException("Unknown viewType: " + viewType);
    }
    return holder;
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, int position) {
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The position is looked up at click time, since the position at bind time can be stale;
        // clicks on rows with NO_POSITION are dropped.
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
    ListItem listItem = getItem(position);
    // A null danceInfo marks an empty slot and gets the add-project layout; anything else gets the
    // project layout with an edit button.
    if (null == listItem.danceInfo) {
      return R.layout.item_dance_add_project;
    } else {
      return R.layout.item_dance_project_with_edit_button;
    }
  }

  public static class FieldSettingItemCallback extends DiffUtil.ItemCallback<FieldSettingAdapter.ListItem> {

    @Override
    public boolean areItemsTheSame(
        FieldSettingAdapter.ListItem oldItem, FieldSettingAdapter.ListItem newItem) {
      // TextUtils.equals treats two null keys as equal, so two items with null keys count as the
      // same item.
      return TextUtils.equals(oldItem.key, newItem.key);
    }

    @Override
    public boolean areContentsTheSame(
        FieldSettingAdapter.ListItem oldItem, FieldSettingAdapter.ListItem newItem) {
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

    void onEditClicked(ListItem listItem);
  }

  /**
   * key identifies the slot; danceInfo is null for an empty slot.
   */
  static final class ListItem {
    String key;
    FieldMCDanceEditorProject.DanceInfo danceInfo;
    boolean selected;

    /**
     * Equal only when keys and selected flags match and either both danceInfo are null or both are
     * non-null and DanceInfo.contentEquals agrees. For example, the same key with a DanceInfo on
     * one side and null on the other gives false.
     */
    public boolean contentEquals(ListItem other) {
      boolean conbineEquals = false;
      if (TextUtils.equals(key, other.key) && selected == other.selected) {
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

  /**
   * Base holder so that onBindViewHolder can call setData on either row kind.
   */
  abstract static class ViewHolder extends RecyclerView.ViewHolder {

    ViewHolder(View itemView) {
      super(itemView);
    }

    public abstract void setData(ListItem data);

  }

  /**
   * Not static, so the edit handler can reach the adapter's listener and getItem.
   */
  class ProjectViewHolder extends FieldSettingAdapter.ViewHolder {

    private TextView title;
    private TextView cellCount;
    private TextView creationTime;

    ProjectViewHolder(View itemView) {
      super(itemView);

      title = (TextView) itemView.findViewById(R.id.title);
      cellCount = (TextView) itemView.findViewById(R.id.cell_count);
      creationTime = (TextView) itemView.findViewById(R.id.creation_time);
      Button editButton = (Button) itemView.findViewById(R.id.edit);
      editButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The edit button uses the same position check as the row click, so it does nothing
          // while the row has no valid position.
          if (getAdapterPosition() != RecyclerView.NO_POSITION) {
            listener.onEditClicked(getItem(getAdapterPosition()));
          }
        }
      });
    }

    @Override
    public void setData(ListItem data) {
      itemView.setSelected(data.selected);
      FieldMCDanceEditorProject.DanceInfo danceInfo = data.danceInfo;
      // This holder only exists for items with a DanceInfo, but the null check still leaves the
      // texts unchanged if one is missing.
      if (null != danceInfo) {

        Resources resources = itemView.getResources();
        // The number is the 1-based position, padded to two digits: position 0 shows "01".
        title.setText(itemView.getContext().getString(R.string.dance_project_item_info_divider,
            String.format(Locale.getDefault(), "%02d", getAdapterPosition() + 1),
            danceInfo.name));
        // cellCount both chooses the plural form and fills in the number.
        cellCount.setText(itemView.getContext().getString(R.string.dance_project_item_info_divider,
            resources.getString(R.string.danceeditor_cell_count),
            resources.getQuantityString(R.plurals.danceeditor_cell_count_unit,
                danceInfo.cellCount, danceInfo.cellCount)));
        // time is read as epoch milliseconds and shown in the locale's MEDIUM date format.
        Date date = new Date(danceInfo.time);
        creationTime.setText(itemView.getContext().getString(R.string.dance_project_item_info_divider,
            resources.getString(R.string.danceeditor_creation_time),
            DateFormat.getDateInstance(DateFormat.MEDIUM).format(date)));

      }
    }
  }

  /**
   * The add row has no texts of its own and only mirrors the selected state.
   */
  static class AddProjectViewHolder extends FieldSettingAdapter.ViewHolder {

    AddProjectViewHolder(View itemView) {
      super(itemView);
    }

    @Override
    public void setData(ListItem data) {
      itemView.setSelected(data.selected);
    }
  }

}
