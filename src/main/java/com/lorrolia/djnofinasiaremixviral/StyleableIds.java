package com.lorrolia.djnofinasiaremixviral;

/**
 * The app's declare-styleable arrays under the names the views use.
 */
final class StyleableIds {
    static final class Styleable {
        /** Attribute 0: the tint, a colour or a colour resource. */
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
