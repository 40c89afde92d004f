/*
 * Tints an ImageView's drawable with a colour filter taken from a ColorStateList. The list comes
 * from the custom tintColor attribute or from setTintList. When the list is stateful, the colour
 * for the current drawable state is applied again on every state change, so pressed or focused
 * looks update.
 */
package com.lorrolia.djnofinasiaremixviral;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's alpha and replaces its colours with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

	/**
	 * With a null context nothing is read. A NotFoundException leaves tintList null, so the view
	 * stays untinted.
	 */
	private void init(Context context, AttributeSet attrs, int defStyle) {
    	if (context != null) {
    		try {
    			TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
    			// The tint may be a colour resource, resolved through AppCompatResources, or an
    			// inline colour.
    			int resId = a.getResourceId(R.styleable.TintableImageView_tintColor, 0);
    			if (resId != 0) {
		    		tintList = AppCompatResources.getColorStateList(context, resId);
    			}
    			else {
    				tintList = a.getColorStateList(R.styleable.TintableImageView_tintColor);
    			}
				// Recycled before applyTint; the typed array must not be used after this.
				a.recycle();
	    		applyTint();
    		}
    		catch (Resources.NotFoundException e) {
    			return;
    		}
    	}
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A non-stateful list has one colour, which stays set, so only stateful lists need to be
        // applied again.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

    /**
     * A null tint clears the filter but still stores the mode, which is used once a non-null list
     * is applied later.
     */
    public final void setTintList(ColorStateList tint, PorterDuff.Mode mode) {
        tintList = tint;
        tintMode = mode;

        if (tint != null) {
        	// If no state in the list matches, the default 0 is transparent, and with SRC_IN that
        	// makes the drawable invisible.
        	super.setColorFilter(tint.getColorForState(getDrawableState(), 0), mode);
            invalidate(); // force a redraw
        }
        else {
        	super.clearColorFilter();
        }
    }

    private void applyTint() {
        if (tintList != null) {
        	setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }
}
