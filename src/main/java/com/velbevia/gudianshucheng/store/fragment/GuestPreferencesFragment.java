/*
 * A fragment for a visitor who isn't logged in. It shows two rows, log-in and register, and both
 * use the fragment itself as their click listener. A tap starts either RegisterActivity or
 * MyAccountActivity, the screen where a user logs in.
 */
package com.velbevia.gudianshucheng.store.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevia.gudianshucheng.store.R;
import com.velbevia.gudianshucheng.store.activity.MyAccountActivity;
import com.velbevia.gudianshucheng.store.activity.RegisterActivity;

/**
 * The preferences pane of a guest: log in or register.
 */
public class GuestPreferencesFragment extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.guest_preferences, container, false);
		view.findViewById(R.id.gdsc_rl_log_in_account).setOnClickListener(this);
		view.findViewById(R.id.gdsc_rl_register_account).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// Any click other than the register row, in practice the log-in row, opens
		// MyAccountActivity.
		Class<?> target = v.getId() == R.id.gdsc_rl_register_account ? RegisterActivity.class : MyAccountActivity.class;
		startActivity(new Intent(getActivity(), target));
	}
}
