/*
 * Stand-in for the maker's tenancy information of a signed-in identity. The project uses it only
 * as a return type, so it has no members.
 */
package com.ibm.cognos.camaaa.internal.auth.soap;

public class TenancyInfo
{
}
