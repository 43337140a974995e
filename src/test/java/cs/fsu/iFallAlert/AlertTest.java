/*
 * Robolectric tests that drive the Alert activity and the broadcast receiver that launches it, on
 * a simulated Android host. Each test writes settings into the default shared preferences through
 * prefs(), creates Alert with start(), then inspects the result. It checks the ringtone through
 * its private field, the shadow vibrator, the latest dialog, sent broadcasts and started
 * activities. Paths that depend on the call timer use a small Timeout followed by waitForTimer().
 * The played field, filled by the media info provider in setUp, shows which sound source Alert
 * chose.
 */
package cs.fsu.iFallAlert;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AlertTest {
	/**
	 * Shared by every helper for preferences, system services and shadows.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Last data source handed to the media player; null until a player sets one.
	 */
	private DataSource played;

	/** Host: ringer on, media player knows every source; call timers wait out the test. */
	@Before
	public void setUp() {
		// A long default keeps the timer from firing in tests that never wait; timer tests
		// overwrite it.
		prefs().putString("Timeout", "600").commit();
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 7, 0);
		// Accepts any source with empty media info, so preparing never fails, and records it.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			played = ds;
			return new ShadowMediaPlayer.MediaInfo();
		});
	}

	/**
	 * Returns a fresh editor on each call, so callers chain puts and commit before start() for
	 * Alert to read the values.
	 */
	private SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app).edit();
	}

	/**
	 * setup() runs the full lifecycle through resume, so the sound, dialog and timer already exist
	 * on return.
	 */
	private ActivityController<Alert> start() {
		return Robolectric.buildActivity(Alert.class).setup();
	}

	/**
	 * Sleeps in real time so a timer on another thread can fire, then idles the main looper so
	 * work it posted runs before the assertions.
	 */
	private void waitForTimer() throws InterruptedException {
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean ringing(ActivityController<Alert> alert) {
		// Reads Alert's private ringtone by field name, so renaming that field breaks these tests.
		return ReflectionHelpers.<Ringtone>getField(alert.get(), "rt").isPlaying();
	}

	private ShadowVibrator vibrator() {
		return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
	}

	private AlertDialog dialog() {
		// Gives the most recent dialog, so after a failed call it is the error dialog rather than
		// the question.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void broadcastStartsAlert() {
		app.sendBroadcast(new Intent(AlertBroadcastReceiver.alert));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Alert.class.getName(), started.getComponent().getClassName());
		// Compares the whole flag set, so any extra flag fails the test.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
	}

	@Test
	public void alarmRingsDefaultVibratesAndAsks() {
		assertTrue(ringing(start()));
		assertEquals(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), played);
		assertTrue(vibrator().isVibrating());
		assertArrayEquals(new long[] {500, 300}, vibrator().getPattern());
		// Repeat index 0 loops the pattern from its start until cancelled.
		assertEquals(0, vibrator().getRepeat());
		assertEquals("Alert from iFall", shadowOf(dialog()).getTitle());
		assertEquals("Are you ok?", shadowOf(dialog()).getMessage());
		assertEquals("Yes", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertFalse(shadowOf(dialog()).isCancelable());
	}

	@Test
	public void chosenRingtoneAndVibrateOff() {
		String chosen = "content://media/internal/audio/media/7";
		prefs().putString("Ringtone", chosen).putBoolean("Vibrate", false).commit();
		start();
		assertEquals(DataSource.toDataSource(chosen), played);
		assertFalse(vibrator().isVibrating());
	}

	@Test
	public void yesEndsAlert() throws Exception {
		// A short timeout means the call would start during waitForTimer, so no started activity
		// proves Yes cancelled it.
		prefs().putString("Timeout", "1").commit();
		ActivityController<Alert> alert = start();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(alert.get().isFinishing());
		// Pausing runs the lifecycle step that follows finish before sound and vibration are
		// checked.
		alert.pause();
		assertFalse(ringing(alert));
		assertFalse(vibrator().isVibrating());
		assertEquals("alert.intent.action.CANCEL", shadowOf(app).getBroadcastIntents().get(0).getAction());
		waitForTimer();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void noAnswerCallsContact() throws Exception {
		prefs().putString("Timeout", "1").putString("Contact", "5551234").commit();
		start();
		waitForTimer();
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:5551234"), call.getData());
	}

	@Test
	public void failedCallShowsError() throws Exception {
		// Makes starting an activity that nothing resolves throw, so the call attempt fails.
		shadowOf(app).checkActivities(true);
		prefs().putString("Timeout", "0").commit();
		start();
		waitForTimer();
		assertEquals("Calling Error", shadowOf(dialog()).getTitle());
		assertEquals("Unable to place call", shadowOf(dialog()).getMessage());
	}

	@Test
	public void optionsOpensSettings() {
		Alert alert = start().get();
		RoboMenu menu = new RoboMenu();
		alert.onCreateOptionsMenu(menu);
		assertEquals("Options", menu.findItem(1).getTitle());
		// Selecting item 1 must report it handled and start an intent, which is reused to open the
		// preference screen.
		assertTrue(alert.onOptionsItemSelected(menu.findItem(1)));
		Intent intent = shadowOf(app).getNextStartedActivity();
		PreferenceScreen screen = Robolectric.buildActivity(AlertPreference.class, intent).setup().get().getPreferenceScreen();
		for (String key : new String[] {"Ringtone", "Timeout", "Flash", "Vibrate", "Contact"})
			assertNotNull(screen.findPreference(key));
	}
}
