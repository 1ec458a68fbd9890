/*
 * Collects string resource ids under short names so the transfer services can report errors
 * through them. The values are resource ids, which are turned into text with getString.
 */
package transfer;

import com.obvezo.filetransfer.R;

/** The messages the sending and receiving services report. */
public abstract class Strings {
    public static final int ERROR = R.string.error;
    public static final int DISCONNECTED = R.string.disconnected;
    public static final int COMPRESSION_UNSUPPORTED = R.string.compression_unsupported;
    public static final int ENCRYPTION_UNSUPPORTED = R.string.encryption_unsupported;
    public static final int UNKNOWN_REQUEST = R.string.unknown_request;
    public static final int CLIPBOARD_NOT_TEXT = R.string.clipboard_not_text;
    public static final int FILE_EXISTS = R.string.file_exists;
    public static final int FILE_MOVE_FAILED = R.string.file_move_failed;
    public static final int DIRECTORY_EXISTS = R.string.directory_exists;
}
