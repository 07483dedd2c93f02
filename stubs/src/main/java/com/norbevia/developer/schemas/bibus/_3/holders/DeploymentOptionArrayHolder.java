/*
 * Stand-in for the maker's JAX-RPC holder of a DeploymentOption array (bibus/3 object model).
 * The project uses it only as a parameter type, so it has no members.
 */
package com.norbevia.developer.schemas.bibus._3.holders;

public final class DeploymentOptionArrayHolder
{
}
