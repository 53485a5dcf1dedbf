/*
 * Runs the monitored side of a session. It opens a camera, writes each preview frame as a JPEG
 * into an image cache, starts the web server through MainController, and registers with the server
 * once at start and then every 20 seconds. When other code calls HandshakeCompleted with the
 * parent's IP, the status icons switch to connected and an audio streaming thread starts. A static
 * reference set in onCreate lets other classes reach the activity through GetImpl. StopChild tears
 * everything down and can run more than once.
 */
package com.garrelix.crossplatformintercomm;

import Controller.CommManager;
import Controller.MainController;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ChildActivity extends BaseActivity {
    protected final String TAG = "ChildActivity";

     protected FrameLayout preview;
    private CameraPreview mCameraPreview;
    protected ImageButton StopVideoButton;
    protected Camera mCamera;
    /**
     * Set in onCreate and never cleared, so GetImpl keeps returning the last created activity
     * after it finishes.
     */
    protected static ChildActivity  m_pChildActivity;
    protected int CurrentCameraId=0;
    int preview_format;
    protected Thread AudioThread;
    protected Boolean IsConnected=false;
    protected String ParentIp;
    ScheduledExecutorService SendAliveScheduler;
    Camera.Size view_size;
    AnimationDrawable connectingAnimation;
    ImageView greenConnectionStatus;
    ImageView redConnectionStatus;
    ImageView ivConnecting;
    ImageView corners;
    /**
     * 1 while the preview runs and 0 after the video button stops it.
     */
    public int video_on = 1;



    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
        // Leaving the screen ends the whole session rather than pausing it.
        StopChild();
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned first so GetImpl already returns this activity when callbacks such as
        // HandshakeCompleted arrive.
        m_pChildActivity = this;
        setContentView(R.layout.activity_child);

        IsConnected = false;
        InitViews();
        SetButtonCallbacks();
        Connecting();
        // The web server start has its own try, so a failure there still lets the camera and
        // registration steps run.
        try {
            IsConnected=false;
            MainController.GetImpl().StartWebServer();
        } catch (Exception ex) {
            Log.e(TAG, String.format("Exception During child creating:%s", ex.getMessage()));
            ex.printStackTrace();
        }
        try {
            Start_camera_snapshots(CurrentCameraId);
            RegisterChildAtServer c1=new RegisterChildAtServer();
            c1.execute("1");
            SetSendAliveScheduler();
        } catch (Exception ex) {
            Log.e(TAG, String.format("Exception During child creating step 2:%s", ex.getMessage()));
            ex.printStackTrace();
        }
    }

    private void SetSendAliveScheduler()
    {
        SendAliveScheduler = Executors.newSingleThreadScheduledExecutor();
        // The first beat runs 10 seconds after scheduling, then one every 20 seconds on a single
        // background thread. The returned result is ignored here.
        SendAliveScheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                CommManager.GetImpl().RegisterChildOnServer();
            }
        }, 10, 20, TimeUnit.SECONDS);

    }

    private void SetButtonCallbacks()
    {
        StopVideoButton= (ImageButton) findViewById(R.id.child_stop_video);
        StopVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                child_restart_video();
            }
        });
        ImageButton FlipButton;
        FlipButton= (ImageButton) findViewById(R.id.switch_cam);
        FlipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles through the camera ids and wraps to zero. With two cameras the id goes 0,
                // 1, 0.
                CurrentCameraId = ( CurrentCameraId + 1 ) % Camera.getNumberOfCameras();
                Start_camera_snapshots(CurrentCameraId);
            }
        });

        ImageButton StopButton;
        StopButton= (ImageButton) findViewById(R.id.StopButton);
        StopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StopChild();
                finish();
            }
        });

    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
       // onStop also calls StopChild, so this path tears down twice. Each step tolerates a repeat:
       // the scheduler is already shut down, the player and camera are null, and the light flag is
       // already off.
       StopChild();
    }



    private void InitViews()
    {
        redConnectionStatus=(ImageView)findViewById(R.id.ivRedConnectionStatus);
        greenConnectionStatus=(ImageView)findViewById(R.id.ivGreenConnectionStatus);
        ivConnecting=(ImageView)findViewById(R.id.ivconnecting);
        // The background must be set before getBackground is cast to AnimationDrawable.
        ivConnecting.setBackgroundResource(R.drawable.connecting_animation);
        connectingAnimation = (AnimationDrawable) ivConnecting.getBackground();
    }

    private void Connecting()
    {
        greenConnectionStatus.setImageResource(R.drawable.green_button_off);
        redConnectionStatus.setImageResource(R.drawable.red_button_on);
        ivConnecting.setVisibility(View.VISIBLE);
        connectingAnimation.start();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.child, menu);
        return true;
    }







    private void StopChild() {
       try {
           IsConnected=false;
           // The heartbeat stops first so no registration goes out while the rest shuts down.
           if (SendAliveScheduler != null)
               SendAliveScheduler.shutdown();
           MainController.GetImpl().getM_pDevice_services().stop_music();
           // The light is switched off while the camera is still open. After
           // releaseCameraAndPreview, get_camera_instance returns null.
           MainController.GetImpl().getM_pDevice_services().turnLightOff(get_camera_instance());
           MainController.GetImpl().StopWebServer();
           if (AudioThread != null) {
               LoadingActivity.stopstreaming();
               // Clearing the thread lets a later StartAudioStreamer create a new one.
               AudioThread = null;
           }
           releaseCameraAndPreview();
       }
       catch(Exception e) { Log.e(TAG,String.format("Stop child Exception:%s",e.getMessage()));
           e.printStackTrace();}
    }

    private void child_restart_video()
    {

        if (mCamera != null) {
            if (video_on == 1) {

                StopVideoButton.setImageResource(R.drawable.video_off);
                // With the preview stopped, no new frames reach previewCallback, so the cached
                // image stops updating until the preview restarts.
                mCamera.stopPreview();
                video_on = 0;

            } else {
                StopVideoButton.setImageResource(R.drawable.baby_monitor_0004s_0002_vector_smart_object);
                mCamera.startPreview();
                video_on = 1;
            }
        }
    }


    private void ChildHandshakePassed() {
        Log.i(TAG, "Child handshake completed");

    }

    private void ChildHandshakeFailed(){
        Log.i(TAG, "Child handshake Failed");
        StopChild();
        greenConnectionStatus.setImageResource(R.drawable.green_button_off);
        redConnectionStatus.setImageResource(R.drawable.red_button_on);
        // finish runs before the message activity starts, so backing out of the message does not
        // return here.
        finish();
        DisplayNoWifiMessage();
    }

    /**
     * Registration runs on a background thread; onPostExecute then updates the UI on the main
     * thread.
     */
    private class RegisterChildAtServer extends AsyncTask<String, Boolean, Boolean> {
        @Override
        protected Boolean doInBackground(String... urls) {
            Boolean b;
            try
            {
                b = CommManager.GetImpl().RegisterChildOnServer();

            }
            catch(Exception e) {Log.e(TAG, "Exception during RegisterChildAtServer " + e.toString() + "\n" + e.getMessage());
                // Any exception counts as a failed handshake, which closes the activity.
                b=false;}

            return b;
        }

        protected void onPostExecute(Boolean result) {
            if (!result) {
                ChildHandshakeFailed();
            }
            else{
                ChildHandshakePassed();
            }
        }
    }

    private void StartAudioStreamer() {
        // Starts at most one streaming thread. ParentIp must already be set, which
        // HandshakeCompleted does before calling this.
        if (AudioThread == null) {
            AudioThread = new Thread() {
                public void run() {
                    LoadingActivity.startStreamWav(ParentIp);
                }
            };
            AudioThread.start();

        }
    }
    private void Start_camera_snapshots(int CameraId)
    {
        try {
           if (mCamera!=null)
            {
                // A camera still held by this activity must be released before Camera.open is
                // called again.
                releaseCameraAndPreview();mCamera=null;
            }
            mCamera = Camera.open(CameraId);
            mCamera.stopPreview();
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewCallback(previewCallback);
            Camera.Parameters params = mCamera.getParameters();
            List<Camera.Size> sizes = params.getSupportedPreviewSizes();
            // Picks a size about 65% of the way through the supported list: 10 sizes give index 6.
            // The same size is used for picture and preview.
            int index = (int)(0.65 * sizes.size());
            Camera.Size pictureSize = sizes.get(index);
            params.setPictureSize(pictureSize.width, pictureSize.height);
            params.setRotation(90);
            CurrentCameraId=CameraId;

            preview = (FrameLayout) findViewById(R.id.camera_preview);

            params.setPreviewSize(pictureSize.width,pictureSize.height);
            // view_size and preview_format are kept because previewCallback needs them to decode
            // each raw frame.
            view_size = pictureSize;
            mCamera.setParameters(params);
            preview_format = params.getPreviewFormat();

            // The preview view is created and added to the layout once. Later camera switches only
            // hand it the new camera.
            if (mCameraPreview!=null)
                mCameraPreview.setmCamera(mCamera);
            else
             {mCameraPreview = new CameraPreview(this, mCamera);preview.addView(mCameraPreview);}
        } catch (IOException | RuntimeException e) {
            Log.e(TAG,"Exception during camera start");
            e.printStackTrace();
        }
    }

    // Preview callback: compresses each YUV frame to JPEG and swaps it into the image cache
    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            try {

                YuvImage image = new YuvImage(data, preview_format, view_size.width, view_size.height, null);
               File ImageCacheDir =MainController.GetImpl().
                        getPrivateStorageDir(MainController.GetImpl().GetContext(),"ImageCache");
                 String FileName = "IMG_2.jpg";
                 String TargetFileName = "IMG_1.jpg";
                ByteArrayOutputStream jpegStream=new ByteArrayOutputStream();
                 if (jpegStream != null) {
                     // Quality 20 keeps each frame small, since this runs for every preview frame.
                     image.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), 20, jpegStream);
                     String TargetFilePath = ImageCacheDir + File.separator + TargetFileName;
                     File file = new File(ImageCacheDir + File.separator + FileName);
                     if (file != null) {
                         FileOutputStream filecon = new FileOutputStream(file);
                         if (filecon != null) {
                             try {
                                 filecon.write(jpegStream.toByteArray());
                             } finally {
                                 filecon.close();
                             }
                             jpegStream.close();
                             File TargetFile = new File(TargetFilePath);
                             if (TargetFile != null)
                                 file.renameTo(TargetFile);


                         }
                     }
                 }
            } catch (FileNotFoundException e) {
               Log.e(TAG,"Exception on PreviewCallback "+e.getMessage());
            }
            catch (IOException e1) {
                Log.e(TAG,"Exception on PreviewCallback2 "+e1.getMessage());
            }
        }
    };

     /**
      * Assumes mCameraPreview exists whenever mCamera is set. The preview callback is removed
      * before release so no frame arrives for a released camera.
      */
     private void releaseCameraAndPreview() throws IOException  {

          if (mCamera != null) {
              mCamera.stopPreview();
              mCamera.setPreviewCallback(null);
             // Detaching the holder callback keeps surface events from reaching the camera being
             // released.
             mCameraPreview.getHolder().removeCallback(mCameraPreview);
              mCamera.setPreviewDisplay(null);
             mCamera.release();
             mCamera = null;
        }

    }

