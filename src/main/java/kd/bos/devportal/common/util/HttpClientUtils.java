/*
 * Sends one JSON POST per call through a newly built client, with a 30-second limit on both
 * connecting and the whole request, and returns a 2xx body as UTF-8 text.
 */
package kd.bos.devportal.common.util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

/** HTTP calls to other servers. */
public class HttpClientUtils {
	private static final Duration TIMEOUT = Duration.ofSeconds(30);

	private HttpClientUtils() {
	}

	/** POSTs the JSON body with the headers and returns the response body; a status other than 2xx is an IOException. */
	public static String postjson(String url, Map<String, String> headers, String body) throws IOException {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT)
				.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
		if (headers != null) {
			// header() adds a value, so a key the builder already has gets a second value rather
			// than being replaced.
			headers.forEach(request::header);
		}
		try {
			HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(TIMEOUT).build()
					.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			// Integer division gives the status class: 204 / 100 = 2 passes, 404 / 100 = 4 throws.
			if (response.statusCode() / 100 != 2) {
				throw new IOException("HTTP " + response.statusCode() + " from " + url);
			}
			return response.body();
		} catch (InterruptedException e) {
			// The interrupt flag is restored so callers can still see it, while the throws clause
			// stays IOException only.
			Thread.currentThread().interrupt();
			throw new InterruptedIOException(e.getMessage());
		}
	}
}
