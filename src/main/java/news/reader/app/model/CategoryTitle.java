package news.reader.app.model;

/*
Title of a drawer group
 */
public class CategoryTitle {

    private final String title;

    /**
     * The drawer's group row shows this string as it is.
     */
    public CategoryTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
