package com.mivevo.lagubugiselektonoffline;

final class Audio609906$18 implements Runnable {

	final Audio609906 this$0;
	final AudioItem val$item;

	Audio609906$18(Audio609906 audiorama, AudioItem ai) {
		this.this$0 = audiorama;
		this.val$item = ai;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.raiseGetTrackInfoFlag();
		this$0.showGetTrackInfoButton();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoLayout();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
