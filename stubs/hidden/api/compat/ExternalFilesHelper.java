// Stand-in for the hidden-API compat library (hidden.api.compat): the external cache folders of a
// package, as the platform lays them out (Android/data/<package>/cache on external storage).
package hidden.api.compat;

import android.os.Environment;

import java.io.File;

public class ExternalFilesHelper {

    public static File[] getExternalFiles(String pkgName) {
        if (pkgName == null) return null;
        File root = Environment.getExternalStorageDirectory();
        if (root == null) return null;
        return new File[]{new File(root, "Android/data/" + pkgName + "/cache")};
    }
}
