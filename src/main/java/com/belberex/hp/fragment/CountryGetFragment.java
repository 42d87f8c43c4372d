/*
 * Lets the user pick a country from a grouped list and hands the choice back to the calling
 * activity. onCreateView registers this fragment as the list's item listener. A click looks up the
 * country by group and item position; if one is found, its name and code go into an Intent, the
 * result is set with RESULT_CODE_FOR_GET_COUNTRY and the activity finishes.
 */
package com.belberex.hp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belberex.hp.R;
import com.belberex.hp.view.CountryListView;
import com.belberex.hp.view.GroupListView;

public class CountryGetFragment extends BaseFragment implements GroupListView.OnItemClickListener {
    /**
     * The caller gets this code (1001) in its activity result, not RESULT_OK.
     */
    public  static final int RESULT_CODE_FOR_GET_COUNTRY =1001;
    private View view ;

	private CountryListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_country_get,container, false);
		
		listView = (CountryListView) view.findViewById(R.id.clCountry);
		listView.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onItemClick(GroupListView listView, View groupItem,int groupPosition, int itemPosition) {
		String[] country = this.listView.getCountry(groupPosition, itemPosition);
		// When getCountry returns null, the click is ignored and the screen stays open.
		if (country != null) {
			Intent intent = new Intent();
			// Element 0 of the array is sent as the name and element 1 as the code.
			intent.putExtra("countryName", country[0]);
			intent.putExtra("countryCode", country[1]);
			getActivity().setResult(RESULT_CODE_FOR_GET_COUNTRY, intent);
			getActivity().finish();
		}
	}

	@Override
	public void initView() {
		
	}

	@Override
	public void bindEvent() {
		
	}

	@Override
	public void initData() {
		
	}
	
}
