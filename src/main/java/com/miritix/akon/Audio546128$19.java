package com.miritix.akon;

import android.widget.Toast;

/**
 * Anonymous Runnable implementation that dismisses the progress dialog and
 * shows a Toast message when there's been a failure to retrieve the track
 * metadata.
 */
final class Audio546128$19
  implements Runnable
{
  final Audio546137 audio546128;

  Audio546128$19(Audio546137 audio546128)
  {
    this.audio546128 = audio546128;
  }

  /**
   * Dismisses dialog 3 without showing dialog 2, and leaves the trackInfo fields, the title blink
   * and the showing flag untouched.
   */
  @Override
  public final void run()
  {
    // Dismiss the previously-posted dialog
    audio546128.removeDialog(3);
    // Show toast explaining the failure.
    Toast.makeText(audio546128,
      R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG).show();
  }
}
