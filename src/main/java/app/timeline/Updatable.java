/*
 * A single callback for objects that can be told to refresh.
 */
package app.timeline;

public interface Updatable {
    void refresh();
}
