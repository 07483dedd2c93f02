/*
 * Produces the indexed text of a content property by reading a Reader fully into a string, or
 * taking toString of any other value, then unescaping XML entities; authored reports are skipped
 * when report-spec indexing is disabled.
 */
package com.norbevia.cm.search.indexing.jsonSerializers;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.Reader;

import org.apache.commons.lang.StringEscapeUtils;

public class ContentSerializer implements JSONSerializer {
    @Override
    public Object getJSON(CMObjectClass objClass, CMProperty prop, Object value) {
        if (isReportSpecIndexingDisabled(objClass)) {
            return null;
        }

        String spec = null;

        if (value instanceof Reader) {
            Reader stream = (Reader) value;
            try {
                spec = CMStreamUtils.readReaderIntoString(stream);
                stream.close();
                // Nulling the reference after the explicit close keeps quietClose in the finally
                // block from closing it a second time.
                stream = null; // for quietClose
            }
            catch (Exception ex) {
                // A read failure is logged, not thrown; spec stays null and unescapeXml returns
                // null for it.
                CMIndications.logException(ex, "Failed to index the \"" + prop.getName() + "\" property.");
            }
            finally {
                CMStreamUtils.quietClose(stream);
            }
        } else {
            spec = value.toString();
        }

        return StringEscapeUtils.unescapeXml(spec);
    }

    private boolean isReportSpecIndexingDisabled(CMObjectClass objClass){
        return AdvancedSettings.DISABLE_REPORTSPEC_INDEXING && objClass.getBaseClass() == CMObjectClass.AUTHOREDREPORT;
    }
}
