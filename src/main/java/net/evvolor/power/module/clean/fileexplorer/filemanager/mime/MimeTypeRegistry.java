/*
 * Resolves a MIME type for a file name, first through the platform MimeTypeMap and then through a
 * local map filled by addMimeType. The local map is only consulted when the platform has no
 * answer, so it can add extensions but cannot override known ones.
 */
package net.evvolor.power.module.clean.fileexplorer.filemanager.mime;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MimeTypeRegistry {
    private Map<String, String> mimeTypes;

    public MimeTypeRegistry() {
        this.mimeTypes = new HashMap<String, String>();
    }

    public String getMimeType(String fileName) {
        // First try using the built-in MimeTypeMap
        String extension = FileUtils.getExtension(fileName);
        // getExtension keeps the leading dot, so "photo.JPG" gives ".JPG" and substring(1) passes
        // "JPG" to the platform; a name without a dot gives "" and skips this lookup.
        if (extension.length() > 0) {
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1));
            if (mimeType != null) {
                return mimeType;
            }
        }

        // If MimeTypeMap can not determine the right mime type
        extension = extension.toLowerCase(Locale.ENGLISH);
        // The fallback key is the lowercased extension with its dot, such as ".jpg"; addMimeType
        // stores keys unchanged, so only lowercase, dotted keys can match. Unknown extensions
        // return null.
        return mimeTypes.get(extension);
    }

    public void addMimeType(String extension, String mimeType) {
        mimeType = mimeType.toLowerCase(Locale.ENGLISH);
        mimeTypes.put(extension, mimeType);
    }
}
