/*
 * Run by hand rather than as a check: it binds the cache service, takes the activity through
 * create, start and resume, and settles until the list has a row. It then prints each row's text
 * and asserts nothing.
 */
package com.Zalbetor.Kenzo.songs.music;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher does, in Robolectric, and prints the tracks its screen lists:
 * mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() {
		Host host = new Host();
		host.bind(AudioCacheService.class);
		Audio596188 audio = Robolectric.buildActivity(Audio596188.class).create().start().resume().get();
		ListView tracks = audio.findViewById(R.id.tracks);
		host.settle(() -> tracks.getCount() > 0);
		for (int i = 0; i < tracks.getCount(); i++) {
			System.out.println(tracks.getItemAtPosition(i));
		}
	}

}
