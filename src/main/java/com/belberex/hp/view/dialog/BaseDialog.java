/*
 * A base dialog that uses the MyDialog style and does not close when touched outside. It builds
 * three click listeners for subclasses to attach to their buttons. Each listener reads a callback
 * interface stored in the clicked view's tag, calls it, and then dismisses the dialog when
 * clickWithDismiss is true. The two select listeners also pass a value from the public callBack
 * field and skip the tag callback while that field is null. A back press cancels the dialog and
 * then notifies the optional cancel listener.
 */
package com.belberex.hp.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belberex.hp.R;

public class BaseDialog extends Dialog {
	protected OnDialogClickListener mListener;
	/**
	 * Shared by all three listeners; set it to false to keep the dialog open after a button click.
	 */
	public boolean clickWithDismiss = true;
	protected LayoutInflater inflater;
	protected Context context;
	protected TextView titleView;
	/**
	 * Null until a caller assigns it; while it is null the select listeners skip the tag callback
	 * and only dismiss.
	 */
	public SelectCallBack callBack;
	protected OnSelectDialogClickListener mSelectListener;
	protected OnSelectPetDialogClickListener mSelectPetListener;
	public boolean clickBtn;
	protected OnDialogCancleListener onDialogCancleListener;

	public static interface OnSelectTypeDialogClickListener {
		public void onClick(Dialog dialog, View v, int type);
	}
	
	public static interface OnSelectPetTypeDialogClickListener {
		public void onClick(Dialog dialog, View v, String type);
	}

	public static interface OnDialogButtonClickListener {
		public void onClick(Dialog dialog, View confirm);
	}

	public static interface OnDialogCancleListener {
		public void onDialogCancle();
	}

	public BaseDialog(Context context) {
		super(context, R.style.MyDialog);
		this.setCanceledOnTouchOutside(false);
		this.context = context;
		inflater = LayoutInflater.from(context);
		// Each listener receives this dialog, which its callback is given and which it dismisses.
		mListener = new OnDialogClickListener(this);
		mSelectListener = new OnSelectDialogClickListener(this);
		mSelectPetListener = new OnSelectPetDialogClickListener(this);
	}


	@Override
	 public void onBackPressed(){
		// Dialog.onBackPressed cancels the dialog only when it is cancelable; the listener below
		// is called either way.
		super.onBackPressed();  
		if (onDialogCancleListener != null) {
			onDialogCancleListener.onDialogCancle();	
		}
	 }
	
	public void setOnCancleListener(OnDialogCancleListener onDialogCancleListener) {
		this.onDialogCancleListener = onDialogCancleListener;
	}
	public class OnSelectDialogClickListener implements View.OnClickListener{
		
		private Dialog dialog;
		
		public OnSelectDialogClickListener(Dialog dialog) {
			super();
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			// The tag must be an OnSelectTypeDialogClickListener or the cast throws. The callback
			// receives callBack.resultCode, which is 0 unless set.
			if(null!=v.getTag()&&callBack!=null){
				OnSelectTypeDialogClickListener odbcl = (OnSelectTypeDialogClickListener) v.getTag();
				odbcl.onClick(dialog, v, callBack.resultCode);
			}
			if (clickWithDismiss) {
				dialog.dismiss(); 
			}
		}
		
	}
	

	public class OnSelectPetDialogClickListener implements View.OnClickListener{
		
		private Dialog dialog;
		
		public OnSelectPetDialogClickListener(Dialog dialog) {
			super();
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			// Same flow as the type listener, except that the tag must be an
			// OnSelectPetTypeDialogClickListener, which receives callBack.resultInfo.
			if(null!=v.getTag()&&callBack!=null){
				OnSelectPetTypeDialogClickListener odbcl = (OnSelectPetTypeDialogClickListener) v.getTag();
				odbcl.onClick(dialog, v, callBack.resultInfo);
			}
			if (clickWithDismiss) {
				dialog.dismiss(); 
			}
		}
		
	}

	private class OnDialogClickListener implements View.OnClickListener {

		private Dialog dialog;

		public OnDialogClickListener(Dialog dialog) {
			super();
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			// With no tag, for example a button set up with a null callback, the click only
			// dismisses the dialog.
			if (null != v.getTag()) {
				OnDialogButtonClickListener odbcl = (OnDialogButtonClickListener) v
						.getTag();
				odbcl.onClick(dialog, v);
			}
			if (clickWithDismiss) {
				dialog.dismiss(); 
			}

		}

	}
	/**
	 * An inner class, so it needs an enclosing dialog to create; it carries the values the select
	 * listeners pass on.
	 */
	public class SelectCallBack {
		public int resultCode = 0;
		public String resultInfo = "";
	}

}
