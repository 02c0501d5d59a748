/*
 * Builds the rows of a list of saved accounts: each entry in items becomes a login button showing
 * its nickname plus a delete button, and one extra last row shows a more-options button with its
 * delete button hidden. Both buttons on every row report to the single click listener passed to
 * the constructor.
 */
package com.cyvanor.canasta.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.session.SavedAccount;
import com.cyvanor.canasta.common.ScreenManager;

import java.util.ArrayList;

public class AccountAdapter extends BaseAdapter {
	MainActivity activity;
	ArrayList<SavedAccount> items;
	View.OnClickListener listener;

	public AccountAdapter(MainActivity activity, ArrayList<SavedAccount> items, View.OnClickListener onClickListener) {
		this.activity = activity;
		this.items = items;
		this.listener = onClickListener;
	}

	@Override
	public int getCount() {
		// The extra one is the trailing more-options row, so an empty list still shows that single
		// row.
		return items.size() + 1;
	}

	@Override
	public Object getItem(int idx) {
		return null;
	}

	@Override
	public long getItemId(int idx) {
		return idx;
	}

	@Override
	public View getView(int idx, View row, ViewGroup parent) {
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.account, parent, false);
			((Button)row.findViewById(R.id.button_login_with_account)).setTypeface(activity.screenManager.typeface);
			ScreenManager.setViewBackground(row.findViewById(R.id.button_delete), activity.cardBitmapCache.makeRoundButton("key_back"));
		}
		// Listeners, text and visibility are reset on every call because a recycled row may have
		// been either an account row or the last row.
		row.findViewById(R.id.button_login_with_account).setOnClickListener(this.listener);
		row.findViewById(R.id.button_delete).setOnClickListener(this.listener);
		if (idx < items.size()) {
			((Button)row.findViewById(R.id.button_login_with_account)).setText(items.get(idx).nickname);
			row.findViewById(R.id.button_delete).setVisibility(View.VISIBLE);
		} else {
			((Button)row.findViewById(R.id.button_login_with_account)).setText(R.string.MoreOptions);
			row.findViewById(R.id.button_delete).setVisibility(View.GONE);
		}
		return row;
	}
}
