/*
 * A text item for one pairing step, with a left icon and text color that show whether the step is
 * waiting, in progress or done. The constructor reads icons, colors and icon size from styled
 * attributes, falling back to defaults, and initData loads the drawables and gives each the same
 * bounds. Each new item starts in the in-progress state, and pairingWaiting, pairingChecking and
 * pairingChecked switch between states.
 */
package com.belberex.hp.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.RotateDrawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.belberex.hp.R;

public class PairingCheckItem extends O2obTextView {

   private int mStartedIconID;
     
   private int mCompletedIconID;
     
   /**
    * The three color fields hold resolved color values that setTextColor takes directly.
    */
   private int mStoppedTextColor;
     
   private int mStartedTextColor;
     
   private int mCompletedTextColor;
     
   private int mIconWidth;
     
   private int mIconHeight;
     
   private Animation mAnimation;
     
   private RotateDrawable mStartedIcon;
     
   private Drawable mCompletedIcon;
     
   private Drawable mStoppedIcon;
     
   public PairingCheckItem(Context context) {
        // Both shorter constructors pass down to the three-argument one, so attribute reading and
        // setup happen in one place.
        this(context, null);
    }
     
   public PairingCheckItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
     
   public PairingCheckItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray ta = context.obtainStyledAttributes(attrs,  
                R.styleable.PairingCheckItem, defStyle, 0);
        mStartedIconID = ta.getResourceId(R.styleable.PairingCheckItem_startedIcon,  
                R.drawable.spinner_dark);
        mCompletedIconID = ta.getResourceId(R.styleable.PairingCheckItem_completedIcon,  
                R.drawable.pairing_step_complete);
        mStoppedTextColor = ta.getColor(R.styleable.PairingCheckItem_stoppedTextColor,  
                context.getResources().getColor(R.color.transparent_dark_grey));
        mStartedTextColor = ta.getColor(R.styleable.PairingCheckItem_startedTextColor,  
                context.getResources().getColor(R.color.transparent_dark_grey));
        mCompletedTextColor = ta.getColor(R.styleable.PairingCheckItem_completedTextColor,  
                context.getResources().getColor(R.color.dark_grey));
        mIconWidth = ta.getDimensionPixelSize(R.styleable.PairingCheckItem_iconWidth, 0);
        mIconHeight = ta.getDimensionPixelSize(R.styleable.PairingCheckItem_iconHeight, 0);
        // Recycling the TypedArray comes after every value has been read, because the array must
        // not be used once recycled.
        ta.recycle();
        
        initData();
        pairingChecking();
    }
     
   private void initData(){
        mAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.spanner);
        Resources res = getResources();
        // If either dimension is missing, both are replaced by a 20dp square; at density 3 that is
        // 60 by 60 pixels.
        if (mIconWidth == 0 || mIconHeight == 0){
            mIconWidth =  Math.round(20*res.getDisplayMetrics().density);
            mIconHeight = mIconWidth;
        }
        // The started-icon resource must inflate to a RotateDrawable, or this cast throws.
        mStartedIcon = (RotateDrawable)res.getDrawable(mStartedIconID);
        mCompletedIcon = res.getDrawable(mCompletedIconID);
        // A transparent drawable with the same bounds keeps the text in the same place in the
        // waiting state as in the others.
        mStoppedIcon = new PaintDrawable(Color.TRANSPARENT);
        mStartedIcon.setBounds(0, 0, mIconWidth, mIconHeight);
        mCompletedIcon.setBounds(0, 0, mIconWidth, mIconHeight);
        mStoppedIcon.setBounds(0, 0, mIconWidth, mIconHeight);
    }
     
   private void setIcon(Drawable icon){
        // setCompoundDrawables uses each drawable's current bounds, which is why initData sets
        // them.
        setCompoundDrawables(icon, null, null, null);
    }
     
   public void pairingChecked(){
        setIcon(mCompletedIcon);
        setTextColor(mCompletedTextColor);
    }
     
   public void pairingChecking(){
        setIcon(mStartedIcon);
        setTextColor(mStartedTextColor);
    }
     
   public void pairingWaiting(){
        setIcon(mStoppedIcon);
        setTextColor(mStoppedTextColor);
    }
     
}
