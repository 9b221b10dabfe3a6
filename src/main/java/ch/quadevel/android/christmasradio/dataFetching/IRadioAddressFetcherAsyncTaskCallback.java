/*
 * Receives the radio stream address string once a fetch finishes.
 */
package ch.quadevel.android.christmasradio.dataFetching;

public interface IRadioAddressFetcherAsyncTaskCallback {
	void radioStreamAddressRetrieved(String radioStreamAddress);
}
