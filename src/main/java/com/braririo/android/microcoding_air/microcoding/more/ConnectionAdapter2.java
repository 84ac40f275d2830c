/*
 * Builds the robot connection list for a ConnectionDialogFragment. Row 0 always starts a QR-based
 * connection. Row 1 is a reconnect row only while RobotConnectionManager reports a last device.
 * The remaining rows are ConnectableDevice entries. Every row shares one layout, so each bind
 * branch resets the icon visibility and click listener for the kind of row it draws. Each
 * getHeaderCount call recomputes the header count from the manager and refreshes the cached
 * connected flag that onBindViewHolder reads. Device selection is kept by object, not by position;
 * null means the first device row counts as selected.
 */
package com.braririo.android.microcoding_air.microcoding.more;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.braririo.android.microcoding_air.KGApplication;
import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.RobotConnectionManager;
import com.braririo.android.microcoding_air.data.settings.SettingKeys;
import com.braririo.android.microcoding_air.microcoding.MicroCodingActivity;
import com.braririo.android.microcoding_air.microcoding.connectiondialog.ConnectionDialogFragment;
import com.braririo.android.microcoding_air.microcoding.scanqr.ScanQRActivity;
import com.braririo.android.microcoding_air.utils.DeviceUtils;
import com.braririo.android.microcoding_air.widget.DebouncedClickListener;
import com.braririo.lib.net.ConnectableDevice;
import com.braririo.lib.nuwaoauthjavaclient.data.oauth.NuwaOAuthAuthorize;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * list adapter
 */
