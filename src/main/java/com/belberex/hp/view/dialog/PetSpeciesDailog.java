/*
 * Shows a dialog that lists breed names for one pet species, read from a string array and sorted
 * by the first letter of each name's spelling, with a letter side bar for jumping through the list
 * and single-choice selection. The constructor inflates the layout and calls initView, which
 * builds the sorted list and its adapter. The chained button and message setters then fill in the
 * footer, and showDialog styles, shows and sizes the window. Tapping a row records the chosen name
 * in callBack.resultInfo.
 */
package com.belberex.hp.view.dialog;

import android.app.Activity;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belberex.hp.R;
import com.belberex.hp.view.sortlistview.CharacterParser;
import com.belberex.hp.view.sortlistview.PinyinComparator;
import com.belberex.hp.view.sortlistview.SideBar;
import com.belberex.hp.view.sortlistview.SortAdapter;
import com.belberex.hp.view.sortlistview.SortModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 宠物种类选择对话框
 * 
 */

public class PetSpeciesDailog extends BaseDialog {
	/**
	 * Kept as an Activity rather than a plain context, because showDialog needs its window manager
	 * and initView reads its resources.
	 */
	private Activity mContext;
	private ListView sortListView;
	private SideBar sideBar;
	private TextView dialog;
	private SortAdapter adapter;
	private Button confirm, cancle;
	private TextView dialog_message;
	
	private CharacterParser characterParser;
	/**
	 * Sorted in place before the adapter is built, so a clicked list position is also the index of
	 * that entry here.
	 */
	private List<SortModel> SourceDateList;
	private PinyinComparator pinyinComparator;

	/**
	 * 宠物种类索引 0:狗狗 1:猫
	 */
	private int petSpecies;
	private LayoutInflater inflater;

	private View view;

	public PetSpeciesDailog(Activity context,int petSpecies) {
		super(context);
		mContext = context;
		this.petSpecies = petSpecies;
		// Each dialog gets its own SelectCallBack, which the row click handler fills in.
		callBack = new SelectCallBack();
		// The field has no initializer, so it is still null at this point and the inflater is
		// always taken from the given activity.
		if (inflater == null) {
			inflater = LayoutInflater.from(context);
		}
		// Inflated with no parent and then installed as the content view, which must happen before
		// initView so its findViewById calls can find the list, side bar and overlay.
		view = inflater.inflate(R.layout.layout_happypet_dialog, null);
		setContentView(view);
		initView();
	}

