/*
 * A TextView that turns anti-aliasing on and fake bold off for its paint, and trims its margins by
 * font metrics whenever margin layout params are set. The trim takes away the empty space the font
 * leaves above and below the glyphs, so the text sits nearer to the views beside it.
 */
package com.belberex.hp.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

public class O2obTextView extends TextView {
    public O2obTextView(Context context) {
        super(context);
        init();
    }
    
    public O2obTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public O2obTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init(){
        getPaint().setAntiAlias(true);  
        getPaint().setFakeBoldText(false); 
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    @Override
    public void setIncludeFontPadding(boolean includepad) {
        super.setIncludeFontPadding(includepad);
    }
    
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        if(params instanceof ViewGroup.MarginLayoutParams){
            Paint.FontMetrics metrics = getPaint().getFontMetrics();
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)params;
            // The params object is changed in place, so passing the same instance again trims it
            // again; a descent of 5.3 rounds to 5 and a bottom margin of 12 becomes 7.
            marginParams.bottomMargin -= Math.round(metrics.descent);
            // Ascent minus top is the gap above the ascent line; with ascent -20 and top -24 the
            // top margin shrinks by 4.
            marginParams.topMargin -= Math.round(metrics.ascent - metrics.top);
        }

        super.setLayoutParams(params);
    }
}
