/*
 * Stand-in for the maker's SOAP bean ScheduleSynchronizationInput of the bibus/3 object model. The project uses it only as
 * a parameter or return type, so it has no members.
 */
package com.norbevia.developer.schemas.bibus._3;

public class ScheduleSynchronizationInput
{
}
