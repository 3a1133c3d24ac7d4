/*
 * Holds one process-wide switch, true at start and volatile so a change is seen on every thread.
 */
package com.Zalbetor.Kenzo.songs.music;

/**
 * Whether the audio cache may download and delete tracks.
 */
final class NetworkPolicy
{
	static volatile boolean allowed = true;

	static boolean isAllowed()
	{
		return allowed;
	}
}
