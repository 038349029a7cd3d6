/*
 * Acts on system and push broadcasts only when CCPushService reports push as enabled for the
 * context. Boot completion starts PushService, a user unlock is ignored, and a message-arrival
 * broadcast hands its payload to CloudpushModule.
 */
package ti.cloudpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solroro.cloud.push.CCPushService;
import com.solroro.cloud.push.PushService;

public class CustomReceiver extends BroadcastReceiver {
	protected static final String BOOT_ACTION = Intent.ACTION_BOOT_COMPLETED;
	protected static final String USER_PRESENT = Intent.ACTION_USER_PRESENT;
	protected static final String MSG_ARRIVAL = PushService.ACTION_MSG_ARRIVAL;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || context == null)
			return;
		
		if (!CCPushService.getInstance().ifEnabled(context))
			return;

		if (intent.getAction().equals(BOOT_ACTION)) {
			PushService.actionStart(context);
		} else if (intent.getAction().equals(USER_PRESENT)) {
			// nothing to do when the user unlocks the device
		} else if (intent.getAction().equals(MSG_ARRIVAL)) {
			// A broadcast without the background extra is treated as arriving in the background.
			boolean background = intent.getBooleanExtra("background", true);
			String payload = intent.getStringExtra("payload");
    		CloudpushModule.receivePayload(context, payload, background);
		}
	}

}
