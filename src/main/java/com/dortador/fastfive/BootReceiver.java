package com.dortador.fastfive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that runs when device finishes booting.
 * It sets up and runs engine service.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Setup happens in EngineService.onCreate; onStartCommand keeps it sticky.
		context.startService(new Intent(context, EngineService.class));
	}
}
