/*
 * Wraps three device features behind one object built from a Context: looping playback of a
 * bundled audio asset through one MediaPlayer, a camera torch switched by toggleLight, and a
 * battery charge reading. The player and the lightOn flag belong to each instance. Callers should
 * share one instance. turnLightOff does nothing unless a turnLightOn on the same instance set the
 * flag first.
 */
package Controller;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.util.Log;

import java.io.IOException;
import java.util.List;

public class device_services {

    Context current_context;
    AssetFileDescriptor descriptor;
    /**
     * Holds the only live player. It is null before the first play and after stop_music.
     */
    MediaPlayer mPlayer;
    private static final String TAG = "device_services";
    /**
     * Records whether the torch was last requested on. toggleLight branches on it, and
     * turnLightOff returns early while it is false.
     */
    private boolean lightOn;
    public device_services(Context myContext)
    {
        current_context = myContext;
        lightOn = false;

    }
    /**
     * The three listed asset names are played as given; any other name falls back to car.mp3. Each
     * call stops and releases the player before it and creates a new MediaPlayer.
     */
    public void play_music(String fileName)
    {
        try{
            // A null fileName throws NullPointerException from equals, which none of the catch
            // clauses handle, so it leaves the method.
            try {
                if (fileName.equals("carride.m4a"))
                    descriptor = current_context.getAssets().openFd("carride.m4a");
                else
                if (fileName.equals("heartbeat.m4a"))
                    descriptor = current_context.getAssets().openFd("heartbeat.m4a");
                else
                if (fileName.equals("doppler.m4a"))
                    descriptor = current_context.getAssets().openFd("doppler.m4a");
                else
                    descriptor = current_context.getAssets().openFd("car.mp3");
            } catch (IOException e) {
                e.printStackTrace();
                // Returning here skips stop_music, so a failed asset open leaves any track already
                // playing untouched.
                return;
            }
            stop_music();
            mPlayer = new MediaPlayer();//init mPlayer here
            mPlayer.setLooping(true);//set looping
            mPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());//set voice path
            descriptor.close();
            // prepare is the blocking variant, so this call waits until the asset is ready before
            // start.
            mPlayer.prepare();
            mPlayer.start();//start mPlayer


        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void stop_music()
    {
        if(mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
        }
        // Clearing the field after release means a second call finds null and skips stop and
        // release.
        mPlayer = null;

    }
    public void toggleLight(Camera cam)
    {
        if(lightOn)
          turnLightOff(cam);
        else turnLightOn(cam);
    }

    private void turnLightOn(Camera cam) {
        if (cam == null ) {
            return;
        }
         // The flag is set before the parameter and flash checks. It records the request even when
         // the returns below leave the torch unchanged. A null camera returns before the flag
         // changes.
         lightOn = true;

        Camera.Parameters parameters = cam.getParameters();
        if (parameters == null) {
            return;
        }

        List<String> flashModes = parameters.getSupportedFlashModes();
        // Check if camera flash exists
        if (flashModes == null) {
            return;
        }

        String flashMode = parameters.getFlashMode();
        Log.i(TAG, "Flash mode: " + flashMode);
        Log.i(TAG, "Flash modes: " + flashModes);
        // Check if flash mode "torch" is supported

        if (!Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {

            if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {

                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                cam.setParameters(parameters);
            } else {
                Log.e(TAG, "FLASH_MODE_TORCH not supported");
            }
        }
    }
    public void turnLightOff(Camera cam) {
        if(!lightOn)return;
        // The flag is cleared before the null checks, so even with no camera the next toggleLight
        // tries to turn the light on.
        lightOn = false;
        if (cam == null ) {
            return;
        }

        Camera.Parameters parameters = cam.getParameters();
        if (parameters == null) {
            return;
        }

        List<String> flashModes = parameters.getSupportedFlashModes();
        String flashMode = parameters.getFlashMode();
        // Check if camera flash exists
        if (flashModes == null) {
            return;
        }
        Log.i(TAG, "Flash mode: " + flashMode);
        Log.i(TAG, "Flash modes: " + flashModes);
        if (!Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
            // Check if flash mode "off" is supported
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                cam.setParameters(parameters);
            } else {
               Log.e(TAG, "FLASH_MODE_OFF not supported");
            }
        }
    }
    // get battery status
    public float readbatterystatus()
    {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        // ACTION_BATTERY_CHANGED is sticky. Registering a null receiver returns the last broadcast
        // intent without keeping a registration.
        Intent batteryStatus = current_context.registerReceiver(null, ifilter);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Returns a fraction: for example, level 45 on scale 100 gives 0.45. If both extras are
        // missing, -1 / -1.0 gives 1.0.
        return level / (float)scale;

    }
}
