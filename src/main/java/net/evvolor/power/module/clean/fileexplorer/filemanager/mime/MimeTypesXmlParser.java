/*
 * Builds a MimeTypeRegistry from an XML pull parser by walking events until the end of the
 * document and registering the extension and mimetype attributes of each type element. parse
 * stores the parser in a field, so it must be called before parseMimeTypes, which reads that
 * field. Each parseMimeTypes call starts a fresh registry and returns it.
 */
package net.evvolor.power.module.clean.fileexplorer.filemanager.mime;

import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MimeTypesXmlParser {
    private XmlPullParser parser;

    private MimeTypeRegistry registry;

    //-- Parsing of the actual XML file --//

    private void readMimeType() {
        String extension = parser.getAttributeValue(null, "extension");
        String mimeType = parser.getAttributeValue(null, "mimetype");
        registry.addMimeType(extension, mimeType);
    }

    //-- Exposed methods --//

    public MimeTypeRegistry parse(XmlResourceParser parser) throws XmlPullParserException, IOException {
        this.parser = parser;

        return parseMimeTypes();
    }

    //-- Actual parsing of the file --//

    public MimeTypeRegistry parseMimeTypes() throws XmlPullParserException, IOException {
        registry = new MimeTypeRegistry();

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String tagName = null;

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tagName = parser.getName();

                    // The test reduces to the tag name being "type"; the MimeTypes root and any
                    // other element are passed over.
                    if (!tagName.equals("MimeTypes") && tagName.equals("type")) {
                        readMimeType();
                    }
                    break;
            }
            // Every event is stepped through, so type elements at any depth are registered in
            // document order.
            eventType = parser.next();
        }

        return registry;
    }
}
