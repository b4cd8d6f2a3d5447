package app.timeline;

import android.animation.Animator;
import android.view.ViewGroup;

/**
 * Both capture methods fill a ValueHolder. createAnimator then receives those holders as its start
 * and end values.
 */
interface TransitionHandler
{
    /**
     * Captures the view information before the change takes place.
     */
    void captureStartValues(ValueHolder transitionValues);

    /**
     * Captures the view information after the change takes place.
     */
    void captureEndValues(ValueHolder transitionValues);

    /**
     * Creates the animator for the change between the captured start and end values.
     *
     * @param sceneRoot The root of the view hierarchy in which the change happens.
     * @param startValues The captured start values.
     * @param endValues The captured end values.
     */
    Animator createAnimator(ViewGroup sceneRoot, ValueHolder startValues, ValueHolder endValues);
}
