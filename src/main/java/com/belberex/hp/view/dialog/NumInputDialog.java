/*
 * A dialog that edits a small number using a DigitInputTable keypad. The keypad reports digits, -1
 * for delete and 10 for OK. The type string selects the rules. For "feedNum", a digit from 1 to 8
 * replaces the value and OK calls the OK listener. For any other type, up to two digits build the
 * value and OK refuses values above 10. getNum returns the edited value only if OK closed the
 * dialog; otherwise it returns the starting value.
 */
package com.belberex.hp.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.belberex.hp.R;
import com.belberex.hp.view.DigitInputTable;

public class NumInputDialog extends Dialog {
	private Context context;
	/**
	 * former keeps the starting value so that getNum can return it when the dialog closes without
	 * OK.
	 */
	private int num,former;
	private boolean isOk=false;
	/**
	 * Counts the digits typed so far, from 0 to 2; it decides whether a digit replaces or appends.
	 */
	private int cursor=0;
	private String type="";
	private OnOkButtonListener onOkButtonListener=null;

	public NumInputDialog(Context context,String type,String num,int theme) {
		super(context, theme);
		this.context=context;
		// The string must parse as an int, or Integer.parseInt throws during construction.
		this.num=Integer.parseInt(num);
		this.former=this.num;
		this.type=type;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_numinput);
		Window dialogWindow = this.getWindow();
		dialogWindow.setWindowAnimations(R.style.dialogWindowAnim);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		lp.alpha = 0.9f;
		dialogWindow.setAttributes(lp);
		final TextView numView = (TextView)this.findViewById(R.id.numinput);
		numView.setText(num+"");
		DigitInputTable inputTable=(DigitInputTable)this.findViewById(R.id.numinputtable_num);
		inputTable.setOnInputListener(new DigitInputTable.OnInputListener() {
			
			@Override
			public void OnInput(int value) {	
				// In this mode 0, 9 and -1 are ignored. The OK listener must be set before OK is
				// pressed here, because it is called without a null check.
				if("feedNum".equals(type)){
					if (value<=8&&value>=1) {
						num=value;
						numView.setText(num+"");
					}else if(value==10){//点击OK按纽
						isOk=true;
						onOkButtonListener.OnClick();
						NumInputDialog.this.dismiss();
					}
				
				}else if(value<=9&&value>=0){//输入数字
					if (cursor>1) {
						Toast.makeText(context, "最多输入两位数", Toast.LENGTH_SHORT).show();
					}else{
						// The first digit replaces the starting value. Trace: starting at 5,
						// pressing 1 gives 1 and pressing 2 gives 12 with cursor 2; a third digit
						// only shows the toast.
						if (cursor==0) {
							num=value;
							// A leading 0 is shown but the cursor does not advance, so the next
							// digit replaces it instead of appending.
							if(value==0){
								numView.setText(num+"");
								return;
							}
						}else{
							num = num*10+value;
						}
						numView.setText(num+"");
						cursor++;
					}
				}else if(value==-1){
					// With no digits typed, delete resets the value to 0. For example, a starting
					// value of 7 becomes 0.
					if (cursor==0) {
						num=0;
						numView.setText("0");
					}else{
						// Removes the last digit: 12 becomes 1 and the cursor drops to 1.
						num=num/10;
						numView.setText(num+"");
						cursor--;
					}
				}else if(value==10){
					if(numView.getText().toString().length() == 0)
					{
						num = 0;
					}else if(num > 10){
						Toast.makeText(context, "拍照次数上限为10次", Toast.LENGTH_SHORT).show();
						return;
					}
					//点击OK按纽
					isOk=true;
					NumInputDialog.this.dismiss();
				}
				
				
			}
		});

		
	}
	public void setOnOkButtonListener(OnOkButtonListener listener){
		this.onOkButtonListener=listener;
	}
	
	public interface OnOkButtonListener {
		public void OnClick();
	}

	public String getNum() {
		// isOk stays false if the dialog is closed another way, such as cancel, so the starting
		// value is returned.
		return isOk?num+"":former+"";
	}
	

}