	public void initView(){
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		// The side bar shows the currently touched letter in this overlay text view.
		sideBar.setTextView(dialog);
		
		//设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			// Runs only on touch, by which time initView has assigned adapter and sortListView
			// further down.
			@Override
			public void onTouchingLetterChanged(String s) {
				//该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				// A letter with no entries gives -1 and is ignored, so the list stays where it is.
				if(position != -1){
					sortListView.setSelection(position);
				}
				
			}
		});
		sortListView = (ListView)findViewById(R.id.country_lvcountry);
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// Toggles the tapped row, then clears every other row, so at most one entry is
				// checked; for example, tapping an already checked row unchecks it and leaves none
				// checked.
				if (SourceDateList.get(position).getCheckState() == true) {
					SourceDateList.get(position).setCheckState(false);
				} else {
					SourceDateList.get(position).setCheckState(true);
				}
				for (int i = 0; i < SourceDateList.size(); i++) {
					if (position != i) {
						SourceDateList.get(i).setCheckState(false);
					}
				}
				adapter.notifyDataSetChanged();
				// The name is stored whether the tap checked or unchecked the row, so after an
				// uncheck resultInfo still holds that name.
				callBack.resultInfo = SourceDateList.get(position).getName();
			}
		});
		
		// Species 0 and any value other than 1 use the dog array; only 1 selects the cat array.
		int id_array = R.array.dog;
		switch (petSpecies) {
		case 0:
			id_array = R.array.dog;
			break;
		case 1:
			id_array = R.array.cat;
			break;
		default:
			break;
		}
		
		SourceDateList = filledData(mContext.getResources().getStringArray(id_array));
		// 根据a-z进行排序源数据
		Collections.sort(SourceDateList, pinyinComparator);
		adapter = new SortAdapter(mContext, SourceDateList);
		sortListView.setAdapter(adapter);
	}
	
	
	/**
	 * This pair routes clicks to mSelectPetListener and the OnDialogButtonClickListener pair
	 * routes them to mListener; in both, the listener is kept on the button's tag and the hidden
	 * button is made visible.
	 */
	public PetSpeciesDailog setPositiveButton(String title, OnSelectPetTypeDialogClickListener listener) {
		confirm = (Button) view.findViewById(R.id.confirm);
		confirm.setText(title);
		confirm.setTag(listener);
		confirm.setVisibility(View.VISIBLE);
		confirm.setOnClickListener(mSelectPetListener);
		return this;
	}
	
	public PetSpeciesDailog setNegativeButton(String title, OnSelectPetTypeDialogClickListener listener) {
		cancle = (Button) view.findViewById(R.id.cancle);
		cancle.setText(title);
		cancle.setTag(listener);
		cancle.setVisibility(View.VISIBLE);
		cancle.setOnClickListener(mSelectPetListener);
		return this;
	}
	
	public PetSpeciesDailog setPositiveButton(String title, OnDialogButtonClickListener listener) {
		confirm = (Button) view.findViewById(R.id.confirm);
		confirm.setText(title);
		confirm.setTag(listener);
		confirm.setVisibility(View.VISIBLE);
		confirm.setOnClickListener(mListener);
		return this;
	}
	
	public PetSpeciesDailog setNegativeButton(String title, OnDialogButtonClickListener listener) {
		cancle = (Button) view.findViewById(R.id.cancle);
		cancle.setText(title);
		cancle.setTag(listener);
		cancle.setVisibility(View.VISIBLE);
		cancle.setOnClickListener(mListener);
		return this;
	}
	
	/**
	 * Resolves the string resource through the base class's context field and delegates to the
	 * String overload; only OnDialogButtonClickListener has a resource-id form.
	 */
	public PetSpeciesDailog setPositiveButton(int textId, OnDialogButtonClickListener listener) {
		String title = context.getResources().getString(textId);
		setPositiveButton(title, listener);
		return this;
	}
	
	public PetSpeciesDailog setNegativeButton(int textId, OnDialogButtonClickListener listener) {
		String title = context.getResources().getString(textId);
		setNegativeButton(title, listener);
		return this;
	}
	
	/**
	 * Looks the message view up again on each call and returns this so calls can be chained.
	 */
	public PetSpeciesDailog setMessage(String msg) {
		dialog_message = (TextView) view.findViewById(R.id.dialog_message);
		dialog_message.setText(msg);
		return this;
	}
	
	
	/**
	 * 为ListView填充数据
	 * 
	 * @param date
	 * @return
	 */
	private List<SortModel> filledData(String[] date) {
		List<SortModel> mSortList = new ArrayList<SortModel>();

		for (int i = 0; i < date.length; i++) {
			SortModel sortModel = new SortModel();
			sortModel.setName(date[i]);
			// 汉字转换成拼音
			String pinyin = characterParser.getSelling(date[i]);
			// Only the first character of the spelling is kept, upper-cased; a spelling starting
			// with 'h' gives "H", while one starting with a digit or symbol fails the [A-Z] test
			// below and is filed under "#".
			String sortString = pinyin.substring(0, 1).toUpperCase();

			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				sortModel.setSortLetters(sortString.toUpperCase());
			} else {
				sortModel.setSortLetters("#");
			}

			mSortList.add(sortModel);
		}
		return mSortList;

	}
	
	/**
	 * 立即显示
	 */
	public void showDialog() {
		// Animation, background and gravity are set before show(); the size is set afterwards on
		// the shown window.
		windowDeploy();
		show();
		WindowManager wm = mContext.getWindowManager();
		Display d = wm.getDefaultDisplay(); 
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		// Integer arithmetic on the default display's pixel size: a 1080 x 1920 display gives an
		// 864 x 1536 dialog.
		lp.width = d.getWidth() * 4 / 5;
		lp.height = d.getHeight() * 4 / 5;
		this.getWindow().setAttributes(lp);

	}
	
	/**
	 * 设置窗口显示
	 */
	public void windowDeploy() {
		// Applies the dialog animation style, a transparent window background so only the layout's
		// own drawing shows, full opacity and centered gravity.
		Window window = getWindow();
		window.setWindowAnimations(R.style.dialogWindowAnim);
		window.setBackgroundDrawableResource(R.color.transparent);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.alpha = 1.0f;
		wl.gravity = Gravity.CENTER;
		window.setAttributes(wl);
	}


}