public void HandshakeCompleted(String MyParentIp)
    {
        Log.i(TAG,"Handshaked completed Starting streaming");
        ParentIp=MyParentIp;IsConnected=true;
        // May be called off the main thread, so the view changes are posted to the main looper
        // while audio streaming starts on the caller's thread.
        Handler mainHandler = new Handler(getApplicationContext().getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                ivConnecting.setVisibility(View.INVISIBLE);
                connectingAnimation.stop();
                greenConnectionStatus.setImageResource(R.drawable.green_button_on);
                redConnectionStatus.setImageResource(R.drawable.red_button_off);
            }
        };
        mainHandler.post(myRunnable);
        StartAudioStreamer();
    }

    public void DisplayNoWifiMessage()
    {
        Intent intent = new Intent(this, MessageActivity.class);
        // MessageActivity reads the text from the "msgKeyName" extra.
        intent.putExtra("msgKeyName", "No WiFi found, You must be connected to a WiFi router to use this app.");
        startActivity(intent);
    }

    public static ChildActivity GetImpl()
    {
    return m_pChildActivity;
    }

    public Camera get_camera_instance()
    {
        // Returns null when no camera is open, for example after StopChild.
        return mCamera;
    }

    /**
     * True only between HandshakeCompleted and the next StopChild or onCreate.
     */
    public  Boolean getIsConnected()
    { return IsConnected;}
}
