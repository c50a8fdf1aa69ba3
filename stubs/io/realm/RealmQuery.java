// Stand-in for io.realm.RealmQuery: the conditions the app uses, tested on the model classes'
// public fields of the same name, over the stand-in Realm's stored objects.
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        conditions.add(o -> value.equals(field(o, fieldName)));
        return this;
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        conditions.add(o -> ((Number) field(o, fieldName)).longValue() < value);
        return this;
    }

    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (RealmObject o : realm.snapshot(clazz))
            if (conditions.stream().allMatch(c -> c.test(o))) found.add(clazz.cast(o));
        return new RealmResults<>(realm, clazz, found);
    }

    private Object field(Object o, String fieldName) {
        try {
            return clazz.getField(fieldName).get(o);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '" + clazz.getSimpleName() + "'.");
        }
    }
}
