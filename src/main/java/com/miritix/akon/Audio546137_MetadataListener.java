/*
 * Adapter that passes one OnlineMetadataTask's results back to the activity: metadata goes to
 * showTrackInfo together with the captured item, and an unexpected HTML response is kept in the
 * activity's lastBadHtml for two site codes.
 */
package com.miritix.akon;

/**
 * Listener for online track metadata.
 */
final class Audio546137_MetadataListener
  implements OnlineMetadataTask.MetadataListener
{
  /**
   * Holds the outer activity and the item this metadata request was made for.
   */
  final Audio546137 audio546137;
  /**
   * The track the lookup was started for; it is handed back unchanged with every metadata result.
   */
  final AudioItem item;

  Audio546137_MetadataListener(Audio546137 audio546137, AudioItem audioItem)
  {
    this.audio546137 = audio546137;
    item = audioItem;
  }
  
  /**
   * Handle a TrackMetadata object containing online metadata by
   * showing the track info for the item.
   *
   * @param metadata A TrackMetadata object containing online track metadata.
   */
  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    // The metadata is passed on as received, with no null check here.
    audio546137.showTrackInfo(item, metadata);
  }
  
  /**
   * Handle receipt of bad HTML by storing it temporarily in a string, but
   * only for the codes -3 and -1.
   *
   * @param badHtml A string containing the entire HTML response that was not
   *                expected.
   */
  @Override
  public final void onBadHtml(String badHtml, int siteCode)
  {
    // Only site codes -3 and -1 keep the response. Any other code leaves the previous lastBadHtml
    // in place.
    if ((siteCode != -3) && (siteCode != -1)) {
      return;
    }
    // Overwrites any earlier value; a null badHtml with code -1 or -3 clears it.
    audio546137.lastBadHtml = badHtml;
  }
}
