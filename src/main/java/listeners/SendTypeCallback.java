package listeners;

import dialogs.SendType;

/**
 * Receives either the chosen send type or a cancel from SendTypeDialog, each with the dialog's
 * tag.
 */
public interface SendTypeCallback {
    void onSendType(String callerTag, SendType type);

    void onCancel(String callerTag);
}
