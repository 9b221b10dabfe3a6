package ch.quadevel.android.christmasradio.dataFetching;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * AsyncTask für das beziehen der MetaData für den Radiosender
 * Interpretiert den String response welcher aus dem Server zurückkommt
 * und erstellt ein neuen Songmodel mit dem Interpreten und Titel des
 * aktuell gespielten Songs
 *
 */

public class SongMetaDataFetcherAsyncTask extends AsyncTask<String, Void, SongMetaDataContainer> {

	private ISongMetaDataFetcherAsyncTaskCallback callbackDelegate; 
	
	public SongMetaDataFetcherAsyncTask(ISongMetaDataFetcherAsyncTaskCallback callbackDelegate) {
		this.callbackDelegate = callbackDelegate;
	}
	
	@Override
	protected SongMetaDataContainer doInBackground(String... params) {
		SongMetaDataContainer result = null;		
		if(params != null && params.length > 0) {
			HttpClient client = new DefaultHttpClient();
			try {
				String url = params[0];				
			    HttpGet request = new HttpGet(url);
			    ResponseHandler<String> responseHandler = new BasicResponseHandler();
			    // Status codes of 300 and above throw here and leave the result null.
			    String response_str = client.execute(request, responseHandler);		
						
				// An empty body leaves the result null, the same as a failed request.
				if(response_str != null && response_str.length() > 0) {
					// "Artist - Title" gives artist "Artist" and track "Title"; parts after a
					// second separator are dropped.
					String[] stringData = response_str.split(" - ");
					if(stringData.length > 1) {
						String artist = stringData[0];
						String track = stringData[1];
						result = new SongMetaDataContainer();
						result.setArtistName(artist);
						result.setTrackName(track);
					}
					else {
						// Without the separator the whole text becomes the track and the artist is
						// empty.
						String song = stringData[0];
						result = new SongMetaDataContainer();
						result.setArtistName("");
						result.setTrackName(song);
					}
				}								
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				// closes the client's connections now rather than at garbage collection
				client.getConnectionManager().shutdown();
			}
		}
		return result;
	}

	/**
	 * Runs on the UI thread and forwards null results too.
	 */
	@Override
	protected void onPostExecute(SongMetaDataContainer songData) {
		if(callbackDelegate != null) {
			callbackDelegate.songMetaDataWasFetched(songData);
		}
	}


}
