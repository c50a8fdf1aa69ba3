// Stand-in for io.realm.exceptions.RealmMigrationNeededException: the stand-in Realm throws it when
// its file holds objects of model classes whose shape has changed since they were written.
package io.realm.exceptions;

public class RealmMigrationNeededException extends RuntimeException {

    public RealmMigrationNeededException(String canonicalRealmPath, String detailMessage) {
        super(detailMessage + " (" + canonicalRealmPath + ")");
    }
}
