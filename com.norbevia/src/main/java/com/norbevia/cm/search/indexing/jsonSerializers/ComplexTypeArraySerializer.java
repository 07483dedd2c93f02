/*
 * Indexes complex-type properties stored as named reference arrays by extracting their subproperty
 * value and serializing it as a JSON array of store IDs through the inherited helper, without the
 * parent's owner/user single-value rule.
 */
package com.norbevia.cm.search.indexing.jsonSerializers;

import com.norbevia.cm.dbstore.properties.CMNamedReferenceArray;
import com.norbevia.cm.properties.CMBaseClassArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.util.CMIDBasedReferencesUtils;

public class ComplexTypeArraySerializer extends BaseClassArraySerializer {
    @Override
    public Object getJSON(CMObjectClass objClass, CMProperty prop, Object value) {
        if (!prop.isComplexType() || value == null || !(value instanceof CMNamedReferenceArray)) {
            return null;
        }

        value = CMIDBasedReferencesUtils.getComplexTypeSubpropertyValue(value);
        CMBaseClassArray array = (CMBaseClassArray) value;
        return getObjectArrayJson(array);
    }
}
