/*
 * Maps a counter's type to a serializer that is found by naming convention, created by reflection
 * and then cached. The static methods delegate to one shared instance. getSerializerForCounter
 * reads the counter's getType() and passes it to getSerializerForCounterType, which checks the
 * cache, falls back to findSerializer, and throws if nothing was found. findSerializer tries two
 * candidate class names, and instantiateSerializer loads each one and calls its public no-argument
 * constructor, turning any failure into null.
 */
package com.norbevia.cm.diagnostics.serialization;

import com.norbevia.cm.diagnostics.Counter;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CounterSerializerFactory
{    
    private static final String SERIALIZATION_PACKAGE = "serialization";
    private static final String SERIALIZER_SUFFIX = "Serializer";

    private static final CounterSerializerFactory INSTANCE = new CounterSerializerFactory();

    /** Returns a serializer for the given counter
     * 
     * @param counter
     */
    public static CounterSerializer getSerializerFor(Counter counter)
    {
        return INSTANCE.getSerializerForCounter( counter );
    }
    
    /** Returns a serializer for the given counter type
     * 
     * @param counterType
     */
    public static CounterSerializer getSerializerForType(Class<? extends Counter> counterType)
    {
        return INSTANCE.getSerializerForCounterType( counterType );
    }
    
    /**
     * Keyed by the type each counter reports, not by its runtime class. A ConcurrentHashMap lets
     * threads read without locking; two threads that miss at once may each build a serializer, and
     * the later put wins.
     */
    private Map<Class<? extends Counter>,CounterSerializer> serializerCache = new ConcurrentHashMap<Class<? extends Counter>, CounterSerializer>();
    
    public CounterSerializer getSerializerForCounter( Counter counter )
    {
        // getType() decides the lookup key, so a counter whose getType() returns another class is
        // served by that class's serializer.
        Class<? extends Counter> counterType = counter.getType();
        return getSerializerForCounterType( counterType );
    }

    public CounterSerializer getSerializerForCounterType( Class<? extends Counter> counterType )
    {
        CounterSerializer serializer = serializerCache.get( counterType );
        if ( serializer != null )
        {
            return serializer;
        }
        serializer = findSerializer( counterType );
        // Failed lookups are not cached, so every later request for the same type repeats the
        // reflective search before throwing again.
        if ( serializer == null )
        {
            throw new RuntimeException( "Unable to create serializer for counter: " + counterType.getName());
        }
        serializerCache.put(counterType, serializer);
        return serializer;        
    }

    /** Attempts to find a serializer in the SERIALIZATION_PACKAGE subpackage for the given
     * counter type, then next to the counter class itself.
     * 
     * @param counterType
     * 
     * @return the serializer, or null if none found
     */
    private CounterSerializer findSerializer(Class<? extends Counter> counterType)
    {
        // Example: for type a.b.MinMaxCounter the first candidate is
        // a.b.serialization.MinMaxCounterSerializer and the fallback is
        // a.b.MinMaxCounterSerializer; the simple name is used here, the full binary name in the
        // fallback.
        String counterName = counterType.getSimpleName();
        Package thePackage = counterType.getPackage();
        String packageName;
        // getPackage() can return null, in which case the first candidate is looked up as
        // serialization.<SimpleName>Serializer.
        if ( thePackage != null )
        {
            packageName = thePackage.getName() + ".";
        }
        else
        {
            packageName = "";
        }
        
        StringBuffer buffer = new StringBuffer();
        buffer.append( packageName ).append(SERIALIZATION_PACKAGE).append(".").append( counterName ).append( SERIALIZER_SUFFIX );
        CounterSerializer serializer = instantiateSerializer( buffer.toString() );
        if ( serializer == null )
        {
            // try to find the serializer in the counter package
            buffer.setLength(0);
            buffer.append( counterType.getName() ).append( SERIALIZER_SUFFIX );
            serializer = instantiateSerializer( buffer.toString() );
            
        }
        return serializer;
    }

    private CounterSerializer instantiateSerializer(   String serializerClassName )
    {
        CounterSerializer serializer = null;
        try
        {
            // The class must be loadable, must implement CounterSerializer (otherwise asSubclass
            // throws ClassCastException) and must have a public no-argument constructor; any
            // exception along the way leaves serializer null.
            Class<?> rawClass = Class.forName( serializerClassName );
            Class<? extends CounterSerializer> serizalizerClass =
                rawClass.asSubclass( CounterSerializer.class ); 
            Constructor<? extends CounterSerializer> constructor = serizalizerClass.getConstructor();
            serializer = constructor.newInstance();
        }
        catch (Exception ignore)
        {
            // ignore any exceptions, returning null if no valid serializer found
        } 
        return serializer;
    }
}
