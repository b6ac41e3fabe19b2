/*
 * Feeds an expandable list with Category groups and their Newspaper children, read straight from
 * the list handed in at construction. Each group row shows the category's title and each child row
 * the newspaper's name, both in single-text platform layouts. Ids are plain positions, so they are
 * declared unstable, and every child can be selected.
 */
package all.newspapers.core.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

import news.reader.app.model.Category;
import news.reader.app.model.Newspaper;

/*
The drawer's groups with their newspapers
 */
public class SiteListAdapter extends BaseExpandableListAdapter {

    private final Context context;
    /**
     * Held as given: counts and rows are read from it on each call, so it must not be null and
     * every category needs a non-null newspaper list.
     */
    private final List<Category> categories;

    public SiteListAdapter(Context context, List<Category> categories) {
        this.context = context;
        this.categories = categories;
    }

    @Override
    public int getGroupCount() {
        return categories.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return categories.get(groupPosition).getNewspapers().size();
    }

    @Override
    public Category getGroup(int groupPosition) {
        return categories.get(groupPosition);
    }

    @Override
    public Newspaper getChild(int groupPosition, int childPosition) {
        return categories.get(groupPosition).getNewspapers().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups (the first child of every group is 0), which is why
        // hasStableIds returns false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return row(android.R.layout.simple_expandable_list_item_1, convertView, parent, getGroup(groupPosition).getTitle().getTitle());
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return row(android.R.layout.simple_list_item_activated_1, convertView, parent, getChild(groupPosition, childPosition).getName());
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private View row(int layout, View convertView, ViewGroup parent, String text) {
        // A recycled row is reused as it is; the layout argument only matters when a new row is
        // inflated.
        TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false));
        view.setText(text);
        return view;
    }
}
