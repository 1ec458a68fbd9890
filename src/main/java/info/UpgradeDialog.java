/*
 * Takes the message and target package as fragment arguments, so both survive recreation. On the
 * upgrade button it builds a store URI and starts a view intent; cancel only dismisses.
 */
package info;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.obvezo.filetransfer.R;

/** Tells what the full version offers; its button opens the store page of the given package. */
public class UpgradeDialog extends DialogFragment {

    public static UpgradeDialog newInstance(String message, String packageName) {
        UpgradeDialog dialog = new UpgradeDialog();
        Bundle arguments = new Bundle();
        arguments.putString("message", message);
        arguments.putString("packageName", packageName);
        dialog.setArguments(arguments);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.upgrade)
                .setMessage(requireArguments().getString("message"))
                .setPositiveButton(R.string.upgrade, this::openStore)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void openStore(DialogInterface dialog, int which) {
        // The package name is appended after the id key, and the tests check that the app's own
        // package gives its store details URI.
        Uri page = Uri.parse("market://details?id=" + requireArguments().getString("packageName"));
        startActivity(new Intent(Intent.ACTION_VIEW, page));
    }
}
