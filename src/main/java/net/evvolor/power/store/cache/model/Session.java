/*
 * Realm-persisted session aggregating scalar descriptors with to-one links to Owner, Place, Range,
 * Itinerary and Settings2, and to-many lists of Headline, Label, Metrics and Article. It is
 * read-only through getters, so writes go through the public fields. To-one links are null until
 * assigned, and the lists are managed by Realm.
 */
package net.evvolor.power.store.cache.model;

import io.realm.RealmList;
import io.realm.RealmObject;

public class Session extends RealmObject {
    public int id;
    public String code;
    public String title;
    public String description;
    public String name;
    public Owner owner;
    /**
     * Despite the field name keys, this list holds Headline objects.
     */
    public RealmList<Headline> keys;
    public RealmList<Label> labels;
    /**
     * The code does not enforce that minCount is at most maxCount.
     */
    public int minCount;
    public int maxCount;
    public double score;
    public double weight;
    public Place place;
    public String note;
    public int level;
    public Range range;
    public String tag;
    public int rank;
    public int flags;
    public int version;
    /**
     * Offset, limit and pageSize are stored independently, and no paging arithmetic is applied
     * here.
     */
    public int offset;
    public int limit;
    public int pageSize;
    public long createdAt;
    public RealmList<Metrics> records;
    public RealmList<Article> articles;
    public Itinerary itinerary;
    public Settings2 settings;

    public Session() {}

    public Owner getOwner() { return owner; }

    public String getTitle() { return title; }

    public long getCreatedAt() { return createdAt; }

    public String getCode() { return code; }

    public String getTag() { return tag; }

    public int getVersion() { return version; }

    public Place getPlace() { return place; }

    public double getScore() { return score; }

    public String getName() { return name; }

    public String getNote() { return note; }

    public Range getRange() { return range; }

    public int getLevel() { return level; }

    public double getWeight() { return weight; }

    /**
     * This is a raw RealmList, so callers must cast its elements to Headline.
     */
    public RealmList getKeys() { return keys; }

    public int getId() { return id; }

    /**
     * This returns a raw list whose elements are Label objects.
     */
    public RealmList getLabels() { return labels; }

    /**
     * This returns a raw list of the Metrics objects held in records.
     */
    public RealmList getRecords() { return records; }

    public int getMinCount() { return minCount; }

    public int getMaxCount() { return maxCount; }

    public int getLimit() { return limit; }

    public int getOffset() { return offset; }

    public int getPageSize() { return pageSize; }

    public Itinerary getItinerary() { return itinerary; }

    public String getDescription() { return description; }

    /**
     * This returns a raw list whose elements are Article objects.
     */
    public RealmList getArticles() { return articles; }

    public int getFlags() { return flags; }

    public int getRank() { return rank; }

    public Settings2 getSettings() { return settings; }
}
