/*
 * Command-line entry point that only writes one fixed banner line to standard output.
 */
package net.za.pwnconsulting.dblayer;

// Prints the library version
public class DBLayerMain {
    public static void main(String[] args)
    {
        System.out.println("DBLayer v2.3.48. Copyright (c) 2003, 2008 Example Software.");
    }
}
