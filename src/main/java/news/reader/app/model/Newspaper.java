/*
 * Holds one newspaper site's id, url, country, name and favorite flag. Identity rests on the url
 * alone: equals and hashCode ignore id, name, country and favorite, so two objects with the same
 * url match in sets and list lookups.
 */
package news.reader.app.model;

import java.io.Serializable;

/*
A newspaper site of the drawer; two newspapers are the same site when their urls are equal
 */
public class Newspaper implements Serializable {

    /**
     * 0 until setId is called; rows read by NewspaperDao get their stored id.
     */
    private long id;
    private String url;
    private String country;
    private String name;
    private boolean favorite;

    public Newspaper(String url, String country, String name) {
        this.url = url;
        this.country = country;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCountry() {
        return country;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public boolean equals(Object o) {
        // url must be non-null here, or equals throws.
        return o instanceof Newspaper && url.equals(((Newspaper) o).url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }
}
