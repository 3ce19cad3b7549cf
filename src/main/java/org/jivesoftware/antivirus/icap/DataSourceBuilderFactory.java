/*
 * Chooses which DataSourceBuilder implementation IcapBody uses to store bodies read from the
 * server. The choice comes from a system property read once when the class is initialized, with
 * "tmpfile" as the default and "byte" as the other registered key. Any failure to create the
 * chosen builder falls back to the in-memory one.
 */
package org.jivesoftware.antivirus.icap;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory that returns DataSourceBuilder instances
 */
public class DataSourceBuilderFactory
{

    /**
     * Declared before the static block because static initializers run in textual order; declared
     * after it, the puts would hit a null map.
     */
    private static Map builderTypes = new HashMap();

    private static String type;

    static
    {
        builderTypes.put("byte", ByteArrayDataSourceBuilder.class);
        builderTypes.put("tmpfile", TmpFileDataSourceBuilder.class);
        // Read only once, so changing the property after the class is initialized has no effect on
        // later builders.
        type = System.getProperty("jive.icap.datasource.type", "tmpfile");
    }

    /**
     * Creates and returns a DataSourceBuilder
     *
     * @return An DataSourceBuilder
     */
    public static DataSourceBuilder createBuilder()
    {
        try
        {
            // An unregistered type gives a null class, and the NullPointerException it causes is
            // caught below, so "foo" behaves like "byte".
            Class klazz = (Class) builderTypes.get(type);
            return (DataSourceBuilder) klazz.newInstance();
        }
        catch (Exception e)
        {
            // A fresh builder on every call, because each builder holds the output of one body.
            return new ByteArrayDataSourceBuilder();
        }
    }
}
