/*
 * Keeps one diagnostic value per class key; a later add with the same class replaces the earlier
 * value. Given an exception, dump logs its message and every current value as a single parameters
 * XML fragment, naming each entry by its class's full name.
 */
package com.norbevia.cm.server;

import com.norbevia.cm.indications.CMIndications;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CMBreadcrumbs
{
    /**
     * A concurrent map, so add, remove and dump can overlap across threads; it rejects null keys
     * and null values.
     */
    private Map<Class<?>, Object> breadcrumbMap = new ConcurrentHashMap<Class<?>, Object>();

    public void add(Class<?> key, Object value)
    {
        breadcrumbMap.put(key, value);
    }

    public void remove(Class<?> key)
    {
        breadcrumbMap.remove(key);
    }

    public void dump(Throwable ex)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<parameters>");
        sb.append("<item name=" + "\"Message\"" + ">" + ex.getLocalizedMessage()
                  + "</item>");
        for (Iterator<Map.Entry<Class<?>, Object>> it = breadcrumbMap.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry<Class<?>, Object> entry = it.next();

            String name = entry.getKey().getName();
            Object value = entry.getValue();
            sb.append("<item breadcrumb=" + "\"" + name + "\">"
                      + value.toString() + "</item>");
        }
        sb.append("</parameters>");
        CMIndications.logData(sb.toString());
    }
}
