/*
 * SendTypeDialog maps a tapped row to a constant by position, e.g. row 2 to CLIPBOARD.
 */
package dialogs;

/** What the user chose to send; the order matches R.array.send_types. */
public enum SendType {
    FILES,
    FOLDER,
    CLIPBOARD
}
