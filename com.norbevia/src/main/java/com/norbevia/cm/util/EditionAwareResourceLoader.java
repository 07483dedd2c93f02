package com.norbevia.cm.util;

import com.norbevia.cm.server.C8Edition;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.util.resource.CMResourceLoader;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

/**
 * This class allows edition-specific variants of resources to exist for a
 * single deployed CM war. Edition-specific resources are marked by adding the
 * code for the edition after a '@' character in the file name, before the
 * extension (unless there is no extension).
 */
public class EditionAwareResourceLoader implements CMResourceLoader
{
    private CMResourceLoader baseLoader;

    public EditionAwareResourceLoader(CMResourceLoader base)
    {
        baseLoader = base;
    }

    public InputStream getResourceInputStream(String resourcePath)
    {
        // Tries the edition-specific variant first and falls back to the plain name.
        InputStream is = baseLoader.getResourceInputStream(getEditionSpecificName(resourcePath));
        if (is == null)
        {
            is = baseLoader.getResourceInputStream(resourcePath);
        }
        return is;
    }

    public String[] listResourceNames(String resourcePath)
    {
        String[] array = baseLoader.listResourceNames(resourcePath);
        if (array == null)
            return null;
        HashSet<String> set = new HashSet<String>();
        for (String s : array)
        {
            set.add(getEditionNeutralName(s));
        }
        // Same size means no names collapsed, so the base order is kept. Otherwise the output is
        // sorted and duplicates are removed.
        if (set.size() == array.length)
            return array;
        array = new String[set.size()];
        Arrays.sort(set.toArray(array));
        return array;
    }

    // Get the edition-neutral form of a name
    //     Alfa.html ==> Alfa.html
    //     Alfa@Extended.html ==> Alfa.html
    //     Alfa@Extended.min.js ==> Alfa.min.js
    // This method will throw an exception if the file appears to have a suffix of the form "@edition"
    // but the part after the @ is not recognized as a valid edition.
    private static String getEditionNeutralName(String name)
    {
        int at = name.lastIndexOf('@');
        if (at == -1)
            return name;
        int dot = name.indexOf('.', at + 1);
        if (dot == -1)
            dot = name.length();
        String edition = name.substring(at + 1, dot);
        if (C8Edition.get(edition) == null)
            throw new IllegalStateException("Resource " + name + " has unrecognized edition marker");
        StringBuilder bld = new StringBuilder(name.length());
        return bld.append(name, 0, at).append(name, dot, name.length()).toString();
    }

    // Get the edition-specific form of a name
    private static String getEditionSpecificName(String name)
    {
        if (CMServlet.getEdition() == null)
            return name;
        String edition = CMServlet.getEdition().getName();
        int i = name.indexOf('.', name.lastIndexOf('/') + 1);
        if (i == -1)
            i = name.length();
        StringBuilder bld = new StringBuilder();
        return bld.append(name, 0, i).append('@').append(edition).append(name, i, name.length()).toString();
    }
}
