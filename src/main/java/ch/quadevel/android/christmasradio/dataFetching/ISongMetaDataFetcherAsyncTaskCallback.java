/*
 * Receives the fetched song metadata once a fetch has completed.
 */
package ch.quadevel.android.christmasradio.dataFetching;

public interface ISongMetaDataFetcherAsyncTaskCallback {
	void songMetaDataWasFetched(SongMetaDataContainer songMetaData);	
}
