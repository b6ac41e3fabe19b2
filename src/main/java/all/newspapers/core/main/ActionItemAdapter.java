/*
 * Turns ActionItem objects into rows of a dialog list. Each row is the platform's
 * select_dialog_item text view, showing the item's title with its icon to the left.
 */
package all.newspapers.core.main;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import news.reader.app.model.ActionItem;

/*
Rows of a long-press dialog: the icon beside the title
 */
public class ActionItemAdapter extends ArrayAdapter<ActionItem> {

    public ActionItemAdapter(Activity activity, List<ActionItem> items) {
        super(activity, android.R.layout.select_dialog_item, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        ActionItem item = getItem(position);
        view.setText(item.getTitle());
        // Only the left drawable is set; the icon is a resource id, and 0 leaves a side empty.
        view.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), 0, 0, 0);
        return view;
    }
}
