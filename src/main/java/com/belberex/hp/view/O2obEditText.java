/*
 * An editable text field that shows a clear icon on its right while it holds text, clears the text
 * when that icon is tapped, and can show an error message in a popup below the field. init picks
 * the clear icon and builds the popup once. onTextChanged keeps the icon in step with the text.
 * setErrorPopMessage then sizes the popup to the message with chooseSize and shows it, and
 * dismissPop hides it. The popup, its content view and the two child views inside it are shared
 * state used by all three.
 */
package com.belberex.hp.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belberex.hp.R;

public class O2obEditText extends EditText {
    private static final String TAG = "O2obEditText";
    private Drawable mEditCancel = null;
    private PopupWindow mErrorPopup;
    private CharSequence mErrorMessage;
    private TextView errorTextView;
    private SpannerImageView spannerImageView;
    private View popView;
    
    public O2obEditText(Context context) {
        super(context);
        init();
    }
    
    public O2obEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public O2obEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init() {
        // Index 2 of getCompoundDrawables is the right-hand drawable, so a right drawable set in
        // the layout takes the place of the default clear icon.
        mEditCancel = getCompoundDrawables()[2];
        if(mEditCancel == null){
            mEditCancel = getResources().getDrawable(R.drawable.edit_textbox_cancel);
        }
        // Bounds are set here because TextView.setError(CharSequence, Drawable) needs the icon's
        // bounds set already, and setError below passes this drawable.
        mEditCancel.setBounds(0, 0, mEditCancel.getIntrinsicWidth(), mEditCancel.getIntrinsicHeight());
        
        if(mErrorPopup == null){
            LayoutInflater inflater=LayoutInflater.from(getContext());
            popView = inflater.inflate(R.layout.input_error_textview_hint,null);
            errorTextView = (TextView)popView.findViewById(R.id.error_textview);
            spannerImageView = (SpannerImageView)popView.findViewById(R.id.check_on_going);
            errorTextView.setVisibility(View.VISIBLE);
            spannerImageView.setVisibility(View.GONE);
            
            // Dimensions in dp are turned into pixels and rounded by adding 0.5 before truncating;
            // at density 2 the first popup size is 400 by 100 pixels, and chooseSize later
            // replaces it.
            final float density = getResources().getDisplayMetrics().density;
            mErrorPopup = new PopupWindow(popView, (int)(200 * density + 0.5f), (int)(50 * density + 0.5f));
            // A non-focusable popup leaves input focus and the keyboard with the field, and the
            // background together with outside-touchable lets a touch outside the popup close it.
            mErrorPopup.setFocusable(false);
            mErrorPopup.setBackgroundDrawable(new BitmapDrawable());
            mErrorPopup.setOutsideTouchable(true);
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_UP){
            if(mEditCancel != null){
                // The right strip between the total right padding and the plain right padding is
                // where the right compound drawable lies; with width 400, padding 10 and total
                // right padding 50, a release at x 350 to 390 clears the text.
                if(event.getX() > getWidth() - getTotalPaddingRight() && 
                    event.getX() < getWidth() - getPaddingRight()){
                    setText("");
                }
            }
        }
        // The event is still passed on after clearing, so normal cursor and focus handling runs as
        // well.
        return super.onTouchEvent(event);
    }
    
    @Override
    protected void onTextChanged(CharSequence text, int start,
            int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateDeleteDrawable();
    }
    
    @Override
    public void setError(CharSequence error) {
        // The framework's error indicator uses the clear drawable as its icon, not a separate
        // error icon.
        super.setError(error, mEditCancel);   
    }
    
    /**
     * Setting all four slots replaces any left, top or bottom drawables with null as well, so only
     * the right slot survives.
     */
    public void updateDeleteDrawable(){
        if (length() > 0){
            setCompoundDrawablesWithIntrinsicBounds(null, null, mEditCancel, null);
        } else {
            setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }
    
    public void setErrorPopMessage(CharSequence error){
        Log.d(TAG, "setErrorPopMessage, error = " + error);
        // A null message returns at once and leaves any popup that is showing untouched.
        if (error == null) {
            return;
        }
        
        mErrorMessage = TextUtils.stringOrSpannedString(error);
        // Without a window token the view is not attached, so the message is stored but no popup
        // appears.
        if (getWindowToken() != null){
            // Dismissing first avoids calling showAsDropDown on a popup that is already showing.
            dismissPop();
            errorTextView.setVisibility(View.VISIBLE);
            spannerImageView.setVisibility(View.GONE);
            mErrorPopup.setOutsideTouchable(true);
            // Sizing runs before setText because it measures the message itself, not the text
            // view's current contents.
            chooseSize(mErrorPopup, mErrorMessage, errorTextView); 
            errorTextView.setText(mErrorMessage);
            Log.d(TAG, "setErrorPopMessage, getWidth:" + mErrorPopup.getWidth());
            Log.d(TAG, "setErrorPopMessage, getHeight:" + mErrorPopup.getHeight());
            // The x offset centers the popup under the field; a field 600 wide with a popup 540
            // wide gives an offset of 30.
            mErrorPopup.showAsDropDown(this, (getWidth() - mErrorPopup.getWidth()) / 2, 0);
        }
    }
    
    public void dismissPop(){
        if (mErrorPopup != null) {
            if (mErrorPopup.isShowing()) {
                // A spinner left visible is stopped before the popup closes.
                if(spannerImageView.getVisibility() == View.VISIBLE){
                    spannerImageView.spannerStoped();
                }
                mErrorPopup.dismiss();
            }
        }
    }
    
    /**
     * Width is the field's width less its horizontal padding and 10dp. Height is the popup
     * view's and the text view's vertical padding and margins plus the laid-out text height. For
     * example, width 600 with padding of 20 on each side at density 2 gives 540.
     */
    private void chooseSize(PopupWindow pop, CharSequence text, TextView tv) {
        // The text view's layout params must be MarginLayoutParams, or this cast throws.
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) tv.getLayoutParams();
        int wid = popView.getPaddingLeft() + popView.getPaddingRight() + margins.leftMargin + margins.rightMargin
                + tv.getPaddingLeft() + tv.getPaddingRight();
        int ht = popView.getPaddingTop() + popView.getPaddingBottom() + margins.topMargin + margins.bottomMargin
                + tv.getPaddingTop() + tv.getPaddingBottom();

        // Lay the text out at the width it gets in the popup: the popup's width less wid.
        int defaultWidth = getWidth() - getPaddingLeft() - getPaddingRight() - 
                (int)(10 * getResources().getDisplayMetrics().density + 0.5f) - wid;
        
        // Spacing multiplier 1 and extra 0 with font padding included measure the text as plainly
        // laid out, wrapped at defaultWidth.
        Layout l = new StaticLayout(text, tv.getPaint(), defaultWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
        float max = 0;
        for (int i = 0; i < l.getLineCount(); i ++) {
            max = Math.max(max, l.getLineWidth(i));
        }

        wid += (int)Math.ceil(max);
        int popWidth;
        if(wid < getWidth()){
            popWidth = getWidth() - getPaddingLeft() - getPaddingRight() - 
                (int)(10 * getResources().getDisplayMetrics().density + 0.5f);
        }else{
            popWidth = getWidth() - getPaddingLeft() - getPaddingRight() - 
              (int)(10 * getResources().getDisplayMetrics().density + 0.5f);
        }
        
        pop.setWidth(popWidth);
        // The height adds the wrapped text's full laid-out height to the vertical padding and
        // margins in ht.
        pop.setHeight(ht + l.getHeight());
    }
}
