package com.miritix.akon;

// Anonymous Runnable that shows the track info dialog
// using only the item's own information.
final class Audio546128$18
  implements Runnable
{
  final Audio546137 audio546128;
  final AudioItem item;

  Audio546128$18(Audio546137 audio546128, AudioItem audioItem)
  {
    this.audio546128 = audio546128;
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
    audio546128.removeDialog(3);
    
    // Stop blinking the title
    audio546128.stopBlinking();

    // Save state.
    audio546128.savePlaybackState();

    // Populate the trackInfo variables from the item only
    audio546128.trackInfoTitle = item.title;
    audio546128.trackInfoArtist = "";
    audio546128.trackInfoAlbum = "";
    audio546128.trackInfoYear = "";
    audio546128.trackInfoShoutcast = "";
    audio546128.trackInfoDescription = item.description;
    
    // Update the refresh menu item
    audio546128.startRefreshSpinner();
    
    // Set a flag indicating the dialog is showing
    audio546128.showingTrackInfo = true;
    
    // Now show the dialog
    audio546128.showDialog(2);
  }
}
