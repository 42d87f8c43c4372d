/*
 * Builds a twelve-key numeric keypad from the numtable layout and reports each key press to one
 * listener as an int. init inflates the layout into this TableLayout, looks up the twelve key
 * images and registers this object as both click and touch listener on each. onTouch swaps a key's
 * image to its pressed drawable on finger down and back on finger up; onClick maps the key's id to
 * a code and passes it to OnInputListener.OnInput. The receiver is whatever setOnInputListener
 * last stored.
 */
package com.belberex.hp.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;

import com.belberex.hp.R;

/**
 * 数字键盘
 * 
 */
public class DigitInputTable extends TableLayout implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Kept from the constructor for inflating the layout in init.
	 */
	private Context context = null;

	/** 十二个按钮 */
	private ImageView table_0;
	private ImageView table_1;
	private ImageView table_2;
	private ImageView table_3;
	private ImageView table_4;
	private ImageView table_5;
	private ImageView table_6;
	private ImageView table_7;
	private ImageView table_8;
	private ImageView table_9;
	private ImageView table_ok;
	private ImageView table_x;

	/**
	 * Receives every key code; while null, presses still change images but nothing is reported.
	 */
	private OnInputListener onInputListener = null;

	/**
	 * 构造
	 * 
	 * @param context
	 */
	public DigitInputTable(Context context) {
		super(context);
		this.context = context;
		init();
	}

	/**
	 * Used when the keypad is declared in XML; attrs go only to TableLayout and do not change the
	 * keys.
	 */
	public DigitInputTable(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	/**
	 * 初始化
	 */
	private void init() {
		LayoutInflater mInflater = LayoutInflater.from(context);
		// Inflating with this as root attaches the keys as children so the lookups below find
		// them; the layout must contain all twelve ids, or the listener calls below throw
		// NullPointerException.
		mInflater.inflate(R.layout.numtable, this);

		table_0 = (ImageView) findViewById(R.id.table_0);
		table_1 = (ImageView) findViewById(R.id.table_1);
		table_2 = (ImageView) findViewById(R.id.table_2);
		table_3 = (ImageView) findViewById(R.id.table_3);
		table_4 = (ImageView) findViewById(R.id.table_4);
		table_5 = (ImageView) findViewById(R.id.table_5);
		table_6 = (ImageView) findViewById(R.id.table_6);
		table_7 = (ImageView) findViewById(R.id.table_7);
		table_8 = (ImageView) findViewById(R.id.table_8);
		table_9 = (ImageView) findViewById(R.id.table_9);
		table_x = (ImageView) findViewById(R.id.table_backspace);
		table_ok = (ImageView) findViewById(R.id.table_ok);

		// One listener serves all keys; onClick tells them apart by view id.
		table_0.setOnClickListener(this);
		table_1.setOnClickListener(this);
		table_2.setOnClickListener(this);
		table_3.setOnClickListener(this);
		table_4.setOnClickListener(this);
		table_5.setOnClickListener(this);
		table_6.setOnClickListener(this);
		table_7.setOnClickListener(this);
		table_8.setOnClickListener(this);
		table_9.setOnClickListener(this);
		table_x.setOnClickListener(this);
		table_ok.setOnClickListener(this);

		// Touch handling only swaps images; because onTouch returns false, the click still arrives
		// afterwards.
		table_0.setOnTouchListener(this);
		table_1.setOnTouchListener(this);
		table_2.setOnTouchListener(this);
		table_3.setOnTouchListener(this);
		table_4.setOnTouchListener(this);
		table_5.setOnTouchListener(this);
		table_6.setOnTouchListener(this);
		table_7.setOnTouchListener(this);
		table_8.setOnTouchListener(this);
		table_9.setOnTouchListener(this);
		table_x.setOnTouchListener(this);
		table_ok.setOnTouchListener(this);
	}

	@Override
	public void onClick(View v) {
		// Codes sent: 0 to 9 for digits, -1 for backspace, 10 for OK. An id matching no case keeps
		// the initial -1 and so reaches the listener as backspace.
		int input = -1;
		switch (v.getId()) {
		case R.id.table_0:
			input = 0;
			break;
		case R.id.table_1:
			input = 1;
			break;
		case R.id.table_2:
			input = 2;
			break;
		case R.id.table_3:
			input = 3;
			break;
		case R.id.table_4:
			input = 4;
			break;
		case R.id.table_5:
			input = 5;
			break;
		case R.id.table_6:
			input = 6;
			break;
		case R.id.table_7:
			input = 7;
			break;
		case R.id.table_8:
			input = 8;
			break;
		case R.id.table_9:
			input = 9;
			break;
		case R.id.table_backspace:
			input = -1;
			break;
		case R.id.table_ok:
			input = 10;
			break;
		default:
			break;
		}
		// A click with no listener set is dropped.
		if (onInputListener != null) {
			onInputListener.OnInput(input);
		}
	}

	/**
	 * Each call replaces the previous listener; passing null stops reporting.
	 */
	public void setOnInputListener(OnInputListener onInputListener) {
		this.onInputListener = onInputListener;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// getAction is compared unmasked, so only single-pointer DOWN and UP match; other actions
		// such as ACTION_MOVE or ACTION_CANCEL leave the image as it is.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			switch (v.getId()) {
			case R.id.table_0:
				// Each key is updated through its own field with the drawable named table_pressed_
				// plus the key's name.
				table_0.setImageDrawable(getResources().getDrawable(R.drawable.table_pressed_0));
				break;
			case R.id.table_1:
				table_1.setImageDrawable(getResources().getDrawable(R.drawable.table_pressed_1));
				break;
			case R.id.table_2:
				table_2.setImageDrawable(getResources().getDrawable(R.drawable.table_pressed_2));
				break;
			case R.id.table_3:
				table_3.setImageDrawable(getResources().getDrawable(R.drawable.table_pressed_3));
				break;
			case R.id.table_4:
				table_4.setImageDrawable(getResources().getDrawable(R.drawable.table_pressed_4));
				break;
			case R.id.table_5:
				table_5.setImageDrawable(getResources().getDrawable(R.drawable.table_pressed_5));
				break;
			case R.id.table_6:
				table_6.setImageDrawable(getResources().getDrawable(R.drawable.table_pressed_6));
				break;
			case R.id.table_7:
				table_7.setImageDrawable(getResources().getDrawable(R.drawable.table_pressed_7));
				break;
			case R.id.table_8:
				table_8.setImageDrawable(getResources().getDrawable(R.drawable.table_pressed_8));
				break;
			case R.id.table_9:
				table_9.setImageDrawable(getResources().getDrawable(R.drawable.table_pressed_9));
				break;
			case R.id.table_backspace:
				table_x.setImageDrawable(getResources().getDrawable(R.drawable.table_pressed_backspace));
				break;
			case R.id.table_ok:
				table_ok.setImageDrawable(getResources().getDrawable(R.drawable.table_pressed_ok));
				break;

			default:
				break;
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			switch (v.getId()) {
			case R.id.table_0:
				// Finger up restores the normal drawable, so the key looks released again.
				table_0.setImageDrawable(getResources().getDrawable(R.drawable.table_0));
				break;
			case R.id.table_1:
				table_1.setImageDrawable(getResources().getDrawable(R.drawable.table_1));
				break;
			case R.id.table_2:
				table_2.setImageDrawable(getResources().getDrawable(R.drawable.table_2));
				break;
			case R.id.table_3:
				table_3.setImageDrawable(getResources().getDrawable(R.drawable.table_3));
				break;
			case R.id.table_4:
				table_4.setImageDrawable(getResources().getDrawable(R.drawable.table_4));
				break;
			case R.id.table_5:
				table_5.setImageDrawable(getResources().getDrawable(R.drawable.table_5));
				break;
			case R.id.table_6:
				table_6.setImageDrawable(getResources().getDrawable(R.drawable.table_6));
				break;
			case R.id.table_7:
				table_7.setImageDrawable(getResources().getDrawable(R.drawable.table_7));
				break;
			case R.id.table_8:
				table_8.setImageDrawable(getResources().getDrawable(R.drawable.table_8));
				break;
			case R.id.table_9:
				table_9.setImageDrawable(getResources().getDrawable(R.drawable.table_9));
				break;
			case R.id.table_backspace:
				table_x.setImageDrawable(getResources().getDrawable(R.drawable.table_backspace));
				break;
			case R.id.table_ok:
				table_ok.setImageDrawable(getResources().getDrawable(R.drawable.table_ok));
				break;

			default:
				break;
			}
		}
		// Returning false leaves the event unconsumed, so the ImageView's own touch handling still
		// runs and turns the tap into the onClick call above.
		return false;
	}

	/**
	 * 输入监听
	 * 
	 */
	public interface OnInputListener {
		/**
		 * 输入事件
		 * 
		 * @param input
		 *            输入值
		 */
		void OnInput(int input);
	}

}
