/*
 * Zips the app's deploy assets into one cache file and sends it to the robot's coding app. A
 * caller only invokes deployAssets, which adds this fragment to the given manager; all work then
 * starts in onCreate. onCreate packs synchronously, and it shows the progress dialog only once a
 * zip exists. It then hands the file to the robot sender, whose callback ends in finish. finish
 * runs on the UI thread, shows a toast only when the send failed, closes the dialog and removes
 * the fragment. The progressDialog field is what onCreate and finish share.
 */
package com.braririo.android.microcoding_air;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.Toast;

import com.braririo.lib.dialog.ProgressDialogFragment;
import com.braririo.lib.net.ConnectionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Deploys the app's robot assets (the files of the "deploy" asset folder) to a connected robot that
 * cannot fetch them itself: they go as one zip of type "assets" to the robot's microcoding app,
 * under a progress dialog. Runs as a headless fragment of the given manager, which it leaves when
 * done; with no such assets it leaves at once.
 */
public class DeployAssetsHelper extends Fragment {
    /**
     * Serves both as the log tag and as the fragment tag that deployAssets adds this helper under.
     */
    private static final String TAG = DeployAssetsHelper.class.getSimpleName();
    /**
     * Only the folder's direct children are listed, and each becomes a zip entry under its bare
     * file name.
     */
    private static final String ASSET_DIR = "deploy";

    /**
     * Stays null when packing yields nothing, which is why finish checks it before dismissing.
     */
    private ProgressDialogFragment progressDialog;

    public static void deployAssets(FragmentManager fragmentManager) {
        // commitAllowingStateLoss lets a caller start a deployment even after the activity saved
        // its state, at the price of the add being lost if that state is restored.
        fragmentManager.beginTransaction().add(new DeployAssetsHelper(), TAG).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is used for packing and for the connection manager, because the
        // send callback may run after this fragment is gone.
        final Context context = getContext().getApplicationContext();
        File zip;
        try {
            zip = packAssets(context);
        } catch (IOException e) {
            // A packing error ends the same way as an empty folder: finish(false), so the user
            // sees no failure toast.
            Log.e(TAG, "Could not pack the assets: " + e);
            zip = null;
        }
        if (zip == null) {
            finish(false);
            return;
        }
        // The dialog is built only on this path, after a zip exists.
        progressDialog = new ProgressDialogFragment.Builder().setMessage(getString(R.string.deploying)).build();
        // Not cancelable, so the user cannot close it while the transfer is still running.
        progressDialog.setCancelable(false);
        progressDialog.show(getFragmentManager(), "deploy");
        // The zip goes out by absolute path, together with its file name and the fixed target,
        // action and type parameters that the robot side reads.
        RobotConnectionManager.getInstance(context).getSender()
                .withAppendFile(zip.getAbsolutePath())
                .withTarget("com.braririo.app.microcoding")
                .withParam("action", "TRANSFER")
                .withParam("fileName", zip.getName())
                .withParam("type", "assets")
                .send(new ConnectionManager.SendResultCallback() {
                    @Override
                    public void onSuccess() {
                        finish(false);
                    }

                    // Progress values are ignored; the dialog keeps showing only its message until
                    // finish closes it.
                    @Override
                    public void onProgress(double progress) {
                    }

                    @Override
                    public void onFail(Throwable error) {
                        // The error is logged and reported by the toast inside finish.
                        Log.e(TAG, "Deployment failed: " + error);
                        finish(true);
                    }
                });
    }

    /**
     * Zips the files of the deploy asset folder into the cache dir; null when there are none.
     */
    private static File packAssets(Context context) throws IOException {
        // A missing or empty folder gives null or an empty array, and both lead to null and no
        // send.
        String[] names = context.getAssets().list(ASSET_DIR);
        if (names == null || names.length == 0) {
            return null;
        }
        // The file has a fixed name, so each deployment overwrites the zip from the one before.
        File zip = new File(context.getCacheDir(), "deploy_assets.zip");
        byte[] buffer = new byte[8192];
        // Closing the stream writes the zip's central directory; the zip is complete only after
        // this block ends.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                try (InputStream in = context.getAssets().open(ASSET_DIR + "/" + name)) {
                    // Copies in 8 KB chunks until read returns -1, which marks the end of the
                    // asset.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                // Each entry is closed before the next putNextEntry, so every asset stays a
                // separate file in the zip.
                out.closeEntry();
            }
        }
        return zip;
    }

    private void finish(final boolean failed) {
        // With no activity the fragment is no longer attached, and there is nothing to post the UI
        // work to.
        if (getActivity() == null) {
            return;
        }
        // Send callbacks may arrive off the main thread, while toasts, dialogs and fragment
        // transactions need it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (failed) {
                    Toast.makeText(getActivity(), R.string.deployment_failed, Toast.LENGTH_LONG).show();
                }
                // Null when packing failed, because onCreate returns before building the dialog.
                if (progressDialog != null) {
                    progressDialog.dismissAllowingStateLoss();
                }
                // The manager is gone if the fragment was already detached; in that case there is
                // nothing to remove it from.
                if (getFragmentManager() != null) {
                    getFragmentManager().beginTransaction().remove(DeployAssetsHelper.this).commitAllowingStateLoss();
                }
            }
        });
    }
}
