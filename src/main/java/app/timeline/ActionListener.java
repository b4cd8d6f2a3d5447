/*
 * Listener type with one no-argument method, onCancelled, returning nothing.
 */
package app.timeline;

public interface ActionListener {
    void onCancelled();
}
