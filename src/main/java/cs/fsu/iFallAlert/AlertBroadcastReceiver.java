/*
 * Opens the Alert screen for every broadcast this receiver gets, without checking the intent's
 * action.
 */
package cs.fsu.iFallAlert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlertBroadcastReceiver extends BroadcastReceiver {
	public static final String alert = "alert.intent.action.ALERT";
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent alert = new Intent(context, Alert.class);
		// A receiver's context is not an activity, so starting one needs its own new task.
		alert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(alert);
	}

}
