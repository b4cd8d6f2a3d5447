package app.timeline;

/**
 * Implemented by screens that reload their content when refresh() is called.
 */
public abstract interface Updatable {
    public abstract void refresh();
}
