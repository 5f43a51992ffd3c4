/*
 * Immutable value bundling the target URL, the batched payload and the API key for one backend
 * request.
 */
package app.transport;

import java.net.URL;

import app.transport.json.BatchedRequest;

public final class BackendRequest {
  public final URL url;
  public final BatchedRequest payload;
  public final String apiKey;

  public BackendRequest(URL url, BatchedRequest payload, String apiKey) {
    this.url = url;
    this.payload = payload;
    this.apiKey = apiKey;
  }


}
