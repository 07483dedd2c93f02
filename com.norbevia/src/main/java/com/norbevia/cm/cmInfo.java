/*
 * Reports product, component, build and database-store version information, and prints all five
 * values when run as a program. Version data comes from a Version object looked up for this class.
 * The store version is read through a field accessor on CMDbStoreFactory's DB_VERSION field.
 * Static setters let callers replace the version source, field accessor and output stream. The
 * build version, product name and component name fall back to fixed defaults when the version
 * source supplies nothing.
 */
package com.norbevia.cm;

import com.norbevia.cm.dbstore.CMDbStoreFactory;
import com.norbevia.cm.util.version.Version;
import com.norbevia.cmutils.reflect.FieldAccessor;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class cmInfo {
    /**
     * The three statics are initialized in declaration order when the class loads, each from its
     * reset method.
     */
    private static Version version = resetVersionObject();
    private static FieldAccessor<String> dbStoreFieldAccessor = resetDbStoreFieldAccessor();
    private static PrintStream out = resetOutputStream();

    protected static Version resetVersionObject()
    {
        return Version.getVersion(cmInfo.class);
    }

    protected static FieldAccessor<String> resetDbStoreFieldAccessor()
    {
        // The field is named by a string, so renaming DB_VERSION in CMDbStoreFactory is not caught
        // by the compiler.
        return new FieldAccessor(CMDbStoreFactory.class, "DB_VERSION");
    }

    protected static PrintStream resetOutputStream() {
        return System.out;
    }

    protected static void setOutputStream(PrintStream stream) {
        out = stream;
    }

    protected static void setVersionObject(Version newVersion) {
        version = newVersion;
    }

    protected static void setDbStoreFieldAccessor(FieldAccessor<String> accessor) {
        dbStoreFieldAccessor = accessor;
    }
    
    public static String getVersion() {
        // Returned unchanged when the Version object reports a null version.
        String value = "@cm_build_version@";
        String s = version.getVersion();
        if (s != null) {
            value = s;
        }
        return value;
    }
    
    public static String getExtendedVersion() {
        return version.getExtendedVersion();
    }
    
    public static String getProductName() {
        String productName = "IBM Norbevia";
        String implementationTitle = version.getImplementationTitle();
        // The implementation title is split on commas: the first token, trimmed, is the product
        // and the second is the component. For example, "Suite X, Module Y" gives product "Suite
        // X" and component "Module Y". A title with no comma keeps the default component, and a
        // null title keeps both defaults.
        ArrayList<String> tokens = getTokens(implementationTitle, ",");
        if (tokens.size() > 0) {
            productName = tokens.get(0).trim();
        }
        return productName;
    }
    
    private static ArrayList<String> getTokens(String input, String delim) {
        ArrayList<String> tokens = new ArrayList<String>();
        if (input != null) {
            // StringTokenizer skips empty tokens, so "A,,B" yields ["A", "B"] and B becomes the
            // component.
            StringTokenizer toker = new StringTokenizer(input, delim); 
            while (toker.hasMoreTokens()) {
                tokens.add(toker.nextToken());
            }
        }
        return tokens;
    }
    
    public static String getComponentName() {
        String componentName = "Content Manager";
        String implementationTitle = version.getImplementationTitle();
        ArrayList<String> tokens = getTokens(implementationTitle, ",");
        if (tokens.size() > 1) {
            componentName = tokens.get(1).trim();
        }
        return componentName;
    }

    public static Object getStoreVersion() {
        // Returned as Object because the value comes untyped through the accessor, which
        // setDbStoreFieldAccessor can replace.
        return dbStoreFieldAccessor.get();
    }

    public static void main(String[] args) {
        // Writes to the replaceable stream, which is System.out unless setOutputStream has changed
        // it.
        out.println("productName: " + getProductName());
        out.println("componentName: " + getComponentName());
        out.println("version: " + getVersion());
        out.println("extendedVersion: " + getExtendedVersion());
        out.println("storeVersion: " + getStoreVersion());
    }
}
