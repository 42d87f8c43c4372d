/*
 * Shows a dialog for entering a 24-hour time in hhmm form, starting from the time passed to the
 * constructor. Keypad input from a DigitInputTable is written into a four-character buffer at a
 * moving cursor, and display() redraws the hour and minute views from that buffer after each key.
 * Confirming checks the shown values and dismisses the dialog. After dismissal, getTime() returns
 * the edited buffer if input was confirmed and the original string otherwise.
 */
package com.belberex.hp.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.belberex.hp.R;
import com.belberex.hp.view.DigitInputTable;

public class TimeInputDialog extends Dialog {
	//时间输入对话框
	private int hour1, hour2;
	private TextView hourView, minuteView;
	/**
	 * Buffer of the hhmm digits; cursor is the next index to fill (0 to 4), and hour1/hour2 keep
	 * the typed hour digits for the range checks.
	 */
	private char[] currTime = new char[4];
	private int cursor = 0;
	private Context context;
	private String former;
	private boolean isOk = false;
	
	public TimeInputDialog(Context context, String fomer, int theme) {
		//传入的时间格式为hhmm
		super(context, theme);
		this.context = context;
		this.former = fomer;
		
		// Only a four-character string is copied, so any other length leaves the buffer as zero
		// characters.
		if(fomer.length() != 4) {
			Log.e("mLog", "Time display error !");
		}else {
			for(int i=0; i<4; i++) {
				currTime[i] = fomer.charAt(i);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_timeinput);
		
        Window dialogWindow = getWindow();
        dialogWindow.setWindowAnimations(R.style.dialogWindowAnim);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);//使dialog居中
        lp.alpha = 0.9f;
        // 将属性设置给窗体
        dialogWindow.setAttributes(lp);
		
        hourView = (TextView) findViewById(R.id.hourinput);
        hourView.setText(currTime[0] + "" + currTime[1]);
        minuteView = (TextView) findViewById(R.id.minuteinput);
        minuteView.setText(currTime[2] + "" + currTime[3]);
        
        DigitInputTable inputTable = (DigitInputTable)findViewById(R.id.numinputtable_time);
        inputTable.setOnInputListener(new DigitInputTable.OnInputListener() {
			@Override
			public void OnInput(int num) {
				// A first digit above 2 becomes a padded hour, so typing 7 stores "07" and moves
				// the cursor to 2.
				if (num>=0 && num<=9) {
					//数字键：依次填入hhmm，首位超出范围时自动补0
					if(cursor > 3) {
						return;
					}else if(cursor == 0 && num <= 2) { 
						hour1 = num;
					}else if(cursor == 0 && num > 2) {
						hour1 = 0;
						hour2 = num;
						currTime[cursor++] = '0';
					}else if(cursor == 1 && hour1 == 2 && num > 4) {
						Toast.makeText(context, "输入的时间不符合要求！", Toast.LENGTH_SHORT).show();
						return;
					}else if(cursor == 1) {
						hour2 = num;
					}else if(cursor == 2 && hour1 == 2 && hour2 == 4) {
						Toast.makeText(context, "输入的时间不符合要求！", Toast.LENGTH_SHORT).show();
						return;
					}else if(cursor == 2 && num > 5) {
						currTime[cursor++] = '0';
					}
					currTime[cursor++] = (char)(num+48);					
				} else if (num == -1) {
					//退格
					if(cursor == 0) {
						if(minuteView.getText() != null) {
							display();
						}
						return;
					}
					cursor--;
				} else if (num == 10) {
					//确定
					if(cursor<4 && !(cursor==0 && minuteView.getText().toString().length()!=0)) {
						Toast.makeText(context, "时间输入不完整！", Toast.LENGTH_SHORT).show();
						return;
					}
					int h=Integer.parseInt(hourView.getText().toString());
					int m=Integer.parseInt(minuteView.getText().toString());
					// Parses the text in the views, not the buffer, so an hour of 24 passes only
					// with minutes 00.
					if(h>24 || m>59 || (h==24 && m>0)) {
						Toast.makeText(context, "时间输入非法！", Toast.LENGTH_SHORT).show();
					}else {
						isOk = true;
						TimeInputDialog.this.dismiss();
					}
				}
				display();
			}
		});
	}
	
	public void display() {
		// Redraws from the cursor; a single typed digit is followed by a space.
		if(cursor == 0) {
			hourView.setText("");
			minuteView.setText("");
		}else if(cursor == 1) {
			hourView.setText(currTime[0] + " ");
			minuteView.setText("");
		}else if(cursor == 2) {
			hourView.setText(currTime[0] + "" + currTime[1]);
			minuteView.setText("");
		}else if(cursor == 3) {
			minuteView.setText(currTime[2] + " ");
		}else {
			minuteView.setText(currTime[2] + "" + currTime[3]);
		}
	}
	
	public String getTime() {
		// Returns the buffer only after a confirmed, valid entry; cancelling gives back the
		// constructor's string.
		return isOk?(String.valueOf(currTime)):former;
	}
}
