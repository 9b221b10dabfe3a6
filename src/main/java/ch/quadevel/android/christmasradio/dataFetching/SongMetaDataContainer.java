package ch.quadevel.android.christmasradio.dataFetching;

/**
 * Artist and track of the song now playing, as parsed by SongMetaDataFetcherAsyncTask.
 */
public class SongMetaDataContainer {

	private String artistName;
	private String trackName;

	public String getArtistName() {
		return artistName;
	}

	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}

	public String getTrackName() {
		return trackName;
	}

	public void setTrackName(String trackName) {
		this.trackName = trackName;
	}
}
