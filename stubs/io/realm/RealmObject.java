// Stand-in for io.realm.RealmObject, the base of the store's model classes. Realm's native core
// cannot load here; the stand-in Realm keeps objects by Java serialization, so they are
// Serializable.
package io.realm;

import java.io.Serializable;

public abstract class RealmObject implements Serializable {
}
