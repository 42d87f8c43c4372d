/*
 * Inflates the main_sliding_menu layout as this fragment's view and keeps it in a field, with no
 * listeners or data added.
 */
package com.belberex.hp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belberex.hp.R;

public class MenuLeftFragment extends Fragment {

    private View view;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.main_sliding_menu, container, false);
        return view;
    }
}
