/*
 * Callback bound to one AudioItem that receives an online metadata result. It closes the progress
 * dialog and stops the title blink, then writes the item's title and description and the result's
 * artist, album and year into the activity's trackInfo fields. After that it refreshes the
 * spinner, marks the dialog as showing, saves state and opens DIALOG_TRACK_INFO. The activity's
 * fields are the only way data reaches the dialog, so they must be set before showDialog.
 */
package com.miritix.akon;

/**
 * Implementation of MetadataCallback for use in the Audio546137 class.
 */
final class Audio546128_MetadataCallback
  implements MetadataCallback
{
  /**
   * The activity whose fields and dialogs this callback changes; the item is the track the request
   * was made for, fixed at construction.
   */
  final Audio546137 audio546137;
  final AudioItem item;

  Audio546128_MetadataCallback(Audio546137 audio546137, AudioItem audioItem)
  {
    this.audio546137 = audio546137;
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
    audio546137.removeDialog(Audio546137.DIALOG_GETTING_TRACK_INFO);
    
    // Stop blinking the title
    audio546137.stopBlinking();
    
    // Populate the trackInfo variables
    audio546137.trackInfoTitle = item.title;
    // A null result means no online metadata. Artist, album and year are then set to empty strings
    // rather than left null.
    if (result != null)
    {
      // Copied as given, so a null field inside a non-null result stays null.
      audio546137.trackInfoArtist = result.artist;
      audio546137.trackInfoAlbum = result.album;
      audio546137.trackInfoYear = result.year;
    }
    else
    {
      audio546137.trackInfoArtist = "";
      audio546137.trackInfoAlbum = "";
      audio546137.trackInfoYear = "";
    }
    // This callback never supplies a Shoutcast value, so it is cleared on every path. All fields
    // are filled before showingTrackInfo, savePlaybackState and showDialog(DIALOG_TRACK_INFO).
    audio546137.trackInfoShoutcast = "";
    // The description always comes from the item, never from the result.
    audio546137.trackInfoDescription = item.description;
    
    // Update the refresh menu item
    audio546137.startRefreshSpinner();
    
    // Set a flag indicating the dialog is showing
    audio546137.showingTrackInfo = true;
    
    // Save state.
    audio546137.savePlaybackState();
    
    // Now show the dialog
    audio546137.showDialog(Audio546137.DIALOG_TRACK_INFO);
  }
}
