/*
 * Stand-in for the YouTube Android Player API (served by no registry): only what the app calls.
 */
package com.google.android.youtube.player;

/**
 * Only two of the real API's many results.
 */
public enum YouTubeInitializationResult {
    SUCCESS,
    INTERNAL_ERROR
}
