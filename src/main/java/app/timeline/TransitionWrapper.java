/*
 * Adapts the platform Transition class to the app's SceneTransition type, which carries captured
 * values in ValueHolder objects instead of TransitionValues. Calls made on this wrapper copy a
 * ValueHolder into a fresh TransitionValues, forward to the held transition and copy the results
 * back; when the held transition is a WrappedTransition, the platform's callbacks go the other
 * way, into the TransitionHandler. addListenerFor sets the held transition, so it must run before
 * any other instance method.
 */
package app.timeline;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.annotation.TargetApi;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.view.ViewGroup;

@TargetApi(19)
class TransitionWrapper extends SceneTransition {
    Transition transition;
    TransitionHandler wrapper;

    static ValueHolder wrapValues(TransitionValues values) {
        ValueHolder v = null;
        if (values != null) {
            v = new ValueHolder();
            fillWrapper(values, v);
        }

        return v;
    }

    /**
     * Copies the view and merges all entries; entries already in the target are kept unless
     * overwritten, and a null source leaves the target untouched.
     */
    static void fillWrapper(TransitionValues values, ValueHolder wrapper) {
        if (values != null) {
            wrapper.view = values.view;
            if (values.values.size() > 0) {
                wrapper.values.putAll(values.values);
            }
        }
    }

    /**
     * The handler fills a copy, and restoreValues writes its view and entries back into the
     * platform object so the platform sees what was captured.
     */
    static void captureStart(TransitionHandler wrapper, TransitionValues values) {
        ValueHolder v = new ValueHolder();
        fillWrapper(values, v);
        wrapper.captureStartValues(v);
        restoreValues(v, values);
    }

    /**
     * Mirror of fillWrapper; a null holder leaves the platform values unchanged.
     */
    static void restoreValues(ValueHolder v, TransitionValues values) {
        if (v != null) {
            values.view = v.view;
            if (v.values.size() > 0) {
                values.values.putAll(v.values);
            }
        }
    }

    static void captureEnd(TransitionHandler wrapper, TransitionValues values) {
        ValueHolder v = new ValueHolder();
        fillWrapper(values, v);
        wrapper.captureEndValues(v);
        restoreValues(v, values);
    }

    /**
     * Null in gives null out, matching wrapValues, so a missing start or end state passes through
     * createAnimator as null.
     */
    static TransitionValues unwrapValues(ValueHolder wrapper) {
        TransitionValues v = null;
        if (wrapper != null) {
            v = new TransitionValues();
            restoreValues(wrapper, v);
        }

        return v;
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, ValueHolder startValues, ValueHolder endValues) {
        return this.transition.createAnimator(sceneRoot, unwrapValues(startValues), unwrapValues(endValues));
    }

    @Override
    public SceneTransition setDuration(long duration) {
        this.transition.setDuration(duration);
        return this;
    }

    @Override
    public SceneTransition setInterpolator(TimeInterpolator interpolator) {
        this.transition.setInterpolator(interpolator);
        return this;
    }

    /**
     * A null value wraps the TransitionHandler so platform callbacks route back to it. Otherwise the
     * given object must be a Transition and is used directly.
     */
    @Override
    public void addListenerFor(TransitionHandler wrapper, Object value) {
        this.wrapper = wrapper;
        if (value == null) {
            this.transition = new WrappedTransition(wrapper);
        }  else {
            this.transition = (Transition)value;
        }
    }

    @Override
    public void captureEndValues(ValueHolder values) {
        // The round trip lets the platform transition capture into its own type, then copies its
        // entries back into the caller's holder.
        TransitionValues v = new TransitionValues();
        restoreValues(values, v);
        this.transition.captureEndValues(v);
        fillWrapper(v, values);
    }

    @Override
    public void captureStartValues(ValueHolder values) {
        TransitionValues v = new TransitionValues();
        restoreValues(values, v);
        this.transition.captureStartValues(v);
        fillWrapper(v, values);
    }

    @Override
    public String toString() {
        return this.transition.toString();
    }

    /**
     * Platform-facing subclass: the framework calls these overrides, which hand the values to the
     * TransitionHandler through the static converters above.
     */
    static class WrappedTransition extends Transition {
        private TransitionHandler wrapper;

        public WrappedTransition(TransitionHandler wrapper) {
            this.wrapper = wrapper;
        }

        @Override
        public void captureEndValues(TransitionValues transitionValues) {
            captureEnd(wrapper, transitionValues);
        }

        @Override
        public void captureStartValues(TransitionValues transitionValues) {
            captureStart(wrapper, transitionValues);
        }

        @Override
        public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
            return this.wrapper.createAnimator(sceneRoot, wrapValues(startValues), wrapValues(endValues));
        }
    }
}
