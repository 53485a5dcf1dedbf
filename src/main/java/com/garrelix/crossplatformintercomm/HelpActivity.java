/*
 * Shows a three-page help screen as a swipeable pager of image fragments. It also has previous and
 * next buttons, an exit button, and a contact button that opens a Gmail compose screen. init binds
 * the pager and the buttons, and SetButtonCallbacks then wires them, so init must run first. The
 * buttons, the back key and swipes all apply one visibility rule: the previous button is hidden on
 * the first page and the next button on the last. The ViewPager holds the current page, and
 * position only copies it after each step.
 */
package com.garrelix.crossplatformintercomm;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;

public class HelpActivity extends FragmentActivity {

	private ViewPager mPager;
	private MyAdapter mAdapter;
	/**
	 * Set by the adapter to the last position it built a fragment for; this can be a neighbour of
	 * the visible page, because the pager builds adjacent pages ahead of time.
	 */
	static int pageNum = 0;
	RelativeLayout HelpView;
	View.OnTouchListener gestureListener;
	/**
	 * Static, so all instances of this activity share these two buttons; each init call rebinds
	 * them to the latest layout.
	 */
	static ImageButton nextB, prevB;
	int position = 0;
	
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
	  super.onStop();
	  EasyTracker.getInstance(this).activityStop(this);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		init();
		
		SetButtonCallbacks();
			    
		
	 }
	
	public void init(){
		mAdapter = new MyAdapter(getSupportFragmentManager());
		mPager = (ViewPager)findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		nextB = (ImageButton) findViewById(R.id.ibNext);
		prevB = (ImageButton) findViewById(R.id.ibPrev);
		// Matches page 0, where the pager starts, so only forward navigation is offered.
		nextB.setVisibility(View.VISIBLE);
		prevB.setVisibility(View.INVISIBLE);
		HelpView = (RelativeLayout)findViewById(R.id.helpView);
	}
	

	private void SetButtonCallbacks() {
		ImageButton btnExit = (ImageButton) findViewById(R.id.ibBackButton);
		btnExit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();			
			}
		});
		
		ImageButton btnSendEmail = (ImageButton) findViewById(R.id.ibContactUs);
		btnSendEmail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendGmail(HelpActivity.this, "Hey \"My Baby Monitor\" team...", "\n\n Thanks.");
			}
		});
		
		
		nextB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The pager has pages 0 to 2. At index 2 the click leaves the page unchanged and
				// only refreshes the buttons.
				if(mPager.getCurrentItem() < 2)
					mPager.setCurrentItem(mPager.getCurrentItem()+1);
				position = mPager.getCurrentItem();
					
				// Page 0 hides previous, page 1 shows both, and page 2 hides next; for example,
				// moving from 1 to 2 leaves only the previous button visible.
				switch (position) {
					case 0:
						nextB.setVisibility(View.VISIBLE);
						prevB.setVisibility(View.INVISIBLE);
						break;
					
					case 1:
						nextB.setVisibility(View.VISIBLE);
						prevB.setVisibility(View.VISIBLE);
						break;
						
					case 2:
						nextB.setVisibility(View.INVISIBLE);
						prevB.setVisibility(View.VISIBLE);
						break;
						
					default:
						break;
				}	
				
			}
		});
		
		prevB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stops at index 0; from page 1 the pager moves to 0, and the switch below hides
				// the previous button.
				if(mPager.getCurrentItem() > 0)
					mPager.setCurrentItem(mPager.getCurrentItem()-1);
				position = mPager.getCurrentItem();
					
				switch (position) {
					case 0:
						nextB.setVisibility(View.VISIBLE);
						prevB.setVisibility(View.INVISIBLE);
						break;
					
					case 1:
						nextB.setVisibility(View.VISIBLE);
						prevB.setVisibility(View.VISIBLE);
						break;
						
					case 2:
						nextB.setVisibility(View.INVISIBLE);
						prevB.setVisibility(View.VISIBLE);
						break;
						
					default:
						break;
				}	
	
			}
		});
		
		// Swipes change the page without going through the button handlers, so the same visibility
		// rule is applied here too.
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
		

			@Override
			public void onPageSelected(int position) {
				switch (position) {
				case 0:
					nextB.setVisibility(View.VISIBLE);
					prevB.setVisibility(View.INVISIBLE);
					break;
				
				case 1:
					nextB.setVisibility(View.VISIBLE);
					prevB.setVisibility(View.VISIBLE);
					break;
					
				case 2:
					nextB.setVisibility(View.INVISIBLE);
					prevB.setVisibility(View.VISIBLE);
					break;
					
				default:
					break;
				}
			}
			});
		
	}
	
	
	static public class MyAdapter extends FragmentPagerAdapter{
		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Must agree with the bounds 0 and 2 used by the buttons and the switches.
			return 3;
		}

		@Override
		public Fragment getItem(int position) {
			pageNum = position;
			switch (position) {
				case 0:
					return new ImageFragment(R.drawable.help1);
					
				case 1:
					return new ImageFragment(R.drawable.help2);
					
				case 2:
					return new ImageFragment(R.drawable.help3);
					
				default:
					// Any out-of-range position falls back to the first help image rather than
					// returning null.
					return new ImageFragment(R.drawable.help1);
			}
		}
	}


	/**
	 * Opens the Gmail compose activity by explicit class name and fills in the recipient, subject
	 * and body. If that activity is not installed, the ActivityNotFoundException is caught and
	 * nothing happens.
	 */
	public void sendGmail(Activity activity, String Subject, String content) {
        Intent gmailIntent = new Intent();
        gmailIntent.setClassName("com.google.android.gm",
                "com.google.android.gm.ComposeActivityGmail");
        gmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {
                "contact@helpdesk.example" });
        gmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, Subject);
        gmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);

        try {
            activity.startActivity(gmailIntent);

        } catch (ActivityNotFoundException ex) {

        }
    }
	
	 @Override
	 public void onBackPressed() {
		// On the first page the back key closes the screen as usual. On later pages it steps back
		// one page instead; for example, from page 2 to page 1, where both buttons show.
		if(mPager.getCurrentItem() == 0)
			super.onBackPressed();
		else
		{
			mPager.setCurrentItem(mPager.getCurrentItem()-1);
			position = mPager.getCurrentItem();
			switch (position) {
			case 0:
				nextB.setVisibility(View.VISIBLE);
				prevB.setVisibility(View.INVISIBLE);
				break;
			
			case 1:
				nextB.setVisibility(View.VISIBLE);
				prevB.setVisibility(View.VISIBLE);
				break;
				
			case 2:
				nextB.setVisibility(View.INVISIBLE);
				prevB.setVisibility(View.VISIBLE);
				break;
				
			default:
				break;
			}
		}
	}
}
