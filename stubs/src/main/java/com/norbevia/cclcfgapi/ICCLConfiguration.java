/*
 * Stand-in for the maker's configuration API (com.norbevia.cclcfgapi), which is not to be had:
 * the configuration the server, the plug-ins and the configuration tool read.
 */
package com.norbevia.cclcfgapi;

public interface ICCLConfiguration {
}
