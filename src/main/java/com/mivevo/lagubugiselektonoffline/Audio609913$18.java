package com.mivevo.lagubugiselektonoffline;

final class Audio609913$18
  implements Runnable
{
  final Audio609913 owner;
  final AudioItem item;

  Audio609913$18(Audio609913 activity, AudioItem item)
  {
    this.owner = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Audio609913.stopProgressBlink(this.owner);
    Audio609913.resetTrackInfoState(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio609913.updateTrackInfoViews(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
