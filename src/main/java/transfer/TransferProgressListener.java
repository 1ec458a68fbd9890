/*
 * Has a single method, so a lambda can serve as the listener.
 */
package transfer;

/** Told how many bytes of the current content have been sent so far. */
public interface TransferProgressListener {
    void onProgress(long progress);
}
