/*
 * Offers the two transfer directions as a menu. One button opens the screen that shows this
 * device's transfer code, and the other opens the screen where a code is entered. Both buttons get
 * the design colours, and the Info tab is highlighted.
 */
package com.ralvotro.cozycozy.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvotro.cozycozy.MainActivity;
import com.ralvotro.cozycozy.R;
import com.ralvotro.cozycozy.common.Screen;
import com.ralvotro.cozycozy.fragments.common.BaseFragment;
import com.ralvotro.cozycozy.view.common.MMButton;

public class TransferCodeView extends BaseFragment {
	private static final String TAG = TransferCodeView.class.getSimpleName();
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.setTitle(6, "", "戻る");
		View view = inflater.inflate(R.layout.transfercode, container, false);

		MMButton getBtn = (MMButton) view.findViewById(R.id.transferCodeGetBtn);
		getBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Get button leads to the code display screen and the Input button to the code
				// entry screen.
				changeScreen(Screen.InfoTransferGet);
			}
		});
		MMButton inputBtn = (MMButton) view.findViewById(R.id.transferCodeInputBtn);
		inputBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeScreen(Screen.InfoTransferInput);
			}
		});
        customizeViewColor(view, new int[]{
                R.id.transferCodeGetBtn,
                R.id.transferCodeInputBtn,
        });
        MainActivity activity = (MainActivity) getActivity();
		activity.selectBottomTab(R.id.buttonInfo);
		return view;
	}

	/**
	 * Returning true keeps this menu on the back stack, so Back from either transfer screen
	 * returns here.
	 */
	@Override
	public boolean isPushBackStack() {
		return true;
	}
}
