/*
 * Holds a namespace's id, name, active flag and OpenID flag. The OpenID flag is either passed in
 * directly or derived by scanning a capability list for one fixed capability string.
 */
package com.norbevia.cm.accman;

import com.norbevia.cm.properties.CMStringArray;

public class CMCAMNamespace {
    /**
     * The exact, case-sensitive capability value whose presence makes isOpenId true.
     */
    private static final String OIDC_CAPABILITY = "notBrowsable";
    /** The built-in ":" namespace, set when CMCAMNamespaces registers it. */
    public static CMCAMNamespace NORBEVIA;
    private final String id;
    private final String name;
    private final boolean isActive;
    private final boolean isOpenId;

    public CMCAMNamespace(String id, String name, boolean isActive, CMStringArray capabilities) {
        this.id = id;
        this.name = name;
        this.isActive = isActive;
        // Derived rather than stored: a null capability list gives false.
        this.isOpenId = isOpenId(capabilities);
    }

    public CMCAMNamespace(String id, String name, boolean isActive, boolean isOpenId) {
        this.id = id;
        this.name = name;
        this.isActive = isActive;
        this.isOpenId = isOpenId;
    }

    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isOpenID() {
        return isOpenId;
    }

    public boolean isActive() {
        return isActive;
    }

    /**
     * Checks entries in index order and stops at the first match. A null list, an empty list or a
     * list without the exact string gives false. Null entries never match, because equals is
     * called on the constant.
     */
    private boolean isOpenId(CMStringArray capabilities) {
        if (capabilities == null) {
            return false;
        }
        for (int i = 0; i < capabilities.getSize(); i++) {
            if (OIDC_CAPABILITY.equals(capabilities.getString(i))) {
                return true;
            }
        }
        return false;
    }

}
