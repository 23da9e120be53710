/*
 * Performs one blocking HttpURLConnection exchange for an HttpRequest and returns the outcome as
 * an HttpResponse instead of throwing. Fixed headers carry the token, user name, console type and
 * client IP. Request-specific headers are applied after them, and a body is written only for POST
 * and PUT. The body of a 2xx reply is read whole as a string, and any other status only sets the
 * error flag. Exceptions set error code 9997 for an SSL handshake failure and 9998 otherwise.
 */
package com.telnerex.mobile.base.http;

import android.content.Context;

import com.telnerex.mobile.base.util.IpAddressStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.SSLHandshakeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpHelper {

	Logger log = LoggerFactory.getLogger(HttpHelper.class);
	private static final String TAG = HttpHelper.class.getSimpleName();
	
	/**
	 * token is sent in both the Cookie2 and Authtoken headers, and username in User-Name.
	 */
	public HttpResponse execute(Context context, HttpRequest httpRequest, String token, String username) {

		URL url;
		InputStream inputStream = null;
		HttpURLConnection httpConnection = null;
		HttpResponse response = new HttpResponse();

		try {
			url = new URL(httpRequest.getUrl());
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setRequestMethod(httpRequest.getMethod().name());
			httpConnection.setRequestProperty("Cookie2", token );
			httpConnection.setRequestProperty("Authtoken", token );
			httpConnection.setRequestProperty("Content-Type", httpRequest.getContentType());
			httpConnection.setRequestProperty("Accept", "text/xml, application/xml, application/xhtml+xml, text/html;q=0.9, text/plain;q=0.8, text/css, image/png, image/jpeg, image/gif;q=0.8, application/x-shockwave-flash, video/mp4;q=0.9, flv-application/octet-stream;q=0.8, video/x-flv;q=0.7, audio/mp4, application/futuresplash, */*;q=0.5");
			httpConnection.setRequestProperty("Console-Type", "Android");
			httpConnection.setRequestProperty("User-Name", username);
			httpConnection.setRequestProperty("client-location", IpAddressStore.getIpAddress(context));
			
			// setRequestProperty replaces a header of the same name, so entries here override the
			// defaults above, including Accept and Content-Type.
			if (httpRequest.getHeaders() != null && httpRequest.getHeaders().size() > 0) {
				for (Map.Entry<String, String> entry : httpRequest.getHeaders().entrySet()) {
					httpConnection.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}
			
			// doOutput must be set before getOutputStream is called below, or the connection
			// refuses to give an output stream.
			if (httpRequest.getMethod() == HttpMethod.POST || httpRequest.getMethod() == HttpMethod.PUT) {
				httpConnection.setDoOutput(true);
			} else if(httpRequest.getMethod() == HttpMethod.GET){
					httpConnection.setDoInput(true);
				}
			// A body on GET or DELETE is ignored, and an empty body on POST or PUT writes nothing.
			if (httpRequest.getBody() != null && httpRequest.getBody().length() > 0) {
				if(httpRequest.getMethod() == HttpMethod.POST || httpRequest.getMethod() == HttpMethod.PUT) {
                    OutputStream os = httpConnection.getOutputStream();
					// The body is always encoded as UTF-8, whatever charset the content type
					// names.
					os.write(httpRequest.getBody().getBytes("UTF-8"));
					os.flush();
					os.close();
				}
			}
			// read the response
			int statusCode = httpConnection.getResponseCode();
			// getResponseCode sends the request if it has not been sent yet and blocks until the
			// status line arrives.
			response.setStatusCode(statusCode);
			
			log.debug("HttpHelper:getResponseFromServer - Response code is - " + statusCode);

			// Integer division keeps only 200 through 299: 204 / 100 is 2, while 302 / 100 is 3.
			if (statusCode / 100 == 2) {
				inputStream = httpConnection.getInputStream();
				if (inputStream != null) {
					String body = readStream(inputStream);
					response.setBody(body);
				}
			} else {
				// Error statuses leave errorCode at 0 and the body empty; ApiClient.send maps them
				// to codes.
				response.setError(true);
			}
		} catch (MalformedURLException e) {
			log.error("HttpHelper:getResponseFromServer - MalformedURLException - "+e.getMessage());
			e.printStackTrace();
			response.setError(true);
			response.setErrorCode(9998);
			response.setErrorMessage(e.getMessage());
		} catch (UnknownHostException e) {
			log.error("HttpHelper:getResponseFromServer - UnknownHostException - " + e.getMessage());
			e.printStackTrace();
			response.setError(true);
			response.setErrorCode(9998);
			response.setErrorMessage(e.getMessage());
		} catch (ProtocolException e) {
			log.error("HttpHelper:getResponseFromServer - ProtocolException - "+e.getMessage());
			e.printStackTrace();
			response.setError(true);
			response.setErrorCode(9998);
			response.setErrorMessage(e.getMessage());
		} catch (SSLHandshakeException e) {
			log.error("HttpHelper:getResponseFromServer - SSLHandshakeException - "+e.getMessage());
			e.printStackTrace();
			response.setError(true);
			response.setErrorCode(9997);
			response.setErrorMessage(e.getMessage());
		} catch (IOException e) {
			log.error("HttpHelper:getResponseFromServer - IOException - "+e.getMessage());
			e.printStackTrace();
			response.setError(true);
			response.setErrorCode(9998);
			response.setErrorMessage(e.getMessage());
		} catch (Exception e) {
			log.error("HttpHelper:getResponseFromServer - Exception - "+e.getMessage());
			response.setError(true);
			response.setErrorCode(9998);
			response.setErrorMessage(e.getMessage());
		} finally {
			// Runs on every path, so the connection is released even when an exception was turned
			// into an error code.
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return response;
	}

    /**
     * "\\A" matches only at the start of the input, so next() returns the whole stream as one
     * token. An empty stream gives an empty string.
     */
    private String readStream(InputStream is) {
        Scanner scanner = new Scanner(is).useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }
}
