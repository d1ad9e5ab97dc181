/*
 * Lists the states of loading, expanding and saving a playlist, along with their success,
 * cancellation and error outcomes.
 */
package com.draralin.albaloly;

/**
 * What the playlist manager is doing or last did. The names are stored in its preferences.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	CANCELLED_EXPANDING,
	ERROR_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