public class ConnectionAdapter2 extends RecyclerView.Adapter implements View.OnClickListener {
    public static final String TAG = ConnectionAdapter2.class.getSimpleName();
    /**
     * Holds the result of the most recent getHeaderCount call. onBindViewHolder reads it without
     * recomputing, so it reflects the manager as of that call.
     */
    private boolean connected = false;
    private final List<ConnectableDevice> items = new ArrayList<>();
    /**
     * Null means there is no explicit choice. The first device row is then drawn selected, and
     * getSelectedItem returns items.get(0).
     */
    private ConnectableDevice selectedItem = null;
    /**
     * With no stored AUTHORIZE setting, this shows a non-cancelable dialog whose only button
     * closes it. With one, it opens ScanQRActivity through the dialog's host activity, so the
     * result goes to that activity, not to the fragment.
     */
    private final View.OnClickListener scanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "showBarcodeScan");
            Context context = v.getContext();

            KGApplication kgApp = (KGApplication) context.getApplicationContext();
            NuwaOAuthAuthorize userTocken = kgApp.getSettings().get(SettingKeys.AUTHORIZE);
            if (userTocken == null) {
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setMessage(R.string.connect_robot_please_login)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(TAG, "yes onClick");
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .create();
                dialog.dismiss();
                dialog.show();

            } else {
                Intent scanQr = new Intent();
                scanQr.setClass(context, ScanQRActivity.class);
                // Started by the activity, whose own request-1003 handler takes the relay code.
                connectionDialog.getActivity().startActivityForResult(scanQr, 1003);
            }
        }
    };
    /**
     * On API 26 and above, coarse location must be granted before DeviceUtils.startScanQr runs. If
     * it is not, the fragment requests it with code 1001, so the answer arrives in the fragment's
     * permission callback. Below API 26 the scan starts at once.
     */
    private final View.OnClickListener locationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "showBarcodeScan");
            Context context = v.getContext();
            if (Build.VERSION.SDK_INT >= 26) {
                int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

                    connectionDialog.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1001);
                } else {

                    DeviceUtils.startScanQr(connectionDialog);
                }
            } else {
                DeviceUtils.startScanQr(connectionDialog);
            }

        }
    };
    /**
     * Hands the manager's last device and the different-WLAN message string to the dialog's
     * connectIfWifiMatches.
     */
    private final DebouncedClickListener reconnectClickListener = new DebouncedClickListener() {
        @Override
        protected void onSingleClick(View v) {
            Context context = v.getContext();
            ConnectableDevice lastDevice = RobotConnectionManager.getInstance(context).getLastDevice();
            connectionDialog.connectIfWifiMatches(lastDevice,
                    context.getResources().getString(R.string.connect_robot_qr_diffrent_wlan1));
        }
    };

    private final RobotConnectionManager robotManager;
    private final ConnectionDialogFragment connectionDialog;


    /**
     * The context serves only to obtain the RobotConnectionManager singleton. The dialog is kept
     * for starting activities, requesting permissions and reconnecting.
     */
    public ConnectionAdapter2(Context context,
                              ConnectionDialogFragment dialog) {

        robotManager = RobotConnectionManager.getInstance(context);
        this.connectionDialog = dialog;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder parent:" + parent + " viewType:" + viewType);
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mc_connection_2, parent, false);
        return new ListItemViewHolder(view);
    }

    /**
     * Chooses the row kind by position. Position 0 is the scan row. Position 1 is the reconnect
     * row only when connected is true. Every other position is a device row, looked up through
     * getItem, which subtracts the header count.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Log.d(TAG, "viewHolder.itemView:" + viewHolder.itemView);
        ListItemViewHolder holder = (ListItemViewHolder) viewHolder;
        if (position == 0) {

            holder.mName.setText(R.string.connect_robot_qr_sweep);
            // Under a Japanese locale the label may wrap onto three lines instead of one.
            String language = Locale.getDefault().getLanguage();
            if (language != null) {
                language = language.trim();
                if (language.equals("ja")) {
                    holder.mName.setSingleLine(false);
                    holder.mName.setLines(3);
                }
            }

            // Made visible again here because a recycled device row may have set it to GONE.
            holder.mQrImage.setVisibility(View.VISIBLE);

            // The home screen reads a local-link code in the dialog; elsewhere the row scans a relay code.
            holder.mItemLayout.setOnClickListener(connectionDialog.getActivity() instanceof MicroCodingActivity
                    ? locationClickListener : scanClickListener);
        } else if (connected && position == 1) {
            holder.mName.setText(R.string.connect_robot_reconnect);
            String language = Locale.getDefault().getLanguage();
            if (language != null) {
                language = language.trim();
                if (language.equals("ja")) {
                    holder.mName.setSingleLine(false);
                    holder.mName.setLines(3);
                }
            }
            // The reconnect row swaps the icon background for the relink drawable and takes the
            // reconnect listener.
            holder.mQrImage.setVisibility(View.VISIBLE);
            holder.mQrImage.setBackground(viewHolder.itemView.getResources().getDrawable(R.drawable.ic_bt_relink));
            holder.mItemLayout.setOnClickListener(reconnectClickListener);
        } else {
            final ConnectableDevice item = getItem(position);
            final boolean selected;
            // With no explicit choice, the first device row is selected: position 1 with one
            // header row, position 2 with two. Otherwise the row whose item equals selectedItem is
            // selected.
            if (selectedItem == null) {
                selected = position == getHeaderCount();
            } else {
                selected = Objects.equals(selectedItem, item);
            }

            holder.mQrImage.setVisibility(View.GONE);
            // A selected device name may wrap to three lines and uses the selected colour; other
            // names stay on one line in the normal colour.
            holder.mName.setSingleLine(!selected);
            holder.mName.setLines(selected ? 3 : 1);
            holder.mName.setTextColor(viewHolder.itemView.getResources().getColor(selected ? R.color.robot_selected : R.color.blockly_mc_light_black));
            holder.mName.setText(item.getName());
            holder.mItemLayout.setSelected(selected);
            holder.mItemLayout.setOnClickListener(this);
        }
        // Every row, header or device, stores its current position under the layout id, for
        // onClick.
        holder.mItemLayout.setTag(R.id.layout_mc_connection, position);
    }

    private boolean isRobotConnected() {
        return robotManager.getLastDevice() != null;
    }

    /**
     * The previous selection survives only if the new list still holds an equal device. An empty
     * list leaves selectedItem unchanged.
     */
    public void setItems(List<ConnectableDevice> v) {
        items.clear();
        items.addAll(v);
        if (!items.isEmpty() && !items.contains(selectedItem)) {
            selectedItem = null;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size() + getHeaderCount();
    }

    /**
     * Also refreshes connected as a side effect, so any call to it, including through
     * getItemCount, getItem or onClick, updates the reconnect-row state.
     */
    public int getHeaderCount() {
        this.connected = isRobotConnected();
        return this.connected ? 2 : 1;
    }

    /**
     * Converts an adapter position into a device index. For example, with two header rows,
     * position 4 maps to items.get(2). Header positions and positions past the end of the list
     * return null.
     */
    private ConnectableDevice getItem(int position) {
        position = position - getHeaderCount();
        return (position >= 0 && position < items.size()) ?
                items.get(position) :
                null;
    }

    /**
     * Only device rows use this listener. The row that was selected before is recomputed from
     * selectedItem: null means the first device row, otherwise the header count plus its index.
     * For example, one header and selectedItem at index 2 give row 3. That row and the tapped row
     * are rebound so the highlight moves.
     */
    @Override
    public void onClick(View v) {
        //set current item position
        int position = (int) v.getTag(R.id.layout_mc_connection);
        int oldSelectedPosition = (selectedItem == null) ?
                getHeaderCount() :
                (getHeaderCount() + items.indexOf(selectedItem));

        this.selectedItem = getItem(position);

        //update from last item selected
        if (oldSelectedPosition != -1) {
            notifyItemChanged(oldSelectedPosition);
        }

        //update current  but item maybe not selected
        notifyItemChanged(position);
    }

    /**
     * When there is no explicit choice this returns the first device, so items must be non-empty
     * then, or items.get(0) throws IndexOutOfBoundsException.
     */
    public ConnectableDevice getSelectedItem() {
        return selectedItem == null ? items.get(0) : selectedItem;
    }

    /**
     * Holds the same views as ConnectionAdapter's holder plus mQrImage. ButterKnife.bind fills
     * them through the generated ConnectionAdapter2$ListItemViewHolder_ViewBinding.
     */
    public static class ListItemViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.layout_mc_connection)
        RelativeLayout mItemLayout;
        @BindView(R.id.tv_mc_connection)
        TextView mName;
        @BindView(R.id.iv_mc_connection)
        ImageView mImage;
        @BindView(R.id.iv_mc_qr_connection)
        ImageView mQrImage;

        ListItemViewHolder(View itemView) {
            super(itemView);
            Log.d(TAG, "ListItemViewHolder");
            ButterKnife.bind(this, itemView);
        }
    }
}
