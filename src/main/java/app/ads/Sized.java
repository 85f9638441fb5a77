/*
 * Read-only access to three int values: count, size and offset.
 */
package app.ads;

public interface Sized {
    int getCount ();
    int getSize ();
    int getOffset ();
}
