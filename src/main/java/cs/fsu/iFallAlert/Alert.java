package cs.fsu.iFallAlert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Timer;
import java.util.TimerTask;

public class Alert extends Activity {
/** Tag for log messages. */
private static final String TAG = "cs.fsu.Alert";

/** Timer to start a phone call. */
private Timer timer;

/** Vibrator used to once triggered vibrate device to alert users that they should respond. */
private Vibrator vibrate;

/** Audio used to play sound once triggered to alert users that they should respond. */
private Ringtone rt;

/** Preferences associated with the alert. */
private SharedPreferences sp;

/** Manager used to adjust ringer volume. */
private AudioManager ringerVolume;

/** Dialog asking the user to respond. */
private AlertDialog ab;
	
	/**
	 * Set up the iFallAlert screen.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // define shared preference
        sp = PreferenceManager.getDefaultSharedPreferences(this);
       
        // Initialize sound/vibration services
        vibrate = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        ringerVolume = (AudioManager) getSystemService(AUDIO_SERVICE);
	}
	
	/**
	 * Once the application is resumed, produce a vibration/ringer sound and increase volume to alert
	 * the user and trigger a alert.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		//get Ringtone from preferences
		Uri ringUri;
		String ringStr = sp.getString("Ringtone", "Default");
		if (ringStr.equalsIgnoreCase("default"))
			ringUri = Settings.System.DEFAULT_RINGTONE_URI;
		else
			ringUri = Uri.parse(ringStr);
		Log.d(TAG, "RingUri <" + ringUri + ">");
		rt = RingtoneManager.getRingtone(Alert.this, ringUri);
		
		// activate pause timer
		timer = new Timer();
		timer.schedule( new CallContactTask(),
				Integer.valueOf(sp.getString("Timeout", "5")) * 1000);

		// flash preference is read but not used
		sp.getBoolean("Flash", true);

		// activate vibration
		if (sp.getBoolean("Vibrate", true)) {
			long[] pattern = {500, 300};
			vibrate.vibrate(pattern, 0);
		}

		// activate ringer, increase ringer volume
		rt.play();
		for (int i = 0; i < 7; i++)
			ringerVolume.adjustVolume(AudioManager.ADJUST_RAISE, 0);

		// activate dialog
		ab = createAlertDialog(
				"Alert from iFall", "Are you ok?", "Yes");
		ab.show();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");

		// destroy timer
		timer.cancel();

		// stop ring tone
		rt.stop();

		// stop vibration
		vibrate.cancel();

		ab.dismiss();

		sendBroadcast(new Intent("alert.intent.action.CANCEL"));

		super.onPause();
	}

	private class CallContactTask extends TimerTask {
		@Override
		public void run() {
			// Stop the timer, then call the contact from SP.
			timer.cancel();
			Log.i("cs.fsu", "Number in preferences " +
				sp.getString("Contact", ""));
			try {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse(
					"tel:" + sp.getString("Contact", "")));
				startActivity(callIntent);
			} catch (Exception e) {
				Log.w(TAG, "Failed to invoke call", e);
				runOnUiThread(new Runnable() {
					public void run() {
						createAlertDialog("Calling Error", "Unable to place call", "Ok").show();
					}
				});
			}
		}
	}
			
	/**
	 * On a option menu being created, add it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 1, Menu.NONE, "Options");
		return true;
	}
	
	/**
	 * On a option menu item being clicked, respond only to options.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case 1:
			startActivity(new Intent(this, AlertPreference.class));
			return true;
		}
		return false;
	}
	
	/**
	 * Create an alert dialog with the following parameters.
	 * @param t Title for the dialog.
	 * @param m Message to be displayed.
	 * @param p Button text.
	 * @return Dialog generated.
	 */
	public AlertDialog createAlertDialog(
			String t, String m, String p) {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(t);
		ab.setMessage(m).setCancelable(false)
			.setPositiveButton(p, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Alert.this.finish();
				}
			});
		return ab.create();
	}

}
