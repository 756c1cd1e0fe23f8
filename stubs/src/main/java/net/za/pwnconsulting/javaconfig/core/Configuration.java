// Stand-in for the maker's javaconfig library, which can't be had: only what DBLayer calls.
package net.za.pwnconsulting.javaconfig.core;

/**
 * A configuration that the beans it creates are handed.
 */
public interface Configuration {
}
