/*
 * Realm-persisted place holding its name, category and address, coordinates as doubles, counters
 * for visits, score, rating, review count and price level, and a long updatedAt. It is read
 * through getters only and is referenced by Link and Session.
 */
package net.evvolor.power.store.cache.model;

import io.realm.RealmObject;

public class Place extends RealmObject {
    public String name;
    public String category;
    public String address;
    /**
     * Latitude and longitude are plain doubles with no range check, so any value is stored as
     * given.
     */
    public double latitude;
    public double longitude;
    public int visits;
    public int score;
    /**
     * This is a bare long, and the class does not fix its unit or epoch.
     */
    public long updatedAt;
    public int rating;
    public int reviewCount;
    public int priceLevel;

    public Place() {}

    public int getRating() { return rating; }

    public int getPriceLevel() { return priceLevel; }

    public String getName() { return name; }

    public int getVisits() { return visits; }

    public int getScore() { return score; }

    public long getUpdatedAt() { return updatedAt; }

    public String getAddress() { return address; }

    public int getReviewCount() { return reviewCount; }

    public String getCategory() { return category; }

    public double getLongitude() { return longitude; }

    public double getLatitude() { return latitude; }
}
