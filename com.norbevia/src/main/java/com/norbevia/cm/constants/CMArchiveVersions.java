package com.norbevia.cm.constants;

/**
 * Class: CMArchiveVersions
 * Version numbers for the Norbevia archive version
 */

public interface CMArchiveVersions {

    /**
     * Numbers rise with each version, so range checks compare them as plain ints.
     */
    int IB47 = 2;
    int IB48 = 3;
    int IB49 = 4;
    int Bering1 = 5;
    int BlackSea = 6;
    int Endor = 7;

    /**
     * Current and Oldest bound the accepted archive range, here 4 to 7; a new version needs a
     * higher number and Current moved to it.
     */
    int Current = Endor;
    int Oldest = IB49;
}
