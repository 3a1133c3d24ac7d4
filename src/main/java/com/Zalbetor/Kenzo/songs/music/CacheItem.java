/*
 * Per-track fields are written and read on several threads, so each is volatile.
 */
package com.Zalbetor.Kenzo.songs.music;

/**
 * One entry of an AudioCacheMap: where a track is kept, whether it is there, and how its download
 * goes.
 */
public class CacheItem
{
	public enum CacheState
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	volatile String path = "";
	volatile boolean downloaded;
	volatile CacheState status = CacheState.READY;
	volatile int progress;

	public static CacheItem empty()
	{
		// A new item on every call, so a caller that changes it changes no stored entry.
		return new CacheItem();
	}
}
