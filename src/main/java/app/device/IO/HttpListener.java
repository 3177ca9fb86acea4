package app.device.IO;

/** Callbacks of one HttpClient request. */
public interface HttpListener {
	/** The one final callback; code 0 means success. */
	void onFinished(HttpClient client, int code);

	/** The response has arrived; parse the body. false fails the request with 10003. */
	boolean onResponse(HttpClient client);

	/** Bytes read so far of total; false aborts the request. */
	boolean onProgress(HttpClient client, int done, int total);
}
