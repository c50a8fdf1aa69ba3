// Stand-in for io.realm.Realm, whose native core cannot load here: the default Realm is the file
// default.realm in the app's files folder, holding every stored object by Java serialization and
// read once per process. Only the calls the app makes exist. As with Realm, init(Context) comes
// first, writes happen inside a transaction with one writer at a time, and a file written by model
// classes of another shape raises RealmMigrationNeededException.
package io.realm;

import android.content.Context;

import io.realm.exceptions.RealmMigrationNeededException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {

    private static final ReentrantLock WRITE_LOCK = new ReentrantLock();

    private static File file;

    /** Stored objects by class name; null until read, and again after a cancelled write. */
    private static HashMap<String, ArrayList<RealmObject>> objects;

    private boolean inTransaction;

    public static synchronized void init(Context context) {
        file = new File(context.getFilesDir(), "default.realm");
        objects = null;
    }

    public static Realm getDefaultInstance() {
        stored();
        return new Realm();
    }

    @SuppressWarnings("unchecked")
    private static synchronized HashMap<String, ArrayList<RealmObject>> stored() {
        if (file == null)
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        if (objects != null) return objects;
        if (!file.exists()) return objects = new HashMap<>();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return objects = (HashMap<String, ArrayList<RealmObject>>) in.readObject();
        } catch (InvalidClassException | ClassNotFoundException e) {
            throw new RealmMigrationNeededException(file.getPath(), "Migration is required: " + e.getMessage());
        } catch (IOException | ClassCastException e) {
            throw new IllegalStateException("Cannot read the Realm file " + file.getPath(), e);
        }
    }

    public void beginTransaction() {
        if (inTransaction) throw new IllegalStateException("The Realm is already in a write transaction.");
        WRITE_LOCK.lock();
        inTransaction = true;
    }

    public void commitTransaction() {
        checkInTransaction();
        try {
            synchronized (Realm.class) {
                File temp = new File(file.getPath() + ".tmp");
                try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp))) {
                    out.writeObject(stored());
                } catch (IOException e) {
                    objects = null;
                    throw new IllegalStateException("Cannot write the Realm file " + file.getPath(), e);
                }
                if (!temp.renameTo(file)) {
                    objects = null;
                    throw new IllegalStateException("Cannot replace the Realm file " + file.getPath());
                }
            }
        } finally {
            inTransaction = false;
            WRITE_LOCK.unlock();
        }
    }

    /** Keeps the object itself as the stored one. */
    public <E extends RealmObject> E copyToRealm(E object) {
        checkInTransaction();
        synchronized (Realm.class) {
            stored().computeIfAbsent(object.getClass().getName(), k -> new ArrayList<>()).add(object);
        }
        return object;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /** Closing inside a write cancels it: the stored objects are read again from the file. */
    public void close() {
        if (!inTransaction) return;
        synchronized (Realm.class) {
            objects = null;
        }
        inTransaction = false;
        WRITE_LOCK.unlock();
    }

    List<RealmObject> snapshot(Class<?> clazz) {
        synchronized (Realm.class) {
            List<RealmObject> list = stored().get(clazz.getName());
            return list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
    }

    boolean delete(Class<?> clazz, Collection<?> found) {
        checkInTransaction();
        synchronized (Realm.class) {
            List<RealmObject> list = stored().get(clazz.getName());
            return list != null && list.removeIf(o -> found.stream().anyMatch(f -> f == o));
        }
    }

    private void checkInTransaction() {
        if (!inTransaction)
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
    }
}
