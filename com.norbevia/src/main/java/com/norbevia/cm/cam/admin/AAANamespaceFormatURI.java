package com.norbevia.cm.cam.admin;

/**
 * Class responsible for handling the namespace format URIs found within the
 * parameter XML. The formats are versioned with numbers 1, 2, 3 etc., so a
 * valid version id is greater than 0.
 */
public class AAANamespaceFormatURI
{

    /*===================================================
    ==                  Creation
    ===================================================*/

    /**
     * Create version of this with this id. An id of 0 or less gives a null URI.
     * 
     * @param id
     *            The version to create
     */
    public AAANamespaceFormatURI(int id)
    {
        // Only positive ids build a URI, e.g. 2 gives the prefix followed by "2/".
        if (id > 0)
        {
            uri_ = uriPrefix_ + id + "/";
            id_ = id;
        }
        else
            id = 0;
    }

    /**
     * Create this format internally from the passed in external uri form
     * 
     * @param uri
     *            This is the full namespace format uri
     */
    public AAANamespaceFormatURI(String uri)
    {
        uri_ = uri;
        // Any other URI, including null, becomes the invalid form with null URI and id 0.
        if (uri_ != null && uri_.startsWith(uriPrefix_))
        {

            // find out the version from the suffix
            String suffix = uri_.substring(uriPrefix_.length());

            // remove the last stroke if any
            if (suffix.endsWith("/"))
                suffix = suffix.substring(0, suffix.length() - 1);

            // Throws NumberFormatException if the suffix is not an integer, e.g. prefix + "abc/".
            id_ = Integer.parseInt(suffix);
        }
        else
        {
            uri_ = null;
            id_ = 0;
        }
    }

    /*===================================================
    ==                   API
    ===================================================*/

    /**
     * If the internal uri contains a valid id then this will return true.
     */
    public boolean isValid()
    {
        return id_ > 0;
    }

    /**
     * Get the full namespace format URI
     */
    public String getURI()
    {
        return uri_;
    }

    /**
     * Get the current version id of the namespace format.
     */
    public int getVerionId()
    {
        return id_;
    }

    /**
     * Overriden to ensure the format is output as the full uri.
     */
    @Override
    public String toString()
    {
        // May return null for an invalid format.
        return uri_;
    }

    /**
     * Determine if the incoming values represent the same id. Ultimately this is
     * the same as saying
     * 
     * <pre>
     * rhs.getVerionId() == this.getVerionId()
     * </pre>
     */
    public boolean equals(AAANamespaceFormatURI rhs)
    {
        // Compares only ids, so two invalid formats are equal; rhs must be non-null. This
        // overloads rather than overrides Object.equals, so collections do not use it.
        return id_ == rhs.id_;
    }

    /*===================================================
    ==                  Statics
    ===================================================*/

    // Prefix of all versions of namespace format URIs.
    private static final String uriPrefix_ = "http://developer.norbevia.com/schemas/CAM/AAANamespaceFormat/";

    /*===================================================
    ==                  Constants instances for uses by other objects
    ===================================================*/

    /**
     * Use when you want the uri to be null, saying 'I am not valid'
     */
    public static final AAANamespaceFormatURI NULL = new AAANamespaceFormatURI(0);
    /**
     * Created after uriPrefix_ is initialised, since static fields initialise in textual order.
     */
    public static final AAANamespaceFormatURI VERSION1 = new AAANamespaceFormatURI(1);

    /*===================================================
    ==                  Members
    ===================================================*/

    private String uri_ = null;
    private int id_ = 0;

}
