package com.mivevo.lagubugiselektonoffline;

final class Audio609913$17
  implements TrackMetadataListener
{
  final Audio609913 owner;
  final AudioItem item;

  Audio609913$17(Audio609913 activity, AudioItem item)
  {
    this.owner = activity;
    this.item = item;
  }

  /**
   * The progress dialog (3) is closed before the info dialog (2) opens. Null tags blank artist,
   * album and year so values from an earlier track never show. The Shoutcast field is always
   * cleared here.
   */
  @Override
  public final void onTrackMetadata(TrackMetadata tags) {
    this.owner.removeDialog(3);
    Audio609913.stopProgressBlink(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    if (tags != null) {
      this.owner.trackInfoArtist = tags.artist;
      this.owner.trackInfoAlbum = tags.album;
      this.owner.trackInfoYear = tags.year;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio609913.updateTrackInfoViews(this.owner);
    this.owner.showingTrackInfo = true;
    Audio609913.resetTrackInfoState(this.owner);
    this.owner.showDialog(2);
  }
}
