/*
 * Holds receiver names for a list view; addItem appends a name only when no equal entry is already
 * listed.
 */
package adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/** The receivers' names, each listed once. Resource 0 gives a plain one-line row. */
public class FileListAdapter extends ArrayAdapter<String> {

    public FileListAdapter(Context context, int resource, List<String> names) {
        super(context, resource == 0 ? android.R.layout.simple_list_item_1 : resource, names);
    }

    public void addItem(String name) {
        // getPosition returns -1 only when no equal name is listed, so a repeated name is dropped.
        if (getPosition(name) < 0) {
            add(name);
        }
    }
}
