/*
 * Implemented by the dialog's host; the tag tells which error dialog was acknowledged when several
 * share one callback.
 */
package listeners;

import androidx.fragment.app.FragmentActivity;

/**
 * Called when the error dialog's button is pressed, with the dialog's tag and its activity.
 */
public interface ErrorCallback {
    void onConfirm(String tag, FragmentActivity activity);
}
