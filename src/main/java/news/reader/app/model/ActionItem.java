package news.reader.app.model;

/*
A row of a long-press dialog: its title and its icon
 */
public class ActionItem {

    private final String title;
    private final int icon;

    /**
     * icon is a drawable resource id; 0 leaves the row without an icon.
     */
    public ActionItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
