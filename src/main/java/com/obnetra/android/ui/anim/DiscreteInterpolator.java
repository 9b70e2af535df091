/*
 * Snaps animation progress down to twelfths, so motion advances in steps: 0.3 becomes
 * floor(3.6)/12 = 0.25.
 */
package com.obnetra.android.ui.anim;

import android.view.animation.Interpolator;

public class DiscreteInterpolator implements Interpolator {

    public DiscreteInterpolator() {
    }

    public float getInterpolation(float input) {
        return (float) Math.floor(input * 12f) / 12f;
    }
}
