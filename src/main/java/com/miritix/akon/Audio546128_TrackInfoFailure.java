/*
 * Failure path of a track info request. It needs only the activity, not the item, because nothing
 * about the track is shown.
 */
package com.miritix.akon;

import android.widget.Toast;

/**
 * Runnable that dismisses the progress dialog and
 * shows a Toast message when there's been a failure to retrieve the track
 * metadata.
 */
final class Audio546128_TrackInfoFailure
  implements Runnable
{
  /**
   * The activity owns the dialog and also serves as the Context for the toast.
   */
  final Audio546137 audio546137;

  Audio546128_TrackInfoFailure(Audio546137 audio546137)
  {
    this.audio546137 = audio546137;
  }

  /**
   * Dismisses DIALOG_GETTING_TRACK_INFO without showing DIALOG_TRACK_INFO, and leaves the
   * trackInfo fields, the title blink and the showing flag untouched.
   */
  @Override
  public final void run()
  {
    // Dismiss the previously-posted dialog
    audio546137.removeDialog(Audio546137.DIALOG_GETTING_TRACK_INFO);
    // Show toast explaining the failure.
    Toast.makeText(audio546137,
      R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG).show();
  }
}
