// Stand-in for the maker's javaconfig library, which can't be had: only what DBLayer calls.
package net.za.pwnconsulting.javaconfig.utils.encryption;

/**
 * The type of the optional encryption bean of the dblayer document.
 */
public interface Encryption {
}
