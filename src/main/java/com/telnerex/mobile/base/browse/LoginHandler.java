/*
 * Signs a user in to the server, keeps the resulting session in the local database and an
 * in-memory cache, renews its token in the background, and logs out. login asks LoginService for a
 * redirect, then takes either the single sign-on path or a direct XML credential check against the
 * /Login servlet; on success the session row is saved or updated, cached and written to
 * preferences. getCurrentSession reads the cache before the database and, once the stored
 * timestamp is more than six days old, starts a background renewSession, whose 401 or empty-token
 * outcome calls autoLogout. logout and autoLogout both clear caches, deactivate database users and
 * broadcast ACTION_LOGOUT. fetchVersionInfo and loadCsVersion store server version numbers in the
 * LOGIN preferences.
 */
package com.telnerex.mobile.base.browse;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.telnerex.mobile.base.database.EdgeDatabaseHelper;
import com.telnerex.mobile.base.http.ApiClient;
import com.telnerex.mobile.base.http.HttpHelper;
import com.telnerex.mobile.base.http.HttpRequest;
import com.telnerex.mobile.base.http.HttpResponse;
import com.telnerex.mobile.base.model.FileRecord;
import com.telnerex.mobile.base.model.NodeInfo;
import com.telnerex.mobile.base.model.ShareSettings;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.AppConstants;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.base.util.RequestBuilder;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.activity.upload.AutoUploadPreferences;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginHandler {

	/**
	 * Session built by the last successful direct login, or loaded from the database by
	 * renewSession; renewSession updates this same object and hands it to the cache.
	 */
	private static ViewOptions currentSession = null;
	/**
	 * True while a background renewal is pending or running; getCurrentSession sets it under the
	 * class lock before starting the thread and renewSession clears it in its finally block, so
	 * getCurrentSession does not start a second thread while one is pending.
	 */
	private static volatile boolean renewing = false;
	static Logger logger = LoggerFactory.getLogger(LoginHandler.class);

	/**
	 * @param autoLogout
	 *            - if true, will log out of app automatically if login is
	 *            unsuccessful.
	 */
	public static ShareSettings login(Context context, NodeInfo info, boolean autoLogout) {
		EdgeDatabaseHelper dbHelper = new EdgeDatabaseHelper(context);
		ShareSettings res = null;

		LoginService loginService = new LoginService(context);
		FileRecord fileRecord = loginService.getRedirectUrlForUser(info);

		String path = "";
		// The lookup record carries an HTTP status in its size and the redirect path in its name;
		// a status other than 200 leaves path empty and forces a direct login.
		if (fileRecord.getSize() == HttpURLConnection.HTTP_OK) {
			path = fileRecord.getName();
		}

		if (!TextUtils.isEmpty(path)) {
			// Kind 3 takes the single sign-on path; kind 2 with isMongoDbEnabled true returns the
			// lookup's path text without logging in; any other kind falls through to a direct
			// login.
			if (fileRecord.getKind() == 3) {
				logger.debug("Redirect Url is returned. Attempting a SSO login");
				res = loginService.loginWithSso(info, path);
			} else if (fileRecord.getKind() == 2 && com.telnerex.mobile.base.config.AppPrefs.isMongoDbEnabled(context)) {
				// Returns before the persistence block below, so nothing is saved, cached or
				// written to preferences.
				return errorResult(fileRecord);
			} else {
				logger.debug("Redirect Url is returned, but app type is neither commcell app type not Saml app type. Attempting a direct login");
				res = loginDirect(context, info, autoLogout);
			}
		} else {
			logger.debug("Redirect Url is not returned. Attempting a direct login");
			res = loginDirect(context, info, autoLogout);
		}
		// Only an enabled result is persisted; a failed login leaves the database, cache and
		// preferences as they were.
		if (res != null && res.isEnabled()) {
			ViewOptions session = res.getViewOptions();

			// For a known user all rows are deactivated first and then this row is updated; a
			// first-time user is only inserted, leaving other rows unchanged.
			if (!dbHelper.userExists(session)) {
				dbHelper.saveUser(session);
			} else {
				dbHelper.deactivateAllUsers();
				dbHelper.updateUser(session);
			}

			CurrentUserCache.setCurrentUser(session);
			// the auto-upload settings are the new session's file from now on
			AutoUploadPreferences.reset();
			com.telnerex.mobile.base.config.AppPrefs.saveLogin(context, session);
		}

		return res;
	}

	/**
	 * Replaces the five XML-special characters with entity references so a value can sit inside a
	 * double-quoted attribute; for example a&"b becomes a&amp;&quot;b. Null is passed through, and
	 * the result is never shorter than the input.
	 */
	private static String escapeXmlAttribute(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Builds a result carrying only the lookup record's path as owner email; every other field
	 * keeps its ShareSettings default.
	 */
	@NonNull
	private static ShareSettings errorResult(FileRecord fileRecord) {
		ShareSettings res = new ShareSettings();
		res.setOwnerEmail(fileRecord.getPath());
		return res;
	}


	/**
	 * Posts a CheckCredential XML request and turns the reply into a ShareSettings; every
	 * exception is caught, and failure is reported through the enabled flag and message. On
	 * success the title holds the token; on a credential failure the retention days field holds
	 * the server error code.
	 */
	private static ShareSettings loginDirect(Context context, NodeInfo info, boolean autoLogout) {
		boolean isSelected = info.isSelected();
		// isSelected chooses which form of the servlet URL is built; it is also stored on the
		// session as its visible flag so later calls reuse the same form.
		String restAPIUrl = RequestBuilder.buildRestServletUrl(context, info.getLabel(), "/Login", isSelected);
		ShareSettings session = new ShareSettings();
		try {
			String xmlReq = null;
			String password = info.getPath();

			// Blank or null passwords are sent as an empty attribute; otherwise the bytes are
			// Base64 encoded and trimmed to drop the trailing newline Base64.DEFAULT adds, so
			// "abc" is sent as YWJj.
			password = (password != null && password.trim().length() > 0) ? Base64.encodeToString(password.getBytes(), Base64.DEFAULT).trim() : "";

			String deviceName = Settings.Secure.getString(context.getContentResolver(), "bluetooth_name");
			Resources resources = context.getResources();
			Configuration config = resources.getConfiguration();
			Locale locale = config.locale;
			String firebaseToken = FirebaseInstanceId.getInstance().getToken();
			// The device description fills deviceId, hostName and deviceGUID alike; the username
			// goes through escapeXmlAttribute and the device name through transformString.
			xmlReq = "<DM2ContentIndexing_CheckCredentialReq username=\"" + escapeXmlAttribute(info.getName()) + "\" password=\"" + password + "\" mode=\"4\" deviceId=\"" + info.getDescription() + "\" hostName=\"" + info.getDescription()
					+ "\" flags=\"2\" clientType=\"10\"><mobileDeviceInfo " + "deviceGUID=\"" + info.getDescription() + "\" regToken=\"" + firebaseToken + "\" deviceName=\"" + CVUtilMethods.transformString(deviceName)
					+ "\" clientType=\"10\" ownerId=\"\" locale=\"" + locale + "\" timeZone=\"" + TimeZone.getDefault().getID() + "\"/></DM2ContentIndexing_CheckCredentialReq>";

			// Masks the encoded password by text replacement in the logged copy only; xmlReq
			// itself still carries it.
			Log.d("LoginHandler", "Login Query - " + xmlReq.replace("password=\"" + password + "\"", "password=\"****\""));

			HttpRequest request = HttpRequest.post(restAPIUrl, xmlReq);
			HttpResponse response = ApiClient.send(context, request);

			if (response.getError()) {
				int responseCode = response.getStatusCode(); // getStatusCode
																// performs
																// expensive
																// operation
				if (responseCode == 307 || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
					// On a 307, 301 or 302 the request is repeated once with the other URL form,
					// and only if the first try used the non-selected form; the retry's response
					// replaces the first one for all checks below.
					if (!isSelected) {
						isSelected = true;

						String redirectedUrl = RequestBuilder.buildRestServletUrl(context, info.getLabel(), "/Login", isSelected);
						request = HttpRequest.post(redirectedUrl, xmlReq);
						response = ApiClient.send(context, request);
					}
				}
			}

			if (response.getError()) {
				// Only error codes 9999 and 9997 show a toast; any other transport error returns
				// the session with no message set by this method.
				if (response.getErrorCode() == 9999) {
					CVUtilMethods.showToast(context, context.getString(R.string.no_network_connection_toast));
				} else if (response.getErrorCode() == 9997) {
					CVUtilMethods.showToast(context, context.getString(R.string.server_certificate_error));
				}
			} else {
				String resp = response.getBody();
				logger.debug("Login response received from server");

				Element rootElement = new SAXReader().read(new StringReader(resp)).getRootElement();

				// A token attribute on the root marks success; its absence is treated as a
				// credential failure.
				if (rootElement.attribute("token") != null) {
					logger.debug("User logged in successfully. QSDK token received.");
					String token = rootElement.attribute("token").getText();
					String providerName = rootElement.element("providerOrganization").attribute("providerId").getText();
					String ownerOrganization = rootElement.element("ownerOrganization").attribute("providerId").getText();
					session.setTitle(token);
					session.setEnabled(true);
					session.setNotify(true);

					// Replaces the shared static session; a missing or non-numeric ccn falls back
					// to rank 0, while a missing userGUID or a non-numeric aliasName throws into
					// the generic catch below and turns the whole login into a failure.
					currentSession = new ViewOptions();
					try {
						currentSession.setRank(Integer.parseInt(rootElement.attribute("ccn").getText()));
					} catch (Exception e) {
						currentSession.setRank(0);
					}
					currentSession.setIcon(rootElement.attribute("userName").getText());
					currentSession.setColor(info.getName());
					currentSession.setTooltip("");
					currentSession.setActive(true);
					currentSession.setTimestamp(System.currentTimeMillis());
					currentSession.setVisible(isSelected);
					currentSession.setCategory(info.getLabel());
					currentSession.setNote(info.getDescription());
					currentSession.setLabel(rootElement.attribute("userGUID").getText());
					currentSession.setCount(Integer.parseInt(rootElement.attribute("aliasName").getText()));
					currentSession.setUrl(token);
					// The organization ids come from child elements, so a reply lacking either
					// element also fails through the generic catch, since dom4j returns null for a
					// missing element.
					currentSession.title = ownerOrganization;
					currentSession.subtitle = providerName;

					session.setViewOptions(currentSession);
				} else {
					// errCode is kept in retention days for the caller; the thrown message only
					// reflects whether the server sent a log text.
					String errLog = CVUtilMethods.getXmlText(rootElement, "errList/@errLogMessage");
					int errCode = CVUtilMethods.getXmlInt(rootElement, "errList/@errorCode");

					session.setRetentionDays(errCode);
					if (errLog != null && errLog.length() > 0) {
						throw new DocumentException("Username/Password are incorrect");
					} else {
						throw new DocumentException("Verify Login Information");
					}
				}
			}
		} catch (DocumentException e1) {
			// Credential failures and unparsable replies both arrive here; only this path honours
			// autoLogout, clearing the local session and posting ACTION_LOGOUT to the main thread.
			logger.error("DocumentException while logging in - " + e1.getMessage());
			session.setNotify(true);
			session.setMessage(e1.getMessage());
			session.setEnabled(false);
			if (autoLogout) {
				clearLocalSession(context);
				Handler h = new Handler(context.getMainLooper());
				h.post(new Runnable() {

					public void run() {
						Intent intent = new Intent();
						intent.setAction(AppConstants.ACTION_LOGOUT);
						context.sendBroadcast(intent);

					}
				});
			}

		} catch (Exception e) {
			// Any other failure, including a bad numeric attribute or a missing element, is
			// reported in the message but never logs the user out.
			logger.error("Exception while logging in - " + e.getMessage());
			session.setNotify(true);
			session.setMessage(e.getMessage());
			session.setEnabled(false);
		}

		return session;
	}

	/**
	 * Asks the web console for one global parameter and returns the name attribute of the reply's
	 * root; a transport error, a parse failure or a missing attribute all yield an empty string,
	 * not null.
	 */
	public static String getGlobalParam(Context context, String param) {
		String paramValue = "";

		String restAPIUrl = RequestBuilder.buildWebConsoleUrl(context, "/getGlobalParam", false);
		String xmlReq = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<App_IdName name=\"" + escapeXmlAttribute(param) + "\"/>";

		HttpRequest request = HttpRequest.post(restAPIUrl, xmlReq);
		HttpResponse response = ApiClient.send(context, request);

		if (!response.getError()) {
			String resp = response.getBody();
			logger.debug("Response xml for global param - " + param + " is " + resp);
			SAXReader reader = new SAXReader();
			Document document = null;

			try {
				document = reader.read(new StringReader(resp));
				Element rootElement = document.getRootElement();
				if (rootElement.attribute("name") != null) {
					paramValue = rootElement.attribute("name").getText();
				}
			} catch (DocumentException e) {
				e.printStackTrace();
			}
		}

		return paramValue;
	}

	/**
	 * Returns the cached session, loading it from the database on a cache miss, and caches that
	 * result even when it is null. A renewal thread is started only when none is pending and the
	 * stored timestamp is nonzero and more than six days old.
	 */
	public static ViewOptions getCurrentSession(Context context) {
		ViewOptions current = CurrentUserCache.getCurrentUser();
		if (current == null) {
			EdgeDatabaseHelper dbHelper = new EdgeDatabaseHelper(context);
			current = dbHelper.getUserLogin();
			CurrentUserCache.setCurrentUser(current);
		}
		// renew the session token in the background once it is older than six days
		synchronized (LoginHandler.class) {
			// 24 * 60 * 60 * 1000 * 6 is 518,400,000 ms, which still fits in an int; a session
			// stamped seven days ago is past the cutoff and triggers a renewal, while a zero
			// timestamp never does.
			if (!renewing && current != null && current.getTimestamp() != 0 && current.getTimestamp() < (System.currentTimeMillis() - (24 * 60 * 60 * 1000 * 6))) {
				// Set inside the lock before the thread starts, so a second caller arriving before
				// the thread runs sees it and skips.
				renewing = true;
				new Thread(new Runnable() {

					public void run() {
						try {
							renewSession(context);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		}

		return current;
	}

	/**
	 * Exchanges the stored session token for a new one through /RenewLoginToken, returning true
	 * only when a non-empty token comes back and is saved. A 401 or an empty token calls
	 * autoLogout; other transport errors and exceptions return false and keep the old session.
	 */
	public static boolean renewSession(Context context) {
		boolean success = false;
		renewing = true;
		try {
			EdgeDatabaseHelper dbHelper = new EdgeDatabaseHelper(context);
			// Reads the login from the database rather than the cache and stores it in the shared
			// static field, so the refreshed token and timestamp land on that object.
			currentSession = dbHelper.getUserLogin();

			String restAPIUrl = RequestBuilder.buildWebConsoleUrl(context, "/RenewLoginToken", false);

			String deviceName = Settings.Secure.getString(context.getContentResolver(), "bluetooth_name");
			Resources resources = context.getResources();
			Configuration config = resources.getConfiguration();
			Locale locale = config.locale;

			String firebaseToken = FirebaseInstanceId.getInstance().getToken();
			Log.d("LoginHandler", "Device registration token is - " + firebaseToken);
			String xmlReq = null;
			// The session's note is sent as device id and GUID and its url as the session id,
			// matching what loginDirect stored in those fields.
			xmlReq = "<DM2ContentIndexing_RenewSessionReq deviceId=\"" + currentSession.getNote() + "\" \nsessionId=\"" + currentSession.getUrl() + "\"><mobileDeviceInfo " + "deviceGUID=\"" + currentSession.getNote() + "\" regToken=\""
					+ firebaseToken + "\" \ndeviceName=\"" + CVUtilMethods.transformString(deviceName) + "\" clientType=\"10\" ownerId=\"\" locale=\"" + locale + "\" timeZone=\"" + TimeZone.getDefault().getID()
					+ "\"/>" + "</DM2ContentIndexing_RenewSessionReq>";

			Log.d("LoginHandler", "Renew Query!: - " + xmlReq.replace("sessionId=\"" + currentSession.getUrl() + "\"", "sessionId=\"****\""));

			HttpRequest request = HttpRequest.post(restAPIUrl, xmlReq);
			HttpHelper httpHelper = new HttpHelper();
			// HttpHelper is given the current token and the session's color field, which
			// loginDirect set to the login name.
			HttpResponse response = httpHelper.execute(context, request, currentSession.getUrl(), currentSession.getColor());

			if (response.getError()) {
				// Only 401 forces a logout; other error statuses leave success false.
				if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
					logger.debug("Renew token failed. Received 401 error.");
					throw new DocumentException("Verify Login Information");
				}
			} else {
				String resp = response.getBody();

				Element rootElement = new SAXReader().read(new StringReader(resp)).getRootElement();

				String token = "";
				if (rootElement.attribute("token") != null) {
					token = rootElement.attribute("token").getText();
					// Whitespace-only tokens count as empty; the success branch below re-reads the
					// attribute, so the stored token is the untrimmed text.
					token = (token != null ? token.trim() : token);
				}

				if (TextUtils.isEmpty(token)) {
					logger.error("Renew token failed");
					String errLog = CVUtilMethods.getXmlText(rootElement, "errList/@errLogMessage");
					response.setError(true);
					response.setErrorMessage(errLog);
					if (errLog != null && errLog.length() > 0) {
						throw new DocumentException("Username/Password are incorrect");
					} else {
						throw new DocumentException("Verify Login Information");
					}
				} else {
					logger.debug("Renew token successful");
					success = true;
					token = rootElement.attribute("token").getText();
					response.setBody(token);
					currentSession.setUrl(token);
					currentSession.setTimestamp(System.currentTimeMillis());

					// Adding user to database
					if (!dbHelper.userExists(currentSession)) {
						dbHelper.saveUser(currentSession);
					} else {
						dbHelper.deactivateAllUsers();
						dbHelper.updateUser(currentSession);
					}
					// The cache gets the same object, so getCurrentSession sees the new timestamp
					// and will not renew again for six days.
					CurrentUserCache.setCurrentUser(currentSession);
				}
			}
		} catch (DocumentException e1) {
			// Reached on a 401, an empty token or an unparsable reply.
			logger.error("Initiating auto logout");
			autoLogout(context);
		} catch (Exception e) {
			logger.error("Exception - " + e.getMessage());
		} finally {
			// Always cleared, so the next getCurrentSession call can start another renewal once
			// the age check holds.
			renewing = false;
		}

		return success;
	}

	public static void logout(final Activity context, final boolean deleteSession) {
		new AsyncTask<Void, Void, Void>() {
			ProgressDialog progressDialog;

			@Override
			protected Void doInBackground(Void... arg0) {
				SharedPreferences preferences = context.getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
				// The delete_cache_on_logout preference must be exactly 1 to wipe everything for
				// the current user; any other value, including an absent one, only clears the
				// cache with the flag true.
				boolean deleteCache = preferences.getInt("delete_cache_on_logout", 0) == 1 ? true : false;
				if (deleteCache) {
					CVUtilMethods.wipeAll(context, CurrentUserCache.getCurrentUser());
				} else {
					CVUtilMethods.clearCache(context, true);
				}

				String restAPIUrl = RequestBuilder.buildWebConsoleUrl(context, "/Logout", false);
				HttpRequest request = HttpRequest.post(restAPIUrl, "");
				request.setRenewOnAuthFailure(false);
				HttpResponse response = ApiClient.send(context, request);

				if (response.getError()) {
					if (response.getErrorCode() == 9999) {
						CVUtilMethods.showToast(context, context.getString(R.string.no_network_connection_toast));
					}
				} else {
					final String resp = response.getBody();
					if (resp != null && resp.equalsIgnoreCase("User logged out")) {
						logger.debug("Log out successful");
					}
				}
				// The local session is cleared whether or not the server call succeeded, so logout
				// still completes without a network.
				clearLocalSession(context);

				CurrentUserCache.clearCurrentUser();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				finishLogout(result);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				this.progressDialog = ProgressDialog.show(context, "", "");
			}

			// Called from onPostExecute on the main thread; it dismisses the dialog created in
			// onPreExecute and broadcasts ACTION_LOGOUT without the is_auto_logout extra that
			// autoLogout sets.
			protected void finishLogout(Void result) {
				super.onPostExecute(result);
				this.progressDialog.dismiss();
				Intent intent = new Intent();
				intent.setAction(AppConstants.ACTION_LOGOUT);
				context.sendBroadcast(intent);
			}
		}.execute();
	}

	/**
	 * Clears the in-memory user and marks every database user inactive; no rows are deleted and no
	 * broadcast is sent.
	 */
	public static void clearLocalSession(Context context) {
		CurrentUserCache.clearCurrentUser();
		EdgeDatabaseHelper dbHelper = new EdgeDatabaseHelper(context);
		dbHelper.deactivateAllUsers();
	}
	/** deletes cache. Meant to be called due to an auth failure on the server-side. */
	public static void autoLogout(final Context context) {
		Log.d("LoginHandler", "LoginHandler.doLogout() method");

		// Same cache choice as logout, except the non-wipe path calls clearCache with false; no
		// server call is made.
		SharedPreferences preferences = context.getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
		boolean deleteCache = preferences.getInt("delete_cache_on_logout", 0) == 1 ? true : false;
		if (deleteCache) {
			CVUtilMethods.wipeAll(context, CurrentUserCache.getCurrentUser());
		} else {
			CVUtilMethods.clearCache(context, false);
		}

		clearLocalSession(context);

		CurrentUserCache.clearCurrentUser();

		// The broadcast is posted to the main looper because this method can run on the renewal
		// thread; the is_auto_logout extra lets receivers tell it apart from a user logout.
		Handler h = new Handler(context.getMainLooper());
		h.post(new Runnable() {

			public void run() {
				Intent intent = new Intent();
				intent.setAction(AppConstants.ACTION_LOGOUT);
				intent.putExtra("is_auto_logout", true);
				context.sendBroadcast(intent);
			}
		});
	}
	
	/**
	 * Version lookup through /GetCSVersion: product id 16 stores cs_version 11, 15 stores 10, and
	 * any other id leaves cs_version unchanged while still resetting both service pack values. A
	 * parse failure returns without writing anything.
	 */
	public static void loadCsVersion(Context context, String category, boolean visible) {
		String restAPIUrl = RequestBuilder.buildRestServletUrl(context, category, "/GetCSVersion", visible);
		HttpRequest request = HttpRequest.post(restAPIUrl, "");
		HttpResponse response = ApiClient.send(context, request);
		if (!response.getError()) {
			String resp = response.getBody();
			SAXReader reader = new SAXReader();
			Document document = null;
			try {
				document = reader.read(new StringReader(resp));
			} catch (DocumentException e) {
				e.printStackTrace();
				return;
			}
			Element rootElement = document.getRootElement();
			if (rootElement.attribute("id") != null) {
				String id = rootElement.attribute("id").getText();
				if (id != null && id.trim().length() > 0) {
					int commserveProdId = Integer.parseInt(id.trim());
					SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("LOGIN", Context.MODE_PRIVATE).edit();
					if (commserveProdId == 16) {
						editor.putInt("cs_version", 11);
					} else if (commserveProdId == 15) {
						editor.putInt("cs_version", 10);
					}

					// Setting major and minor Service Pack version information
					// to be 0 if could not find one (e.g. in case
					// GetVersionInfo API not supported).
					editor.putInt("major_service_pack", 0);
					editor.putInt("minor_service_pack", 0);
					editor.commit();
				}
			}
		}

	}

	/**
	 * Repeats the version lookup with the category and URL form saved on the current session.
	 */
	public static void refreshVersionInfo(Context context) {
		ViewOptions current = getCurrentSession(context);
		fetchVersionInfo(context, current.getCategory(), current.isVisible());
	}

	/**
	 * Reads the release, HighestSP and SpMinorVersion attributes from the reply, matching names
	 * without case, and writes them to the LOGIN preferences; any attribute not found is stored as
	 * 0. For release 11, HighestSP 20 and SpMinorVersion 3 the stored values are 11, 20 and 3.
	 */
	public static HttpResponse fetchVersionInfo(Context context, String category, boolean visible) {
		String restAPIUrl = RequestBuilder.buildRestServletUrl(context, category, "/GetVersionInfo", visible);
		HttpRequest request = HttpRequest.post(restAPIUrl, "");
		HttpResponse response = ApiClient.send(context, request);
		if (!response.getError()) {
			String resp = response.getBody();
			SAXReader reader = new SAXReader();
			int csVersion = 0;
			int majorVersion = 0;
			int minorVersion = 0;
			try {
				Document doc = reader.read(new StringReader(resp));
				String xpath = "//App_GetVersionInfoResponse/CSVersionInfo/attributes";
				List<Node> attributesList = doc.selectNodes(xpath);
				for (Node tmp : attributesList) {
					String name = CVUtilMethods.getXmlText(tmp, "@name");
					if (name.equalsIgnoreCase("release")) {
						csVersion = CVUtilMethods.getXmlInt(tmp, "@value");
					} else if (name.equalsIgnoreCase("HighestSP")) {
						majorVersion = CVUtilMethods.getXmlInt(tmp, "@value");
					} else if (name.equalsIgnoreCase("SpMinorVersion")) {
						minorVersion = CVUtilMethods.getXmlInt(tmp, "@value");
					}
				}

				logger.debug("CS Version - " + csVersion);
				logger.debug("major Version - " + majorVersion);
				logger.debug("minor Version - " + minorVersion);
			} catch (DocumentException e) {
				e.printStackTrace();
				return response;
			}
			SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("LOGIN", Context.MODE_PRIVATE).edit();
			editor.putInt("cs_version", csVersion);
			editor.putInt("major_service_pack", majorVersion);
			editor.putInt("minor_service_pack", minorVersion);
			editor.commit();
		} else {
			// Only a 404 triggers the /GetCSVersion lookup; other errors write nothing. The
			// GetVersionInfo response is returned in every case, even after that lookup.
			if(response.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				// For backward compatibilty with CS version that does not have GetVersionInfo API.				
				loadCsVersion(context, category, visible);				
			}
		}		
		return response;
		
	}
}
