/*
 * StatusCallback gets a cache key and its new state whenever AudioCacheMap.setStatus changes that
 * state.
 */
package com.Zalbetor.Kenzo.songs.music;

import com.Zalbetor.Kenzo.songs.music.CacheItem.CacheState;

/**
 * What follows the status of cache items.
 */
public interface ItemStatusListener
{
	interface StatusCallback
	{
		void onStatusChanged(String key, CacheState status);
	}
}
