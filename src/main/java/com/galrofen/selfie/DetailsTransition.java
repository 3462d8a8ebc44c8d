/*
 * Groups bounds, view-transform and image-matrix transitions into one set that runs them all at
 * once for 300 ms, so an image view moves, resizes and rescales as one animation.
 */
package com.galrofen.selfie;

import android.annotation.TargetApi;
import android.transition.ChangeBounds;
import android.transition.ChangeImageTransform;
import android.transition.ChangeTransform;
import android.transition.TransitionSet;

@TargetApi(21)
public class DetailsTransition extends TransitionSet {

    public DetailsTransition() {
        setOrdering(ORDERING_TOGETHER);
        addTransition(new ChangeBounds()).
                addTransition(new ChangeTransform()).
                addTransition(new ChangeImageTransform()).
                setDuration(300);
    }
}
