/*
 * Shows the app name as the title and the package manager's version name inside a formatted
 * string, with an OK button that only dismisses.
 */
package info;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.obvezo.filetransfer.R;

import utils.AndroidVersion;

/** The app's name and version. */
public class AboutDialog extends DialogFragment {

    public static AboutDialog newInstance() {
        return new AboutDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.about_version, AndroidVersion.getVersionName(requireActivity())))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
