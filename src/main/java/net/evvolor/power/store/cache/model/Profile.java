/*
 * Realm-persisted person record with name, contact, location, age and note. Only setters are
 * declared, so reads go through the public fields.
 */
package net.evvolor.power.store.cache.model;

import io.realm.RealmObject;

public class Profile extends RealmObject {
    public String firstName;
    public String lastName;
    public String email;
    public String phone;
    public String country;
    public String city;
    /**
     * The setter stores any int, including a negative one, without checking it.
     */
    public int age;
    public String note;

    public Profile() {}

    public void setEmail(String e) { this.email = e; }

    public void setAge(int a) { this.age = a; }

    public void setNote(String n) { this.note = n; }

    public void setPhone(String p) { this.phone = p; }

    public void setFirstName(String f) { this.firstName = f; }

    public void setCountry(String c) { this.country = c; }

    public void setCity(String c) { this.city = c; }

    public void setLastName(String l) { this.lastName = l; }
}
