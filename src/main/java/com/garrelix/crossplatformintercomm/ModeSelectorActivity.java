/*
 * Opens the parent, child or help screen from three image buttons, each starting its activity on
 * top of this one. Back is routed to LoadingActivity to close the app.
 */
package com.garrelix.crossplatformintercomm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

/**
 * Chooses what this phone is: the parent unit, the child unit, or the help pages.
 */
public class ModeSelectorActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mode_selector);
		SetButtonCallbacks();
	}

	private void SetButtonCallbacks() {
		OpenOnClick(R.id.ibParent, ParentActivity.class);
		OpenOnClick(R.id.ibChild, ChildActivity.class);
		OpenOnClick(R.id.ibHelp, HelpActivity.class);
	}

	/**
	 * The class is final so the anonymous listener can capture it, and each tap starts a new
	 * activity instance.
	 */
	private void OpenOnClick(int buttonId, final Class<?> activityClass) {
		ImageButton button = (ImageButton) findViewById(buttonId);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(ModeSelectorActivity.this, activityClass));
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back leaves the app: LoadingActivity comes back on top and finishes on the EXIT extra.
		Intent intent = new Intent(this, LoadingActivity.class);
		// CLEAR_TOP finishes every activity above the existing LoadingActivity, including this
		// one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("EXIT", true);
		startActivity(intent);
	}
}
