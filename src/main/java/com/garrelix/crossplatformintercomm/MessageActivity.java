/*
 * Shows a message passed in the launching intent. When the intent's BEEP extra is "1", it plays a
 * looping beep until the user presses OK. The sound is loaded twice: a SoundPool load whose
 * completion triggers the check, and a MediaPlayer that does the playing and that StopBeep stops.
 * OK also asks CommManager to stop playback on the device whose address came in the childIp extra.
 */
package com.garrelix.crossplatformintercomm;

import Controller.CommManager;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

public class MessageActivity extends BaseActivity {

	String ChildIp;
	TextView message;
	MediaPlayer mp;
	SoundPool soundPool;
	int StreamId;
	int beep;
	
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
	protected void onDestroy() {
		super.onDestroy();
		// MediaPlayer.create returns null when it cannot prepare the file, so mp needs the check;
		// soundPool is always created in onCreate.
		if(mp!=null)
			mp.release();
		soundPool.release();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_activity);
		
		mp = MediaPlayer.create(this, R.raw.heart_bip_w);
		soundPool = new SoundPool(1,AudioManager.STREAM_MUSIC,0);
		beep = soundPool.load(this, R.raw.heart_bip_w, 1);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,
					int status) {
				// Read only once loading finishes, so the beep starts only when the sample is
				// ready. The comparison ignores case; any other value, or a missing extra, means
				// silence.
				String PlayBeep = getIntent().getStringExtra("BEEP");
				if (PlayBeep != null && PlayBeep.equalsIgnoreCase("1"))
					PlayBeep();
			}
		});
		
		InitViews();
		SetButtonCallbacks();
	}

	private void InitViews() {
		Intent myIntent = getIntent(); // gets the previously created intent
		String msgKeyName = myIntent.getStringExtra("msgKeyName");
		ChildIp = myIntent.getStringExtra("childIp");
			
		message = (TextView) findViewById(R.id.tvMessage);
		message.setText(msgKeyName);
	}

	private void SetButtonCallbacks() {
		ImageButton btnOK = (ImageButton) findViewById(R.id.ibMsgOK);
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without a childIp extra, OK stops the beep and closes the screen, but not the
				// remote playback.
				if (ChildIp != null) {
					CommManager.GetImpl().StopMp3(ChildIp);
				}
				StopBeep();
				finish();
			}
		});
	}
	protected void PlayBeep()
	{
		// Looping keeps the beep going until StopBeep or onDestroy ends it.
		mp.setLooping(true);
		mp.start();
	}
	public void StopBeep()
	{
		if(mp!=null)
			mp.stop();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.message, menu);
		return true;
	}

}
