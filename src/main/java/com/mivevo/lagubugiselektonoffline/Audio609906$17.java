package com.mivevo.lagubugiselektonoffline;

final class Audio609906$17 implements TrackMetadataListener {

	final Audio609906 owner;
	final AudioItem item;

	Audio609906$17(Audio609906 owner, AudioItem ai) {
		this.owner = owner;
		this.item = ai;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata music) {
		owner.removeDialog(3);
		owner.raiseGetTrackInfoFlag();
		owner.trackInfoTitle = item.title;
		if (music != null) {
			owner.trackInfoArtist = music.artist;
			owner.trackInfoAlbum = music.album;
			owner.trackInfoYear = music.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoLayout();
		owner.showingTrackInfo = true;
		owner.showGetTrackInfoButton();
		owner.showDialog(2);
	}
}
