package com.miritix.akon;

/**
 * Anonymous implementation of MetadataCallback for use in the Audio546137 class.
 */
final class Audio546128$17
  implements MetadataCallback
{
  final Audio546137 audio546128;
  final AudioItem item;

  Audio546128$17(Audio546137 audio546128, AudioItem audioItem)
  {
    this.audio546128 = audio546128;
    item = audioItem;
  }
  
  /**
   * Handle a MetadataResult object containing online metadata by
   * populating the track info and showing the info dialog.
   *
   * @param result A MetadataResult object containing online track metadata or null.
   */
  @Override
  public final void onResult(MetadataResult result)
  {
    // Dismiss the dialog that was previously posted
    audio546128.removeDialog(3);
    
    // Stop blinking the title
    audio546128.stopBlinking();
    
    // Populate the trackInfo variables
    audio546128.trackInfoTitle = item.title;
    // A null result means no online metadata. Artist, album and year are then set to empty strings
    // rather than left null.
    if (result != null)
    {
      audio546128.trackInfoArtist = result.artist;
      audio546128.trackInfoAlbum = result.album;
      audio546128.trackInfoYear = result.year;
    }
    else
    {
      audio546128.trackInfoArtist = "";
      audio546128.trackInfoAlbum = "";
      audio546128.trackInfoYear = "";
    }
    // This callback never supplies a Shoutcast value, so it is cleared on every path. All fields
    // are filled before showingTrackInfo, savePlaybackState and showDialog(2).
    audio546128.trackInfoShoutcast = "";
    audio546128.trackInfoDescription = item.description;
    
    // Update the refresh menu item
    audio546128.startRefreshSpinner();
    
    // Set a flag indicating the dialog is showing
    audio546128.showingTrackInfo = true;
    
    // Save state.
    audio546128.savePlaybackState();
    
    // Now show the dialog
    audio546128.showDialog(2);
  }
}
