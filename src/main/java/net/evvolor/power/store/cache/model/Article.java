/*
 * Realm-persisted article record with scalar fields for identity, text, publication state, author
 * and view count, plus two to-many lists of Tag and Alias objects. Fields are public and are only
 * exposed read-only through getters.
 */
package net.evvolor.power.store.cache.model;

import io.realm.RealmList;
import io.realm.RealmObject;

public class Article extends RealmObject {
    public int id;
    public String slug;
    public String title;
    public String summary;
    public String body;
    public boolean published;
    public String author;
    public int views;
    public RealmList<Tag> tags;
    public RealmList<Alias> aliases;

    public Article() {}

    /**
     * The return type is a raw RealmList, so callers receive untyped elements and must cast them
     * to Tag.
     */
    public RealmList getTags() { return tags; }

    /**
     * This also returns a raw RealmList, whose elements are Alias objects.
     */
    public RealmList getAliases() { return aliases; }

    public String getTitle() { return title; }

    public String getSummary() { return summary; }

    public String getBody() { return body; }

    public boolean isPublished() { return published; }

    public String getSlug() { return slug; }

    public int getId() { return id; }

    public int getViews() { return views; }

    public String getAuthor() { return author; }
}
