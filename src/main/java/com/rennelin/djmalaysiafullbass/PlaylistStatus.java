package com.rennelin.djmalaysiafullbass;

//======================================================================================================================
/**
 *
 * Status of the playlist loading, expanding and saving process, as stored by the PlaylistManager.
 *
 **/
public enum PlaylistStatus {

	// No status has been stored yet
	UNKNOWN,

	// Loading, and its outcomes
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,

	// Expanding, and its outcomes
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,

	// Saving, and its outcomes
	SAVING, SAVED, ERROR_SAVING
}
//**********************************************************************************************************************
