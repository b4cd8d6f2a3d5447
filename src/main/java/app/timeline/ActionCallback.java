/*
 * Callback type with one no-argument method, onCompleted, returning nothing.
 */
package app.timeline;

public interface ActionCallback {
    void onCompleted();
}
