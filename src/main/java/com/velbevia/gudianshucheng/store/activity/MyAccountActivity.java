/*
 * Hosts the account screen in one container. Guests see a login fragment; once Global has a user
 * id, a downloaded-books list is shown, and a bought-books list can be pushed on the back stack.
 * currentTag names the fragment in the container, and isCustomer records whether the screen was
 * built for a signed-in user. onStart compares isCustomer with Global to swap fragments after a
 * login or logout made elsewhere. A receiver registered between onStart and onStop refreshes the
 * shown list when a download-success broadcast arrives.
 */
package com.velbevia.gudianshucheng.store.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velbevia.gudianshucheng.store.R;
import com.velbevia.gudianshucheng.store.engine.Global;
import com.velbevia.gudianshucheng.store.fragment.BoughtBooksFragment;
import com.velbevia.gudianshucheng.store.fragment.EverDownloadBooksFragment;
import com.velbevia.gudianshucheng.store.fragment.LoginFragment;
import com.velbevia.gudianshucheng.store.fragment.PageFragment;
import com.velbevia.gudianshucheng.store.listener.OnLoginSuccessListener;

import org.geometerplus.android.util.Constant;

public class MyAccountActivity extends FragmentActivity implements OnLoginSuccessListener {
	private static final String TAG = MyAccountActivity.class.getSimpleName();
	/**
	 * True when the current fragment was chosen for a signed-in user; compared with Global's user
	 * id in onStart.
	 */
	private boolean isCustomer = false;
	private View tv_get_bought;
	private TextView tv_title;
	private static final String tagLogin = "login";
	private static final String tagEverDownloadBooks = "everDownloadBooks";
	private static final String tagBoughtBooks = "boughtBooks";
	/**
	 * Tag of the fragment now in the container. The receiver uses it to find the list to refresh,
	 * and tagLogin means there is no list.
	 */
	private String currentTag;
	private DownloadInfoReceiver receiver;
	private IntentFilter filter = new IntentFilter(Constant.ACTION_DOWNLOAD_SUCCESS);
	/**
	 * Transaction built in onNewIntent and committed later in onResumeFragments; null when nothing
	 * is waiting.
	 */
	private FragmentTransaction transaction;
	private TextView tv_username;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_account);
		tv_username = (TextView) findViewById(R.id.gdsc_tv_login_username);
		tv_title = (TextView) findViewById(R.id.gdsc_tv_title_my_account);
		tv_get_bought = findViewById(R.id.gdsc_tv_get_bought);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment fragment;
		String userId = Global.getUserId();
		// An empty user id means a guest.
		if (TextUtils.isEmpty(userId)) {
			fragment = new LoginFragment();
			currentTag = tagLogin;
		} else {
			String userName = Global.getUserName();
			if (!TextUtils.isEmpty(userName)) {
				tv_username.setText(userName);
			}
			fragment = new EverDownloadBooksFragment();
			currentTag = tagEverDownloadBooks;
			isCustomer = true;
		}

		// The tag stored here is what findFragmentByTag looks up when a download broadcast
		// arrives.
		transaction.add(R.id.gdsc_fl_my_account, fragment, currentTag);
		transaction.commit();
	}

	@Override
	protected void onStart() {
		super.onStart();
		receiver = new DownloadInfoReceiver();
		// Registered here and removed in onStop, so download broadcasts refresh the list only
		// while the activity is visible.
		this.registerReceiver(receiver, filter);

		boolean current = false;
		String userId = Global.getUserId();
		if (!TextUtils.isEmpty(userId)) {
			current = true;
		}
		// Example: a guest logs in from another screen. isCustomer is false and current is true,
		// so the downloaded-books list replaces the login fragment and isCustomer becomes true.
		if (isCustomer != current) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			Fragment fragment;
			if (current) {
				String userName = Global.getUserName();
				if (!TextUtils.isEmpty(userName)) {
					tv_username.setText(userName);
				}
				fragment = new EverDownloadBooksFragment();
				currentTag = tagEverDownloadBooks;
			} else {
				fragment = new LoginFragment();
				currentTag = tagLogin;
				tv_username.setText(this.getResources().getString(R.string.gdsc_guest));
			}
			transaction.replace(R.id.gdsc_fl_my_account, fragment, currentTag);
			transaction.commit();
			isCustomer = current;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The null check avoids unregistering twice, which would throw IllegalArgumentException.
		if (receiver != null) {
			this.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

		// A registerSuccess extra of true means a new account is now signed in. Any other new
		// intent returns the screen to the login fragment, unless that fragment is already
		// showing.
		boolean registerSuccess = intent.getBooleanExtra("registerSuccess", false);
		if (registerSuccess) {
			String userName = Global.getUserName();
			if (!TextUtils.isEmpty(userName)) {
				tv_username.setText(userName);
			}
			isCustomer = true;
			// If the bought-books list was open, the title and the get-bought entry are restored
			// before that list is replaced.
			if (tagBoughtBooks.equals(currentTag)) {
				setPersonalCenterText();
			}
			// Only built here, so the commit happens once fragments are resumed rather than while
			// the activity may still be paused.
			transaction = getSupportFragmentManager().beginTransaction();
			EverDownloadBooksFragment fragment = new EverDownloadBooksFragment();
			currentTag = tagEverDownloadBooks;
			transaction.replace(R.id.gdsc_fl_my_account, fragment, currentTag);
		} else {
			if (!tagLogin.equals(currentTag)) {
				setPersonalCenterText();
				transaction = getSupportFragmentManager().beginTransaction();
				Fragment fragment = new LoginFragment();
				currentTag = tagLogin;
				transaction.replace(R.id.gdsc_fl_my_account, fragment, currentTag);
			}
		}
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		// Commit the transaction prepared in onNewIntent
		if (transaction != null) {
			transaction.commit();
			transaction = null;
		}
	}

	public void back(View view) {
		// The title text shows which view is open. The bought-books title means that fragment is
		// on the back stack, so back pops it; any other title closes the activity.
		String title = tv_title.getText().toString();
		if (this.getResources().getString(R.string.gdsc_bought_books).equals(title)) {
			setPersonalCenterText();
			super.onBackPressed();
			// Set after the pop to the fragment that was below the bought list, chosen from
			// isCustomer.
			currentTag = isCustomer ? tagEverDownloadBooks : tagLogin;
		} else {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Goes through back so the hardware key and the on-screen button share one pop-or-finish
		// path; back never reads its view argument, so null is fine.
		back(null);
	}

	private void setPersonalCenterText() {
		tv_title.setText(this.getResources().getString(R.string.gdsc_personal_center));
		tv_get_bought.setVisibility(View.VISIBLE);
	}

	public void gotoPreferences(View view) {
		Intent intent = new Intent(this, PreferencesActivity.class);
		startActivity(intent);
	}

	public void getBought(View view) {
		// Hides the clicked entry so the bought list cannot be pushed twice; setPersonalCenterText
		// shows it again.
		view.setVisibility(View.GONE);
		tv_title.setText(this.getResources().getString(R.string.gdsc_bought_books));
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment fragment = new BoughtBooksFragment();
		currentTag = tagBoughtBooks;
		transaction.replace(R.id.gdsc_fl_my_account, fragment, currentTag);
		// On the back stack so back can pop it and bring back the previous fragment.
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public void onLoginSuccess() {
		String userName = Global.getUserName();
		if (!TextUtils.isEmpty(userName)) {
			tv_username.setText(userName);
		}
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment fragment = new EverDownloadBooksFragment();
		currentTag = tagEverDownloadBooks;
		transaction.replace(R.id.gdsc_fl_my_account, fragment, currentTag);
		transaction.commit();
		isCustomer = true;
	}

	class DownloadInfoReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The login fragment has no list to refresh. Otherwise, the fragment found by
			// currentTag must be a PageFragment whose list adapter is a BaseAdapter.
			if (!currentTag.equals(tagLogin)) {
				FragmentManager fm = getSupportFragmentManager();
				PageFragment fragment = (PageFragment) fm.findFragmentByTag(currentTag);
				BaseAdapter adapter = (BaseAdapter) fragment.getListAdapter();
				adapter.notifyDataSetChanged();
			}
		}
	}

}
