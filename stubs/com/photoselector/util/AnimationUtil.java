// Stand-in for the photoselector album library (not served by any registry): plays a view animation resource.
package com.photoselector.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

public class AnimationUtil {

    private final Animation animation;

    public AnimationUtil(Context context, int animRes) {
        animation = AnimationUtils.loadAnimation(context, animRes);
    }

    public AnimationUtil setLinearInterpolator() {
        animation.setInterpolator(new LinearInterpolator());
        return this;
    }

    public void startAnimation(View view) {
        view.startAnimation(animation);
    }
}
