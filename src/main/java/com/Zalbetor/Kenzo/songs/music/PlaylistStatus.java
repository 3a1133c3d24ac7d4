/*
 * Statuses are matched by name, so renaming a constant stops statuses stored under the old name
 * from being read back.
 */
package com.Zalbetor.Kenzo.songs.music;

/**
 * The steps of Audio596188_PlaylistManager, stored by name so that readStatus can read them back.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
