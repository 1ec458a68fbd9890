/*
 * Lists the send choices from an array resource and reports through SendTypeCallback. Each report
 * carries the fragment's tag, so the caller knows which request it answers.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.obvezo.filetransfer.R;

import listeners.SendTypeCallback;

/**
 * Asks whether to send files, a folder or the clipboard, and reports the pick or the cancel.
 */
public class SendTypeDialog extends DialogFragment {
    private final SendTypeCallback callback;

    public SendTypeDialog(SendTypeCallback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.send_type_title)
                .setItems(R.array.send_types, this::onPick)
                .create();
    }

    private void onPick(DialogInterface dialog, int which) {
        // which is the tapped row, e.g. 1 gives FOLDER; the array must not have more rows than
        // there are constants.
        callback.onSendType(getTag(), SendType.values()[which]);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Cancel covers back and outside taps. Picking a row dismisses the dialog without calling
        // onCancel, so the caller hears only one of the two.
        super.onCancel(dialog);
        callback.onCancel(getTag());
    }
}
