/*
 * Shows a title and message kept in the fragment arguments. When OK is pressed it passes the
 * fragment's tag and activity to an ErrorCallback, so one callback can tell several dialogs apart
 * by tag.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import listeners.ErrorCallback;

/**
 * A titled message whose button hands the dialog's tag and activity to the callback.
 */
public class ErrorDialog extends DialogFragment {
    /**
     * Not kept in the arguments, so a fragment recreated from saved state has no callback;
     * onConfirm checks for null, and OK then only dismisses.
     */
    private ErrorCallback callback;

    public static ErrorDialog newInstance(String message, String title, ErrorCallback callback) {
        ErrorDialog dialog = new ErrorDialog();
        Bundle arguments = new Bundle();
        arguments.putString("message", message);
        arguments.putString("title", title);
        dialog.setArguments(arguments);
        dialog.callback = callback;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(requireArguments().getString("title"))
                .setMessage(requireArguments().getString("message"))
                .setPositiveButton(android.R.string.ok, this::onConfirm)
                .create();
    }

    private void onConfirm(DialogInterface dialog, int which) {
        if (callback != null) {
            callback.onConfirm(getTag(), requireActivity());
        }
    }
}
