/*
 * Converts one array entry to its stored form and back. A plain object reference is stored as its
 * object id (an Integer), while a security reference, given as a reference object or as
 * String/CMString path text, is stored as a two-element array of object id and security reference
 * text. Resolving ids and the reverse cache lookup are handed to the static entry helpers of
 * CMDbStoreResolvedBaseClassArraySingletonSerializer. On the way back, an Integer or a pair with a
 * null path gives a cache-resolved reference, and any other pair gives an unresolved security
 * reference built from the path.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.properties.CMString;
import com.norbevia.cm.server.CMException;

// Serializes a single entry of an array of resolvable object references:
// either an object id, or a pair of object id and security reference.
//

class CMDbStoreResolvableBaseClassArrayEntrySerializer implements CMDbStoreDataSerializer
{
    public final Object serialize(Object input) throws CMException {        

        if (input == null) return null;

        // The resolver fills this with the security reference it found; it stays empty when
        // resolution fails, and then the caller's own text is kept.
        StringBuffer normalizedNameBuf = null;
        Integer objectID = null;
        boolean isSecurityReference = false;

        //if its a single instance of objectreference - object id
        if ((input.getClass() == CMDbStoreObjectReference.class)) {

            CMDbStoreObjectReference ref = (CMDbStoreObjectReference)input;
                        
            if (ref.isSecurityReference()) {                            
                                
                isSecurityReference = true;
                
                // receives the normalized name of the security reference
                normalizedNameBuf = new StringBuffer();
                
                objectID = CMDbStoreResolvedBaseClassArraySingletonSerializer.
                    serializeEntry(ref, normalizedNameBuf);      
                    
                // The reference's stored security reference text is preferred over the reference
                // object as the fallback for the pair's second element.
                if (ref.getSecurityReference() != null) {
                    input = ref.getSecurityReference();
                }                                                               
            }
            else {      
                                                               
                objectID = CMDbStoreResolvedBaseClassArraySingletonSerializer.
                    serializeEntry(ref, null);            
            }                        
        }
        else if (input.getClass() == String.class || (input instanceof CMString)) {
         // - we have a singular reference to a security reference          

            isSecurityReference = true;
            
            normalizedNameBuf = new StringBuffer();            
            // A null id here means the path could not be resolved; the pair is still returned,
            // with a null id and the original text.
            objectID = CMDbStoreResolvedBaseClassArraySingletonSerializer.
                serializeSecurityEntry(input.toString(), normalizedNameBuf);
        }
        else {            
            throw new IllegalStateException("Argument has invalid type to " + 
                "CMDbStoreResolvedBaseClassArrayEntrySerializer.serialize: " + 
                input.getClass().getName());        
        }
         
        // Plain references store only the id, which is null when the reference's id is -1.
        if (!isSecurityReference) {            
            return objectID;
        }                   
      
            
        // only change name if it has been normalized
        if (normalizedNameBuf.length() > 0) {
            // The normalized name replaces the input only if the resolver appended one, for
            // example the first query row's security reference. Otherwise the original text, or
            // the reference's own security reference, is kept.
            input = normalizedNameBuf;
        }
        
        //return a pair - object id and security reference                     
        return new Object[] {objectID, input.toString()};
    }    

    public Object deserialize(Object input) {
          
        if( input == null ) return null;
        
        // An Integer is a plain stored reference and is resolved through the cache; it comes back
        // null for deleted objects or ids the lookup fails on.
        if (input instanceof Integer) {            
            int objectID = ((Integer)input).intValue();
            return CMDbStoreResolvedBaseClassArraySingletonSerializer.deserializeEntry(objectID);
        }
        else if (input instanceof Object[] && ((Object[])input).length == 2) {
        
            // either security reference pair or regular object + path
            Object objID = ((Object[])input)[0];
            Object path = ((Object[])input)[1];
            
            //if path has no security reference, just deserialize the object
            if (path == null && objID != null && objID instanceof Integer) {                
                // A pair whose path is null holds only a plain id, so it is resolved the same way
                // as a bare Integer.
                int objectID = ((Integer)objID).intValue();
                return CMDbStoreResolvedBaseClassArraySingletonSerializer.deserializeEntry(objectID);             
            }
            else if (objID == null || objID.getClass() == Integer.class || path.getClass() == String.class) {
                     
                int objectID;                        
                // A null id becomes -1, giving an unresolved security reference that carries only
                // the path text; for example, {null, path} yields id -1 with that path.
                if (objID == null) objectID = -1;
                else objectID = ((Integer)objID).intValue();                
                  return new CMDbStoreObjectReference(objectID, null, null, path.toString());                            
            }           
        }
        
        // Reached for any other input type and for arrays whose length is not 2.
        throw new IllegalStateException("Argument has invalid type to " + 
            "CMDbStoreResolvedBaseClassArrayEntrySerializer.deserialize:" + 
            input.getClass().getName());
        
      
    }

    public boolean lobIsNull(Object input)
    {
        // Null, and any value whose string form is empty, count as no value.
        return (input == null || input.toString().length() == 0) ? true : false;
    }
}
