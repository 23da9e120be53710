/*
 * Sends HttpRequests through HttpHelper using the current session's token and user name, and turns
 * failures into error codes on the returned HttpResponse. send checks connectivity first. On a 401
 * it may renew the session token while holding a lock on the class, then retry once with the token
 * held in CurrentUserCache. renewToken posts the session's device id and current token and reads a
 * token attribute from the XML reply. It stores the new token on the session, in the local
 * database and in CurrentUserCache; a 401 or a reply without a token logs the user out.
 */
package com.telnerex.mobile.base.http;

import android.content.Context;
import android.net.ConnectivityManager;

import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.database.EdgeDatabaseHelper;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.base.util.RequestBuilder;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ApiClient {

	private static final String TAG = ApiClient.class.getSimpleName();

	static Logger log = LoggerFactory.getLogger(ApiClient.class);

	/**
	 * The error flag and code of the returned response sum up the outcome: 9999 when there is no
	 * active network, 409 for HTTP 409, 9997 kept when HttpHelper set it, and 9998 for any other
	 * non-2xx status. A 2xx response is returned as HttpHelper built it.
	 */
	public static HttpResponse send(Context context, HttpRequest request) {
		
			ViewOptions session = LoginHandler.getCurrentSession(context);
			// authToken remembers the token this request was sent with, so after a 401 it can be
			// compared with the cached current user's token.
			String authToken = "";
			if (session != null)
				authToken = session.getUrl();

			HttpResponse response = null;

			if (isNetworkAvailable(context)) {

				HttpHelper helper = new HttpHelper();
				response = helper.execute(context, request, session.getUrl(), session.getColor());

				if (response.getStatusCode() < 200 || response.getStatusCode() >= 300) {

					if (response.getStatusCode() == 401) {
						log.error("401 error received. Attempt renew on auth failure for this request - " + request.getRenewOnAuthFailure());
						if (request.getRenewOnAuthFailure()) {
							synchronized (ApiClient.class) {

								// This read happens inside the lock, so it sees any token that a
								// renewal finished by another thread has stored in
								// CurrentUserCache.
								String current = CurrentUserCache.getCurrentUser() != null ? CurrentUserCache.getCurrentUser().getUrl() : "";

								// only renew if no other request has replaced the token meanwhile
								if (authToken != null && authToken.equals(current)) {

									log.debug("Attempting to renew token !");
									// renewToken replaces the response, and its error flag decides
									// below whether to retry.
									response = renewToken(context, session);
								} else if (CurrentUserCache.getCurrentUser() != null) {
									// another request already renewed the token, so retry with it
									response.setError(false);
								}
							}

							// If renewal was skipped because another request renewed the token,
							// the request is retried with the cached token.
							if (!response.getError()) {
								ViewOptions curr = CurrentUserCache.getCurrentUser();
								// The retry goes straight to HttpHelper, so its result is returned
								// without the status-to-error-code mapping above. The cleared flag
								// stops a later send of this same request from renewing again.
								request.setRenewOnAuthFailure(false);
								// getUrl supplies the token headers and getColor the User-Name
								// header, matching the parameter order of HttpHelper.execute.
								response = helper.execute(context, request, curr.getUrl(), curr.getColor());
							}
						} else {
							response.setError(true);
							response.setErrorCode(9998);
						}
					} else {
						if (response.getStatusCode() == 409) {
							response.setError(true);
							response.setErrorCode(409);
						} else {
							if(response.getErrorCode() == 9997){
								response.setError(true);
								response.setErrorCode(9997);
								
							} else {
							
								response.setError(true);
								response.setErrorCode(9998);
							}
						}
					}
				}
			} else {
				response = new HttpResponse();
				response.setError(true);
				response.setErrorCode(9999);
			}
			return response;
	}

	/**
	 * Reports whether the active network is connected, and returns false when there is no active
	 * network at all.
	 */
	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager.getActiveNetworkInfo() != null) {
			return connectivityManager.getActiveNetworkInfo().isConnected();
		} else
			return false;

	}

	/**
	 * On success it returns HttpHelper's response with its body replaced by the new token. A
	 * non-401 error response falls through unchanged and is returned with its error flag still
	 * set.
	 */
	public static HttpResponse renewToken(Context ctx, final ViewOptions session) {
		final HttpRequest request = HttpRequest.post(
				RequestBuilder.buildWebConsoleUrl(ctx, "/RenewLoginToken", false),
				"<DM2ContentIndexing_RenewSessionReq deviceId =\"" + session.getNote() + "\" sessionId=\"" + session.getUrl() + "\" />");

		HttpResponse response = new HttpHelper().execute(ctx, request, session.getUrl(), session.getColor());
		try {
			if (response.getError()) {
				if (response.getStatusCode() == 401) {
					log.error("Renew token failed. Received 401 error.");
					// Thrown only to reach the DocumentException handler below, which logs the
					// user out.
					throw new DocumentException("Verify Login Information");
				}

			} else {
				String token = "";

				SAXReader reader = new SAXReader();
				// external entities in the response are never resolved
				reader.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				StringReader stReader = new StringReader(response.getBody());
				Document document = reader.read(stReader);
				Element rootNode = document.getRootElement();

				if (rootNode.attribute("token") != null) {
					// We found the token
					token = rootNode.attribute("token").getText().trim();
				}

				// We did not get the token back, so let's do some error
				// handling
				if (CVUtilMethods.isEmptyText(token)) {
					// We have a problem

					String errorText = CVUtilMethods.getXmlText(rootNode, "errList/@errLogMessage");
					response.setError(true);
					response.setErrorMessage(errorText);

					// Both messages lead to the same auto logout; the exception text is not passed
					// on to the response.
					if (errorText != null && errorText.length() > 0) {
						throw new DocumentException("Username/Password are incorrect");
					} else {
						throw new DocumentException("Verify Login Information");
					}
				}

				token = rootNode.attribute("token").getText();

				response.setBody(token);

				// The session's url field carries the token, the same field send reads when it
				// builds headers.
				session.setUrl(token);
				session.setTimestamp(System.currentTimeMillis());

				
				EdgeDatabaseHelper database = new EdgeDatabaseHelper(ctx);
				// A user already stored is updated after every user is deactivated, while a new
				// user is saved without deactivating the others.
				if (!database.userExists(session))
					database.saveUser(session);
				else {
					database.deactivateAllUsers();
					database.updateUser(session);
				}

				// Publishing the session here lets other threads waiting in send's 401 branch see
				// that the token changed, so they retry instead of renewing again.
				CurrentUserCache.setCurrentUser(session);
			}
		} catch (DocumentException e) {
			log.error("Renew token failed. Initiating auto log out");
			// Reached for a 401 on the renew call and for a reply without a token.
			LoginHandler.autoLogout(ctx);
		} catch (Exception e) {
			log.error("Error renewing the token !!");
			response.setError(true);
			response.setErrorMessage(e.getMessage());
		}
		return response;
	}
}
