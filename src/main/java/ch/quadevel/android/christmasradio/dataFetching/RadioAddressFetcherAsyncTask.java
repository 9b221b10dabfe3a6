package ch.quadevel.android.christmasradio.dataFetching;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Fetches the stream address as the plain response body of the URL passed as first parameter.
 */
public class RadioAddressFetcherAsyncTask extends AsyncTask<String, Void, String> {

	private IRadioAddressFetcherAsyncTaskCallback callbackDelegate; 
	
	/**
	 * AsyncTask für das beziehen der Streamadresse für den Radiosender.
	 * Erstellt je einen HttpClient und einen Responsehandler welche für das ausführen des
	 * Webservice Requests benötigt werden.
	 * Der Http Request wird im Hintergrund ausgeführt und die Antwort des 
	 * Webservice wird im Onpostexecute Methode weitergeleitet
	 */
	public RadioAddressFetcherAsyncTask(IRadioAddressFetcherAsyncTaskCallback callbackDelegate) {
		this.callbackDelegate = callbackDelegate;
	}
	
	@Override
	protected String doInBackground(String... params) {
		// Stays null when no URL is passed or the request throws an IOException.
		String response = null;
		if(params != null && params.length > 0) {
			HttpClient client = new DefaultHttpClient();
			try {
				String url = params[0];								
			    HttpGet request = new HttpGet(url);
			    ResponseHandler<String> responseHandler = new BasicResponseHandler();
			    // BasicResponseHandler throws for status codes of 300 and above, which ends in the
			    // catch below.
			    response = client.execute(request, responseHandler);			
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				// closes the client's connections now rather than at garbage collection
				client.getConnectionManager().shutdown();
			}
		}
		return response;
	}

	/**
	 * Runs on the UI thread and forwards null results too.
	 */
	@Override
	protected void onPostExecute(String radioStreamAdress) {
		if(callbackDelegate != null) {
			callbackDelegate.radioStreamAddressRetrieved(radioStreamAdress);
		}
	}
}
