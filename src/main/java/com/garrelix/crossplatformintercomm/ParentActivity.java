/*
 * Runs the parent side of a link to a child device: it connects, then shows a stream of images
 * fetched from the child, runs an audio receive thread, polls the child's status and sends flash
 * and sound commands. onResume binds the views and starts ConnectToChild, whose result either
 * marks the handshake as failed, reports an error, or supplies the child address that
 * ParentConnected hands to the video loop, the audio thread, the 3-second status poll and the
 * evaluation countdown. Status replies drive the connection lights, the battery icon and the video
 * state, and four failed polls in a row while connected raise the lost-connection message.
 * StopComm tears these down in stages before the activity finishes.
 */
package com.garrelix.crossplatformintercomm;

import Controller.CommManager;
import Controller.HandShakeController;
import Controller.MainController;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ParentActivity extends BaseActivity {

	/**
	 * Volume level read in GetImageAT after each fetched frame; VolumeUpdateSet maps 0 to 9 onto
	 * the volume images.
	 */
	protected int _CurrentVolume;
	LinearLayout ProgressBlock;
	ImageButton flashButton;
	ImageButton closeButton;
	ImageButton mp3Button;
	protected String MP3Id;
	/**
	 * Set only by StopComm; once true, GetImageLoop stops queuing downloads, so the video chain
	 * ends after the current frame.
	 */
	private boolean bOnStop=false;
	/**
	 * Whether the sound picker is showing; the next field records whether a sound started from the
	 * picker is playing, which makes the main sound button a stop button.
	 */
	private boolean bSoundsViewIsOn=false;
	private boolean bSoundsOn=false;

	/**
	 * Flash state as last sent to the child; starts false in onCreate and flips on each press.
	 */
	protected Boolean bFlashActive;
	ImageView redConnectionStatus;
	ImageView greenConnectionStatus;
	ImageView ivConnecting;
	ImageView batteryStatus;
	ImageView ivVolium_bites;
	ScheduledExecutorService StatusUpdateScheduler;
	/**
	 * The download in flight; StopVideoFeed cancels it, and since a cancelled AsyncTask skips
	 * onPostExecute, the chain of downloads stops there.
	 */
	protected GetImageAT CurImageDownloadAT;
	protected String ChildIp;
	AnimationDrawable connectingAnimation;
	protected Thread AudioRecieveThread=null;
	protected Thread VideoFeedThread;
	protected ImageView VideoFeedimage;
	private int StreamId;
	protected AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
	protected AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
	/**
	 * Set in onCreate and cleared in onDestroy, so GetImpl returns null when no instance is alive.
	 */
	protected static ParentActivity m_pParentActivity = null;
	
	/**
	 * Consecutive failed status polls; every successful reply resets it to zero.
	 */
	protected int ConnectionFailCounter;
	/**
	 * Becomes true only after a successful status reply, so failures before the first reply never
	 * reach the lost-connection path.
	 */
	protected boolean ConnectionActive;

	protected String TAG = "ParentActivity";
	/**
	 * Child battery scaled to 0-10 by ConnectionValidSignal and read by BatteryImageSet.
	 */
	float fbattery = 0;
	/**
	 * Starts at 1 to match the feed ParentConnected starts, so a first status with video on does
	 * not start a second loop.
	 */
	int video_active_flag=1;

	SoundPool soundPool;
	MediaPlayer mPlayer;
	PowerManager pm;
	PowerManager.WakeLock wl;

	RelativeLayout rlSoundsLayout;
	/*
	 * Timer 
	 */
	long starttime = 0;
	/**
	 * 599999 ms is one millisecond under ten minutes, the span the 09:59 display counts down from.
	 */
	long EvaluationTime=599999;//evaluation time in milliseconds
	TextView progress;
	Timer timer=new Timer();
	Handler timerHandler = new Handler();
	int beep=0;
	Handler beepHandler = new Handler();
	ScheduledExecutorService beepScheduler;
	Thread beepThread;
	/**
	 * Gates StartTimer; false after InitViews and after each timeout or lost-connection message,
	 * so regaining window focus when the message activity closes does not restart the countdown.
	 */
	protected Boolean ShowTimerBool;
	
	/**
	 * Countdown tick on timerHandler. Elapsed time becomes time left: at 65000 ms, seconds is 65,
	 * minutes becomes 9 - 1 = 8 and seconds 59 - 5 = 54, shown as "8:54".
	 */
	Runnable run = new Runnable() {

		@Override
		public void run() {
			long millis = System.currentTimeMillis() - starttime;

			int seconds = (int) (millis / 1000);
			int minutes = (int) 9-(seconds / 60);
			seconds = 59-(seconds % 60);

			progress.setText(String.format("%d:%02d", minutes, seconds));

			// The repost comes before the expiry check; StopTimer then removes it, so no tick
			// survives expiry.
			timerHandler.postDelayed(this, 500);

			if(millis>EvaluationTime)
			{
				StopTimer();
				DisplayTimeoutMessage();
			}
		}
	};
	
	/**
	 * EasyTracker start and stop are paired with the visible lifetime of the activity.
	 */
	@Override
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
    	m_pParentActivity = null;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_parent);
		// Flash and sound buttons stay hidden until ParentConnected shows them.
		ResetButtonState();
		bFlashActive = false;		
    	m_pParentActivity = this;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.parent, menu);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();	
	    // Views and listeners are bound again on every resume, and each resume starts a new
	    // connection attempt.
	    InitViews();
	    SetButtonCallbacks();
		ConnectToChild c = new ConnectToChild();
		c.execute("1");
	}
	
	public static ParentActivity GetImpl() {
		return m_pParentActivity;
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Pass on the activity result to the helper for handling
	    if (!MainController.GetImpl().GetIAB().handleActivityResult(requestCode, resultCode, data)) {
	        // not handled, so handle it ourselves
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	    else {
	        Log.d(TAG, "onActivityResult handled by IABUtil.");
	    }
	}
	
	/**
	 * Reached from the tick that has already stopped the countdown; the child address and beep
	 * flag travel with the message.
	 */
	public void DisplayTimeoutMessage()
	{
		ShowTimerBool=false;
		Intent i = new Intent(ParentActivity.this, MessageActivity.class);
		i.putExtra("msgKeyName","Evaluation period is over.");
		i.putExtra("childIp",ChildIp);
		i.putExtra("BEEP","1");
		startActivity(i);
	}
	/**
	 * Stops the countdown itself, since it is reached from ConnectionFailed rather than from a
	 * timer tick.
	 */
	public void DisplayLostConnectionMessage()
	{
		ShowTimerBool=false;
		StopTimer();
		Intent i = new Intent(ParentActivity.this, MessageActivity.class);
		i.putExtra("msgKeyName","Connection with child unit is lost.");
		i.putExtra("childIp",ChildIp);
		i.putExtra("BEEP","1");
		startActivity(i);		
	}
	/**
	 * Unlike the other two messages, passes no child address or beep flag.
	 */
	public void DisplayNoWifiMessage()
	{
		Intent i = new Intent(ParentActivity.this, MessageActivity.class);
		i.putExtra("msgKeyName","No WiFi found, You must be connected to a WiFi router to use this app.");
		startActivity(i);		
	}
	
	/*
	 * show the connecting animation unless connected, and start the timer once the window has focus
	 */
	 @Override  
	 public void onWindowFocusChanged(boolean hasFocus) { 
	        super.onWindowFocusChanged(hasFocus);
	        if (hasFocus) {
	        	if (!ConnectionActive)
	        		Connecting();
	        	// Does nothing unless StartEvaluationTimer has set ShowTimerBool.
	        	StartTimer();

	        }
	 }
	
	/*
	 * Init all views
	 */
	private void InitViews() {
		ShowTimerBool=false;
		ivConnecting = (ImageView) findViewById(R.id.ivconnecting);
		ivConnecting.setBackgroundResource(R.drawable.connecting_animation);
		// The animation is read from the background just set, so it must follow
		// setBackgroundResource.
		connectingAnimation = (AnimationDrawable)ivConnecting.getBackground();
		batteryStatus=(ImageView)findViewById(R.id.ivBattery);
		ivVolium_bites=(ImageView)findViewById(R.id.volium_bites);
		redConnectionStatus=(ImageView)findViewById(R.id.ivRedConnectionStatus);
	    greenConnectionStatus=(ImageView)findViewById(R.id.ivGreenConnectionStatus);
	    VideoFeedimage = (ImageView) findViewById(R.id.parentVideoFeedImage);
	    //Init Sound Layout
	    rlSoundsLayout = (RelativeLayout)findViewById(R.id.rlSounds);
	    // The sound picker starts hidden; the sound button opens it.
	    rlSoundsLayout.setVisibility(View.GONE);
	    //Init timer
	    progress = (TextView) findViewById(R.id.tvProgress);
		progress.setText(String.format("09:59"));
		ProgressBlock = (LinearLayout) findViewById(R.id.ProgressBlock);
	}
	/*
	 * timer func
	 */
	private void HideTimer() {
		ProgressBlock.setVisibility(View.INVISIBLE);
		StopTimer();
	}
	/**
	 * Restarting resets starttime, so the countdown begins again at 9:59 rather than resuming.
	 */
	private void StartTimer() {
		if(ShowTimerBool)
		{
			ProgressBlock.setVisibility(View.VISIBLE);
			starttime = System.currentTimeMillis();
			timer=new Timer();
			timerHandler.postDelayed(run, 0);
		}		
	}
	/**
	 * Resetting the text means a later start or a hidden block shows the full period.
	 */
	private void StopTimer() {
		timer.cancel();
		timer.purge();
		progress.setText(String.format("09:59"));
		timerHandler.removeCallbacks(run);
	}
	/*
	 *  sets all the buttons to their Normal State
	 */
	private void ResetButtonState() {
		flashButton=(ImageButton) findViewById(R.id.parent_flash_button);
		closeButton= (ImageButton) findViewById(R.id.ParentStopButton);
		mp3Button = (ImageButton) findViewById(R.id.parent_mp3_button);

		mp3Button.setVisibility(View.INVISIBLE);
		flashButton.setVisibility(View.INVISIBLE);
		
		flashButton.setImageResource(R.drawable.light_button);
		closeButton.setImageResource(R.drawable.x_botton);
		mp3Button.setImageResource(R.drawable.crying_baby_button);	
	}
	
	/**
	 * Pro status on this device hides the countdown; otherwise the child's config decides:
	 * PRO_UPGRADE of "1" hides it, any other value shows and starts it. A null or empty config
	 * leaves it hidden-state untouched and not started.
	 */
	public void StartEvaluationTimer()
	{
		ShowTimerBool=false;
		//Check if this device is pro config as Upgrade valued
		if(MainController.GetImpl().IsProUpgrade())
		{
			Log.d(TAG, "Current device is pro upgade status");
			HideTimer();
		}
		else
		{
			Map<String,String> Status;
			Status=CommManager.GetImpl().GetChildConfig(ChildIp);
			if(Status != null && !Status.isEmpty())
			{
				if(Status.get("PRO_UPGRADE").contentEquals("1"))
				{
					Log.d(TAG, "Child is Pro Status");
					HideTimer();
				}
				else
				{
					ShowTimerBool=true;
					StartTimer();
				}
					
			}
		}
	}
	
	/**
	 * Each stage has its own try, so a failure in the timer or controller stage still lets the UI
	 * stage run and the activity finish.
	 */
	private void StopComm() {
		//stop the timer
		try
		{
			// Set first so the video loop queues no further download while teardown runs.
			bOnStop = true;
			timer.cancel();
			timer.purge();
			timerHandler.removeCallbacks(run);
		}
		catch(Exception e1)
		{
    		Log.e("ParentActivity", "Exception during StopComm1 " + 
    				e1.toString() + "\n" + e1.getMessage());			
		}

		//stop Controller handling
		try
		{
			HandShakeController.GetImpl().StopHandShake();
			StopStatusUpdate();
		}
		catch(Exception e1)
		{
    		Log.e("ParentActivity", "Exception during StopComm2 " + 
    				e1.toString() + "\n" + e1.getMessage());
		}
		//stop UI handling
		try
		{
			StopVideoFeed();
			connectingAnimation.stop();
			EnableScreenLock();
			// With an audio thread running, StopAudioAT finishes the activity after audio is shut
			// down; otherwise it finishes at once.
			if(AudioRecieveThread!=null){
				StopAudioAT CutAT=new StopAudioAT();
				CutAT.execute();
			}
			else finish();
		}
		catch(Exception e1)
		{
    		Log.e("ParentActivity", "Exception during StopComm3 " + 
    				e1.toString() + "\n" + e1.getMessage());
		}
	}
	
	/*
	 * creates all button callbacks
	 */
	private void SetButtonCallbacks() {
		// Tapping the countdown block starts the pro upgrade.
		ProgressBlock.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				MainController.GetImpl().DoProUpgrade(ParentActivity.this);
			}
			
		});
		closeButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				StopComm();
			}});
		flashButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				
				// The icon shows the off image while flash is active, since the next press turns
				// it off.
				bFlashActive = !bFlashActive;
				CommManager.GetImpl().SetFlash(bFlashActive,ChildIp);
				if(bFlashActive)
					flashButton.setImageResource(R.drawable.light_button_off);
				else
					flashButton.setImageResource(R.drawable.light_button);
			}});
		mp3Button.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				// With a sound playing, a press stops it on the child and resets the button;
				// otherwise it only opens the picker.
				if(bSoundsOn)
				{
					CommManager.GetImpl().StopMp3(ChildIp);
					
					rlSoundsLayout.setVisibility(View.GONE);
					
					mp3Button.setImageResource(R.drawable.crying_baby_button);
					
					bSoundsViewIsOn=false;
					bSoundsOn=false;
				}
				else
				{
					rlSoundsLayout.setVisibility(View.VISIBLE);			
					bSoundsViewIsOn=true;
				}
			}});
		
		
		// This and the next two buttons send their file name to the child; only when the picker
		// was open do they close it and turn the main button into a stop button.
		ImageButton ibTemp=(ImageButton)findViewById(R.id.ibCarRide);
		ibTemp.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				MP3Id="carride.m4a";				
				CommManager.GetImpl().PlayMp3(MP3Id, ChildIp);
					
				if (bSoundsViewIsOn)
				{
					rlSoundsLayout.setVisibility(View.GONE);
					
					mp3Button.setImageResource(R.drawable.stop_button);
					
					bSoundsOn=true;
					bSoundsViewIsOn=false;
				}

			}});	
		
		ibTemp=(ImageButton)findViewById(R.id.ibHeartbeat);
		ibTemp.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				MP3Id="heartbeat.m4a";				
				CommManager.GetImpl().PlayMp3(MP3Id, ChildIp);
					
				if (bSoundsViewIsOn)
				{
					rlSoundsLayout.setVisibility(View.GONE);
					
					mp3Button.setImageResource(R.drawable.stop_button);
					
					bSoundsOn=true;
					bSoundsViewIsOn=false;
				}

		}});	
		
		ibTemp=(ImageButton)findViewById(R.id.ibDoppler);
		ibTemp.setOnClickListener(new View.OnClickListener(){

		@Override
		public void onClick(View v) {

			MP3Id="doppler.m4a";		
			CommManager.GetImpl().PlayMp3(MP3Id, ChildIp);
				
			if (bSoundsViewIsOn)
			{
				rlSoundsLayout.setVisibility(View.GONE);
				
				mp3Button.setImageResource(R.drawable.stop_button);
				
				bSoundsOn=true;
				bSoundsViewIsOn=false;
			}

		}});	
		
		// Cancel closes the picker without sending anything to the child.
		ibTemp=(ImageButton)findViewById(R.id.ibCancel);
		ibTemp.setOnClickListener(new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			
			if (bSoundsViewIsOn)
			{
				//hide the sounds layout
				rlSoundsLayout.setVisibility(View.GONE);				
				
				bSoundsViewIsOn=false;
			}
		}});
	}
	
	@Override
	public void onBackPressed() {
		// Tears the connection down before the default back handling runs.
		StopComm();
		super.onBackPressed();
	}
	
	/**
	 * Levels 0 to 9 map to ten images; any other value falls back to the lowest one.
	 */
	void VolumeUpdateSet()
	{
		switch (_CurrentVolume) {
		case 0:
			ivVolium_bites.setImageResource(R.drawable.volium_bites_on_1);
			break;
		case 1:
			ivVolium_bites.setImageResource(R.drawable.volium_bites_on_2);
			break;
		case 2:
			ivVolium_bites.setImageResource(R.drawable.volium_bites_on_3);
			break;
		case 3:
			ivVolium_bites.setImageResource(R.drawable.volium_bites_on_4);
			break;
		case 4:
			ivVolium_bites.setImageResource(R.drawable.volium_bites_on_5);
			break;
		case 5:
			ivVolium_bites.setImageResource(R.drawable.volium_bites_on_6);
			break;
		case 6:
			ivVolium_bites.setImageResource(R.drawable.volium_bites_on_7);
			break;
		case 7:
			ivVolium_bites.setImageResource(R.drawable.volium_bites_r1);
			break;
		case 8:
			ivVolium_bites.setImageResource(R.drawable.volium_bites_r2);
			break;
		case 9:
			ivVolium_bites.setImageResource(R.drawable.volium_bites_r3);
			break;						
		default:
			ivVolium_bites.setImageResource(R.drawable.volium_bites_on_1);
			break;
		}
	}
	
	/**
	 * The value is truncated, not rounded: 7.9 becomes 7 and shows buttery_5. Pairs 3-4, 5-6 and
	 * 7-8 share an image, 0 and 1 both show buttery_1, and values outside 0 to 10 fall back to it.
	 */
	void BatteryImageSet(float batvalue)
	{
		int iBatvalue = (int)batvalue;
		switch (iBatvalue) {
		case 0:
			batteryStatus.setImageResource(R.drawable.buttery_1);			
			break;
		case 1:
			batteryStatus.setImageResource(R.drawable.buttery_1);			
			break;	
		case 2:
			batteryStatus.setImageResource(R.drawable.buttery_2);			
			break;
		case 3:
			batteryStatus.setImageResource(R.drawable.buttery_3);			
			break;
		case 4:
			batteryStatus.setImageResource(R.drawable.buttery_3);			
			break;
		case 5:
			batteryStatus.setImageResource(R.drawable.buttery_4);			
			break;
		case 6:
			batteryStatus.setImageResource(R.drawable.buttery_4);			
			break;
		case 7:
			batteryStatus.setImageResource(R.drawable.buttery_5);			
			break;
		case 8:
			batteryStatus.setImageResource(R.drawable.buttery_5);			
			break;
		case 9:
			batteryStatus.setImageResource(R.drawable.buttery_6);			
			break;
		case 10:
			batteryStatus.setImageResource(R.drawable.buttery_full);
			break;					
		default:
			batteryStatus.setImageResource(R.drawable.buttery_1);			
			break;
		}
	}
	
	//when the connection is established
	void ParentConnected(String MyChildIp) {
		mp3Button.setVisibility(View.VISIBLE);
		flashButton.setVisibility(View.VISIBLE);

		// Stored before the feeds, status poll and evaluation timer start, because each of them
		// addresses the child by it.
		ChildIp= MyChildIp;
		StartVideoFeed();
		StartAudioRecieving();
		StartStatusUpdate();
		ivConnecting.setVisibility(View.INVISIBLE);
		connectingAnimation.stop();
		StartEvaluationTimer();
		DisableScreenLock();
	}
	
	//keeps the screen on (dimmed) while connected
    void DisableScreenLock()
    {
    	pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A lock from an earlier connection is released first, so wl is the only lock held. It is
        // acquired in ParentConnected and released in StopComm through EnableScreenLock.
        EnableScreenLock();
        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "DoNotDimScreen");
        wl.acquire();
    }
    
    //releases the wake lock
    void EnableScreenLock()
    {
    	// With no lock created yet this does nothing.
    	if(wl!=null)
    	wl.release();
    }
    
	//when the connection is failed
	void ParentHandshakeFailed() {
		  // A failed handshake only shows the connecting animation; no retry is started here.
		  Connecting();
	}

	/**
	 * An error result ("-1") tears the session down and then asks the user to join a WiFi network.
	 */
	void ParentHandshakeError() {		
		StopComm();
		DisplayNoWifiMessage();
	}
	
	private void Connecting()
	{
		ivConnecting.setVisibility(View.VISIBLE);
		connectingAnimation.start();		
	}
	
	private void StopConnecting()
	{
		ivConnecting.setVisibility(View.INVISIBLE);
		connectingAnimation.stop();
		
	}
	
	/*
	 * Status update
	 * start the status update loop
	 */
	private void StopStatusUpdate() {
		// Stops further runs; StatusUpdate tasks already launched still deliver their results.
		if(StatusUpdateScheduler != null)
			StatusUpdateScheduler.shutdown();
	}

	private void StartStatusUpdate() {
		// A scheduler from an earlier connection is shut down first, so one loop polls.
		StopStatusUpdate();
		StatusUpdateScheduler = Executors.newSingleThreadScheduledExecutor();
		// The runnable only launches a StatusUpdate task; the request and UI update happen there.
		// The first run is immediate.
		StatusUpdateScheduler.scheduleAtFixedRate(new Runnable() {
			  public void run() {					  
					StatusUpdate Su = new StatusUpdate();
					Su.execute("1");
			  }
			}, 0, 3, TimeUnit.SECONDS);  // Status update every 3 seconds

	}

	/*
	 * Audio code
	 */

	private void StopAudioSystem() {
		LoadingActivity.stopReciveWav();
   		LoadingActivity.shutdown();
	}
	
	private void StartAudioRecieving() {
		// StopComm checks this field to decide whether audio teardown is needed before finishing.
		AudioRecieveThread = new Thread() {
            public void run() {            	
            	LoadingActivity.startReciveWav(); 
            }
		};
		AudioRecieveThread.start();
	}
	
	/*
	 * Video feed
	 */
	private void StopVideoFeed() {
		if(CurImageDownloadAT != null)
			CurImageDownloadAT.cancel(true);
	}
	private void StartVideoFeed() {
		// The thread only starts the first download; each later one is chained from
		// GetImageAT.onPostExecute.
		VideoFeedThread = new Thread() {
            public void run() { 
            	GetImageLoop();
            }
		};
		VideoFeedThread.start();
	}

	private void GetImageLoop() {
		// Downloads run one at a time and the chain ends when bOnStop is set or a task is
		// cancelled.
		if(!bOnStop)
		{
			CurImageDownloadAT = new GetImageAT();
			CurImageDownloadAT.execute("1");
		}
	}

	
    /*
     * when the connection signal is success
     */
    protected void ConnectionValidSignal(String status) {
        
    	try
    	{
	    	// Counter and flag are reset before parsing, so even an unparsable reply counts as a
	    	// live connection.
	    	ConnectionFailCounter=0;
	        ConnectionActive=true;
	        
	        greenConnectionStatus.setImageResource(R.drawable.green_button_on);
	        redConnectionStatus.setImageResource(R.drawable.red_button_off);
	        // For a status such as {"battery":"0.8","video":"1"}, the first comma part is
	        // {"battery":"0.8"; its text after the colon, minus first and last character, is 0.8,
	        // giving fbattery 8. The second part "video":"1"} yields "1"}, and dropping one
	        // character in front and two at the end leaves 1.
	        String sbattery= status.split(",")[0];      
	        String svideo= status.split(",")[1];
	        
	        String sbattery_value=sbattery.split(":")[1];
	        sbattery_value = sbattery_value.substring(1, sbattery_value.length()-1);
	        fbattery = Float.parseFloat(sbattery_value);
	        fbattery = fbattery * 10;
	        
	        String svideo_active=svideo.split(":")[1];
	        
	        int NewVideoStatus = Integer.parseInt(svideo_active.substring(1, svideo_active.length()-2));
	        
	        // Only a change acts: 0 cancels the current download, any other value starts a new
	        // feed thread.
	        if(NewVideoStatus != video_active_flag)
	        {
	        	//video state changed
	        	video_active_flag = NewVideoStatus;
	        	if(video_active_flag == 0)
	        		StopVideoFeed();
	        	else
	        		StartVideoFeed();
	        }
    	}catch (Exception e) {
    		// A parse failure skips the rest; the lights already show connected.
    		Log.e(TAG, String.format("Exception on ConnectionValidSignal. status:%s Exception:%s", status, e.getMessage()));
    	}
    }
       /*
        * when the connection signal is failed
        */
       protected void ConnectionFailedSignal() {
           // With polls every 3 seconds, the fourth consecutive failure (counter 4 > 3) fires,
           // roughly 12 seconds after the last good reply; clearing ConnectionActive keeps it from
           // firing again until a reply succeeds.
           ConnectionFailCounter++;
           
           if(ConnectionFailCounter>3&&ConnectionActive){
               ConnectionActive=false;
               ConnectionFailed();
           }
       }
       
       private void ConnectionFailed(){
           Toast.makeText(getApplicationContext(), "Connection Lost", Toast.LENGTH_LONG).show();
           greenConnectionStatus.setImageResource(R.drawable.green_button_off);
           redConnectionStatus.setImageResource(R.drawable.red_button_on);
           DisplayLostConnectionMessage();
           // Polling goes on behind the animation, so a later good reply turns the lights back to
           // green.
           Connecting();
       }

	/*
	 * returns a copy of the bitmap with rounded corners
	 */
	public Bitmap getRoundedRectBitmap(Bitmap bitmap, int pixels) {
	    // An opaque rounded rectangle is drawn first; SRC_IN then keeps source pixels only where
	    // it painted, leaving the corners transparent. pixels serves as both corner radii.
	    Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(result);

	    int color = 0xff424242;
	    Paint paint = new Paint();
	    Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	    RectF rectF = new RectF(rect);
	    float roundPx = pixels;

	    paint.setAntiAlias(true);
	    // Clears the new bitmap to fully transparent so only the rectangle acts as the mask.
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(color);
	    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect, rect, paint);

	    return result;
	}

	/*
	 * all async task are defined here
	 */
    private class ConnectToChild extends AsyncTask<String, String, String> {
    	  
        @Override
        protected String doInBackground(String... params) {
        	
        	// An exception from StartParent is logged and leaves null, handled like an empty
        	// result.
        	String stringText=null;
        	try
        	{
        		stringText =MainController.GetImpl().StartParent();
        	}
        	catch(Exception e1)
        	{
        		Log.e("ParentActivity", "Exception during ConnectToChild " + 
        				e1.toString() + "\n" + e1.getMessage());
        	}
        	
			return stringText;
        }
  
       @Override
       protected void onPostExecute(String result) {
    	   // Null or empty means the handshake failed, "-1" means an error, and any other text is
    	   // taken as the child address.
    	   if(result != null && !result.isEmpty())
    	   {
	    	   if(result.equalsIgnoreCase("-1"))
	    		  ParentHandshakeError();
	       	   else
	       		  ParentConnected(result);
    	   }
    	   else
    		  ParentHandshakeFailed(); 
       }       
    }
    /**
     * Fetches one frame, scales it to the image view's size at that moment and samples the volume
     * off the UI thread.
     */
    private class GetImageAT extends AsyncTask<String, Bitmap, Bitmap> {
    	  
        @Override 
        protected Bitmap doInBackground(String... params) {
        	Drawable CurrentImage;
    		Bitmap CorrectedBitmap;
			CurrentImage = CommManager.GetImpl().GetImageFromServer(ChildIp);
			int Width = VideoFeedimage.getWidth();
			int Height = VideoFeedimage.getHeight();
			// A missing frame leaves the view unchanged, but the loop still continues.
			if (CurrentImage == null)
			{
				CorrectedBitmap = null;
			}
			else
			{
				CorrectedBitmap = Bitmap.createScaledBitmap (((BitmapDrawable)CurrentImage).getBitmap(), Width, Height, false);	
				_CurrentVolume=LoadingActivity.getVolume();
			}  
    		return CorrectedBitmap;
        }    
        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null)
            {
            	VideoFeedimage.setImageBitmap(result);
            	// Replaces the plain frame just set with a copy that has 30-pixel rounded corners.
            	VideoFeedimage.setImageBitmap(getRoundedRectBitmap(result, 30));
            	VolumeUpdateSet();
            }

        	// Queues the next download, which makes the feed continuous.
        	GetImageLoop();
        }
    }
        
   private class StatusUpdate extends AsyncTask<String, String, String> {

       @Override
       protected String doInBackground(String... params) {
    	   return CommManager.GetImpl().GetChildStatus(ChildIp);
       }

       @Override
       protected void onPostExecute(String result) {
    	   super.onPostExecute(result);
    	   Log.d("ParentActivity", "Status update completed:" + result);
    	   // A null result or the literal text "null" counts as a failed poll.
    	   if(result != null  && result.compareTo("null") != 0)
    	   {
    		   ConnectionValidSignal(result);
    		   // Must follow ConnectionValidSignal, which fills fbattery from this reply.
    		   BatteryImageSet(fbattery);
    	   }
    	   else
    	   {
    		   ConnectionFailedSignal();
    	   }
       }       
    }
    
	/**
	 * Audio shutdown runs off the UI thread with a 500 ms pause before the activity finishes.
	 */
	private class StopAudioAT extends AsyncTask<Void, Void, Void> {

	       @Override
	       protected Void doInBackground(Void... params) {
	    	   StopAudioSystem();
	    	   SystemClock.sleep(500);
	    	   return null;
	       }

	       @Override
	       protected void onPostExecute(Void result) {
	    	   super.onPostExecute(result);
	    	   AudioRecieveThread=null;
	    	   finish();
	       }       
	    }    
}
