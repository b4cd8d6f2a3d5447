/*
 * Abstract transition contract: subclasses capture start and end values into ValueHolders, build
 * an Animator from them, and take fluent duration and interpolator settings.
 */
package app.timeline;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.view.ViewGroup;

abstract class SceneTransition {


    public abstract SceneTransition setDuration(long duration);

    public abstract SceneTransition setInterpolator(TimeInterpolator value);

    public void addListener(TransitionHandler listener) {
        // A plain listener is registered under a null key.
        addListenerFor(listener, /* key */ null);
    }

    public abstract void addListenerFor(TransitionHandler listener, Object key);


    public abstract Animator createAnimator(ViewGroup sceneRoot, ValueHolder startValues, ValueHolder endValues);

    public abstract void captureStartValues(ValueHolder values);

    public abstract void captureEndValues(ValueHolder values);

}
