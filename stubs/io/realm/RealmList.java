// Stand-in for io.realm.RealmList, the to-many link of the store's model classes: a plain list
// that the stand-in Realm stores with the object holding it.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
