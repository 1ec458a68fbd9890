/*
 * Holds four style resource ids as int constants, set in a static initializer.
 */
package resources;

public abstract class ResourceIds {

    public static final int CAPTION_STYLE;
    public static final int TITLE_STYLE;
    public static final int DIALOG_STYLE;
    public static final int PANEL_STYLE;

    static {
        CAPTION_STYLE = 2131689476;
        TITLE_STYLE = 2131689757;
        DIALOG_STYLE = 2131689769;
        PANEL_STYLE = 2131689770;
    }

}
