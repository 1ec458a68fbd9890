/*
 * Turns offer outcomes into text and shows it in a one-button alert. A failure reason picks a
 * string resource, while a success message is read from the offer's own parameters.
 */
package com.obvezo.filetransfer;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.batch.android.CodeErrorInfo;
import com.batch.android.FailReason;
import com.batch.android.Offer;

/** Dialogs and messages for redeemed and failed offers. */
public abstract class DialogUtils {

    /**
     * The OK button has no listener, so pressing it only dismisses the dialog.
     */
    public static void showDialog(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Why a code failed, from its reason. */
    public static String buildMessage(Context context, FailReason reason, CodeErrorInfo errorInfo) {
        // Only network and invalid-code failures have their own text; any other reason gets the
        // unexpected-error string.
        switch (reason) {
            case NETWORK_ERROR:
                return context.getString(R.string.error_code_network);
            case INVALID_CODE:
                return context.getString(R.string.error_code_invalid);
            default:
                return context.getString(R.string.error_code_unexpected);
        }
    }

    /** The offer's parameter under the given key. */
    public static String buildMessage(Context context, Offer offer, String key) {
        // No fallback text is supplied: the caller gets what the offer's parameter map holds for
        // the key, e.g. "Enjoy" under reward_message in the tests.
        return offer.getOfferAdditionalParameters().get(key);
    }
}
