package com.dratefen.ticabusstreaming.film.messages;

/**
 * Final one-button message when DRM personalization was declined: protected films stay
 * unavailable. It is a DRMAuthorization that is never initialized, so its button leads straight
 * to WifiActivity.
 */
class DRMNoAuthorization extends DRMAuthorization {
}
