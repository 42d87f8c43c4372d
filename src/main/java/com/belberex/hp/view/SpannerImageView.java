/*
 * An ImageView that shows a spinning icon while a step runs and switches to a completion icon when
 * the step ends. The two icons come from the PairingCheckItem styleable attributes, with fixed
 * drawables as fallbacks. A single rotation animation is loaded at construction and shared by all
 * three state methods. Callers drive the view with spannerStarted, spannerCompleted and
 * spannerStoped; the last two clear that animation before changing the image.
 */
package com.belberex.hp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.belberex.hp.R;

public class SpannerImageView extends ImageView
{
    /**
     * Resource ids for the running and finished states, taken from layout attributes or from the
     * fallback drawables.
     */
    private int mStartedIconID;
    private int mCompletedIconID;
    private Animation anim;
    
    public SpannerImageView(Context context)
    {
        this(context, null);
    }
    
    public SpannerImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    public SpannerImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        TypedArray a =
            context.obtainStyledAttributes(attrs, R.styleable.PairingCheckItem, defStyle, 0);
        
        // getResourceId returns the given default when the attribute is absent; initData still
        // checks for a 0 id and applies the same fallbacks.
        mStartedIconID = a.getResourceId(R.styleable.PairingCheckItem_startedIcon,
            R.drawable.spinner_black_outer);
        mCompletedIconID = a.getResourceId(R.styleable.PairingCheckItem_completedIcon,
            R.drawable.pairing_step_complete);
        a.recycle();
        
        initData();
    }
    
    private void initData()
    {
        if (mStartedIconID == 0)
        {
            mStartedIconID = R.drawable.spinner_black_outer;
        }
        
        if (mCompletedIconID == 0)
        {
            mCompletedIconID = R.drawable.pairing_step_complete;
        }
        // Loaded once per view; every call to spannerStarted reuses this instance.
        anim = AnimationUtils.loadAnimation(getContext(), R.anim.spanner);
        LinearInterpolator lin = new LinearInterpolator();
        // A linear interpolator replaces any interpolator set in the animation resource, so the
        // icon turns at a constant rate.
        anim.setInterpolator(lin);
    }
    
    /**
     * The no-argument private helper passes the shared animation to
     * View.startAnimation(Animation).
     */
    private void startAnimation()
    {
        this.startAnimation(anim);
    }
    
    public void spannerStarted()
    {
        // The icon is set before the animation starts, so the running icon is the one that spins.
        this.setImageResource(mStartedIconID);
        startAnimation();
    }
    
    public void spannerCompleted()
    {
        // The animation is cleared first so the completion icon is shown still rather than
        // rotating.
        this.clearAnimation();
        this.setImageResource(mCompletedIconID);
    }
    
    public void spannerStoped()
    {
        this.clearAnimation();
        // Unlike spannerCompleted, this also removes the drawable, so the view shows nothing.
        this.setImageDrawable(null);
    }
}
