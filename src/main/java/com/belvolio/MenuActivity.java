package com.belvolio;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/** The tabs: transfer (0) and wallet (1). Opens on the tab that "currentTab" names. */
public class MenuActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("transfer").setIndicator(getString(R.string.tab_transfer))
				.setContent(new Intent(this, TransferActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("wallet").setIndicator(getString(R.string.tab_wallet))
				.setContent(new Intent(this, WalletActivity.class)));
		tabHost.setCurrentTab(getIntent().getIntExtra("currentTab", 0));

		// after a transfer the wallet reloads its history, so that the transfer shows
		if (getIntent().getBooleanExtra("transferSuccess", false)) {
			((WalletActivity) getLocalActivityManager().getActivity("wallet")).json();
		}
	}
}
