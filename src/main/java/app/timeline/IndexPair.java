/*
 * Start and end indexes, both -1 until assigned.
 */
package app.timeline;

public class IndexPair {
    public int start = -1;
    public int end = -1;
}
