/*
 * Subclasses do their work in onHandleIntent and check cancelled between steps; onDestroy sets the
 * flag, so work still running on the worker thread can stop early. send copies every extra of the
 * request into the answer, so a receiver can tell which request it answers.
 */
package com.Zalbetor.Kenzo.songs.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A worker of the audio cache: handles one intent at a time, is cancelled when destroyed, and
 * answers with local broadcasts that carry the extras of the request.
 */
abstract class CacheWorker extends IntentService
{
	volatile boolean cancelled;

	CacheWorker(String name)
	{
		super(name);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}

	final void send(String action, Intent request)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
