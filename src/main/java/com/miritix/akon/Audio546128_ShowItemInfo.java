/*
 * When run, it closes the progress dialog, stops the blink and saves state. It then fills the
 * activity's trackInfo fields from the item alone and opens DIALOG_TRACK_INFO, with no online
 * lookup involved.
 */
package com.miritix.akon;

// Runnable that shows the track info dialog
// using only the item's own information.
final class Audio546128_ShowItemInfo
  implements Runnable
{
  /**
   * Activity and item are fixed at construction, but the item's title and description are read
   * when run executes.
   */
  final Audio546137 audio546137;
  final AudioItem item;

  Audio546128_ShowItemInfo(Audio546137 audio546137, AudioItem audioItem)
  {
    this.audio546137 = audio546137;
    item = audioItem;
  }
  
  /**
   * In this path savePlaybackState runs before the trackInfo fields and showingTrackInfo are set.
   * Only the title and description come from the item, and artist, album, year and Shoutcast are
   * always empty.
   */
  @Override
  public final void run()
  {
    // Dismiss the previously-posted dialog
    audio546137.removeDialog(Audio546137.DIALOG_GETTING_TRACK_INFO);
    
    // Stop blinking the title
    audio546137.stopBlinking();

    // Save state.
    audio546137.savePlaybackState();

    // Populate the trackInfo variables from the item only
    audio546137.trackInfoTitle = item.title;
    // These fields are cleared rather than left alone, so values from an earlier track never show
    // for this one.
    audio546137.trackInfoArtist = "";
    audio546137.trackInfoAlbum = "";
    audio546137.trackInfoYear = "";
    audio546137.trackInfoShoutcast = "";
    audio546137.trackInfoDescription = item.description;
    
    // Update the refresh menu item
    audio546137.startRefreshSpinner();
    
    // Set a flag indicating the dialog is showing
    audio546137.showingTrackInfo = true;
    
    // Now show the dialog
    audio546137.showDialog(Audio546137.DIALOG_TRACK_INFO);
  }
}
