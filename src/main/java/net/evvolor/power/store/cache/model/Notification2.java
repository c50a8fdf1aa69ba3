/*
 * Realm-persisted notification with a string type, a read flag, an integer status and three text
 * parts. Both constructors start it as type "info" and unread, so a new instance never begins
 * marked as read.
 */
package net.evvolor.power.store.cache.model;

import io.realm.RealmObject;

public class Notification2 extends RealmObject {
    public String type;
    public boolean read;
    public int status;
    public String title;
    public String body;
    public String footer;

    /**
     * Title, body, footer and status keep their defaults here, which are null for the strings and
     * zero for status.
     */
    public Notification2() {
        setType("info");
        setRead(false);
    }

    /**
     * The four arguments are stored as given without validation, so null text and any status value
     * are accepted.
     */
    public Notification2(int status, String title, String body, String footer) {
        setStatus(status);
        setType("info");
        setTitle(title);
        setBody(body);
        setFooter(footer);
        setRead(false);
    }

    public int getStatus() { return status; }

    public void setBody(String b) { this.body = b; }

    public void setFooter(String f) { this.footer = f; }

    public void setStatus(int s) { this.status = s; }

    public void setRead(boolean r) { this.read = r; }

    public void setTitle(String t) { this.title = t; }

    public void setType(String t) { this.type = t; }
}
