/*
 * Realm-persisted itinerary with descriptive strings for location, contact and presentation, a
 * star count, a guest range and a route given as a Bounds object. Values are filled through the
 * public fields, since only getters are declared.
 */
package net.evvolor.power.store.cache.model;

import io.realm.RealmObject;

public class Itinerary extends RealmObject {
    public String name;
    public String region;
    public String city;
    public String zipCode;
    public String address;
    /**
     * The class applies no range check to stars.
     */
    public int stars;
    /**
     * Nothing here enforces that minGuests is at most maxGuests.
     */
    public int minGuests;
    public int maxGuests;
    public String phone;
    public String website;
    public String description;
    public String imageUrl;
    public String summary;
    /**
     * This holds a to-one link to a Bounds object; it stays null until it is assigned.
     */
    public Bounds route;

    public Itinerary() {}

    public String getZipCode() { return zipCode; }

    public String getDescription() { return description; }

    public String getImageUrl() { return imageUrl; }

    public String getRegion() { return region; }

    public String getCity() { return city; }

    public String getSummary() { return summary; }

    public Bounds getRoute() { return route; }

    public String getName() { return name; }

    public int getStars() { return stars; }

    public String getWebsite() { return website; }

    public String getPhone() { return phone; }

    public int getMaxGuests() { return maxGuests; }

    public int getMinGuests() { return minGuests; }

    public String getAddress() { return address; }
}
