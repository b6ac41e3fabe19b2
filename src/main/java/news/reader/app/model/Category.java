/*
 * Plain holder of one drawer group: a CategoryTitle and its list of Newspaper objects, both null
 * until their setters are called.
 */
package news.reader.app.model;

import java.util.List;

/*
A drawer group: its title and its newspapers
 */
public class Category {

    private CategoryTitle title;
    private List<Newspaper> newspapers;

    public CategoryTitle getTitle() {
        return title;
    }

    public void setTitle(CategoryTitle title) {
        this.title = title;
    }

    public List<Newspaper> getNewspapers() {
        return newspapers;
    }

    public void setNewspapers(List<Newspaper> newspapers) {
        this.newspapers = newspapers;
    }
}
