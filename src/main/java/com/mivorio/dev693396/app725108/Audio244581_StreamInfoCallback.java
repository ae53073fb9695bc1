/*
 * Passes live-stream lookup results to the Audio244581 instance: ready metadata goes to
 * showTrackInfo, and saved HTML is kept in lastBadHtml only for error codes -3 and -1.
 */
package com.mivorio.dev693396.app725108;

final class Audio244581_StreamInfoCallback implements LiveStreamInfoTask.PlaylistCallback {
    final Audio244581 outer;
    final AudioItem item;

    Audio244581_StreamInfoCallback(Audio244581 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

	@Override
	public void onPlaylistReady(TrackMetadata trackMetadata) {
		outer.showTrackInfo(item, trackMetadata);
	}

	@Override
	public void onFileSaved(String html, int error) {
        switch (error) {
            case -3:
            case -1:
                outer.lastBadHtml = html;
                break;
            
            case 0:
                break;
            
            case -2:
            default:
                break;
        }
	}
}
