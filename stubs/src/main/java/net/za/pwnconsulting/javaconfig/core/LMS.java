// Stand-in for the maker's javaconfig library, which can't be had: only what DBLayer calls.
package net.za.pwnconsulting.javaconfig.core;

/**
 * The owners that log lines are tagged with.
 */
public interface LMS {
    String OWNER_DBLAYER    = "DBLAYER";
    String OWNER_DBLAYERSQL = "DBLAYERSQL";
}
