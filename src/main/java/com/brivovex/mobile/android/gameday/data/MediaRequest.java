package com.brivovex.mobile.android.gameday.data;

import android.location.Address;
import android.net.Uri;
import android.util.Log;

import com.brivovex.mobile.android.gameday.data.MediaFrameworkStatus.AuthStatus;
import com.brivovex.mobile.android.gameday.util.LogHelper;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides functionalities to fetch MediaIdentity and MediaUrl
 * 
 */
public class MediaRequest {

	private static final String TAG = "MediaRequest";
	private static MediaRequest _instance = null;
	/**
	 * Defines the account name that the client is passing in with the
	 * permission call to identify the client app that is making the call
	 */
	public static final String IDENTITY_PERMISSION = "identityPointId=%s&fingerprint=%s&sku=ANDROIDATBAT2010&type=MOBILE&appAccountName=mlb";

	/**
	 * SOAP action header for login
	 */
	public static final String LOGIN_REQUEST_SOAP_HEADER_SOAP_ACTION = "\"http://services.brivovex.com/registration/identityPoint/identify\"";

	/**
	 * SOAP Body template for login
	 */
	public static final String IDENTIFY_REQUEST_SOAP_IDENTITY_POINT = "<?xml version='1.0' encoding='UTF-8'?>"
			+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns=\"http://services.brivovex.com/registration/types/1.4\">"
			+ "<soapenv:Header/>"
			+ "<soapenv:Body>"
			+ "<ns:identityPoint_identify_request>"
			+ "<ns:identification type=\"iPhone\">"
			+ "<ns:profileProperty>"
			+ "<ns:name>iPhoneDeviceId</ns:name>"
			+ "<ns:value>%s</ns:value>"
			+ "</ns:profileProperty>"
			+ "</ns:identification>"
			+ "</ns:identityPoint_identify_request>"
			+ "</soapenv:Body>" + "</soapenv:Envelope>";

	/**
	 * SOAP Body Template for Email_Password Identity Point
	 */
	public static final String IDENTIFY_REQUEST_SOAP_EMAIL_PASSWORD = "<?xml version='1.0' encoding='UTF-8'?>"
			+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
			+ "<SOAP-ENV:Body>"
			+ "<tns:identityPoint_identify_request xmlns:tns=\"http://services.brivovex.com/registration/types/1.4\">"
			+ "<tns:identification type=\"email-password\">"
			+ "<tns:id xsi:nil=\"true\"/>"
			+ "<tns:fingerprint xsi:nil=\"true\"/>"
			+ "<tns:email>"
			+ "<tns:id xsi:nil=\"true\"/>"
			+ "<tns:address>%s</tns:address> "
			+ "</tns:email>"
			+ "<tns:password>%s</tns:password>"
			+ "<tns:mobilePhone xsi:nil=\"true\"/>"
			+ "<tns:profileProperty xsi:nil=\"true\"/>"
			+ "</tns:identification>"
			+ "</tns:identityPoint_identify_request>"
			+ "</SOAP-ENV:Body>" + "</SOAP-ENV:Envelope>";

	/**
	 * SOAP action header for Registering with Identity Point
	 */
	public static final String REGISTER_REQUEST_SOAP_HEADER_SOAP_ACTION = "\"http://services.brivovex.com/registration/identityPoint/create\"";

	/**
	 * SOAP Body Template for Register Identity Point
	 */
	public static final String REGISTER_REQUEST_SOAP = "<?xml version='1.0' encoding='UTF-8'?>"
			+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns=\"http://services.brivovex.com/registration/types/1.4\">"
			+ "<soapenv:Header/>"
			+ "<soapenv:Body>"
			+ "<ns:identityPoint_create_request>"
			+ "<ns:identification type=\"iPhone\">"
			+ "<ns:profileProperty>"
			+ "<ns:name>iPhoneDeviceId</ns:name>"
			+ "<ns:value>%s</ns:value>"
			+ "</ns:profileProperty>"
			+ "</ns:identification>"
			+ "</ns:identityPoint_create_request>" 
			+ "</soapenv:Body>"
			+ "</soapenv:Envelope>";

	/**
	 * SOAP action header for Password Reset
	 */
	public static final String PASSWORD_RESET_REQUEST_SOAP_ACTION = "\"http://services.brivovex.com/registration/password/reset\"";

	/**
	 * SOAP Body Template for Password Reset
	 */
	public static final String PASSWORD_RESET_REQUEST_SOAP = "<?xml version='1.0' encoding='UTF-8'?>"
			+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns=\"http://services.brivovex.com/registration/types/1.3\">"
			+ "<soapenv:Body>"
			+ "<ns:password_reset_request>"
			+ "<ns:identification type=\"email-password\">"
			+ "<ns:email>"
			+ "<ns:address>%s</ns:address>"
			+ "</ns:email>"
			+ "</ns:identification>"
			+ "</ns:password_reset_request>"
			+ "</soapenv:Body>"
			+ "</soapenv:Envelope>";

	/*
	 * Response Codes and variables
	 */
	public static final String SOAP_HEADER_CONTENT_TYPE = "\"text/xml; charset=utf-8\"";

	public static final int LOGIN_SUCCESS_CODE = 1;

	public static final int REGISTER_SUCCESS_CODE = 1;

	/**
	 * The permission service reports success as 0, while login, register and password reset expect
	 * 1.
	 */
	public static final int PERMISSION_SUCCESS_CODE = 0;

	public static final int PASSWORD_RESET_SUCCESS_CODE = 1;

	/**
	 * This is both the JSON key looked for under the first blackout-status entry and the value
	 * returned when that key exists.
	 */
	public static final String NOBLACKOUT = "successStatus";

	public static final String UNKNOWNBLACKOUT = "unknownStatus";

	/**
	 * MediaRequest is singleton
	 */
	private MediaRequest() {
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized MediaRequest getInstance() {
		if (_instance == null) {
			_instance = new MediaRequest();
		}
		return _instance;
	}

	/**
	 * Uses identityPoint to get mediaIdentity
	 * 
	 * @param deviceId
	 *            : unique device identification key
	 * 
	 * @return identity : ID and fingerPrint, or null on failure
	 */
	public Identity getMediaIdentity(String deviceId) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("deviceId", deviceId);
		Identity identity = null;
		try {

			// Registration is tried only when login returns null. If login throws, register is
			// skipped and null is returned.
			identity = login(map);
			if (identity == null) {
				identity = register(map);
			}

		} catch (Exception e) {
			LogHelper.e(TAG, "Error while fetching MediaIdentity with device id:"
							+ e);
		}
		return identity;
	}

	/**
	 * Performs The Authentication
	 * 
	 * @param emailAddress
	 *            : String which stores emailAddress
	 * @param password
	 *            : String which stores the password
	 * 
	 * @return The identity
	 * 
	 * @throws Exception
	 */
	public Identity getMediaIdentity(String emailAddress, String password)
			throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("email_address", emailAddress);
		params.put("password", password);
		// Fetch failures propagate to the caller, while a bad or unsuccessful response yields null
		// from processIdentity.
		EZJSONObject json = (EZJSONObject) DataFetcher.fetchDataNow(
				DataSourceManager.BamnetIdentifyEmailPassword, params, true,
				false, DataFetcher.CACHE_DONT_CACHE);
		return processIdentity(json);
	}

	/**
	 * Uses identityPoint to get mediaIdentity
	 * 
	 * @param params
	 *            : Contains the string with device Id
	 * 
	 * @return identity : ID and fingerPrint, or null on failure
	 */
	public Identity login(Map params) throws Exception {
		// Getting the response from log-in identity point
		EZJSONObject json = (EZJSONObject) DataFetcher.fetchDataNow(
				DataSourceManager.MediaFrameworkIdentify, params, true, false,
				DataFetcher.CACHE_DONT_CACHE);
		return processIdentity(json);
	}

	/**
	 * Registers with the iPhone Identity Point
	 * 
	 * @param params
	 *            : Contains the string with device Id
	 * 
	 * @return identity, or null on failure
	 */
	public Identity register(Map params) {
		Identity tmpIdentity = null;

		try {
			EZJSONObject json = (EZJSONObject) DataFetcher.fetchDataNow(
					DataSourceManager.MediaFrameworkRegister, params, true,
					false, DataFetcher.CACHE_DONT_CACHE);
			tmpIdentity = processRegisterResponse(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tmpIdentity;

	}

	/*
	 * Requests permission for the client to have access to any mediaUrls.
	 * Throws if the returned status code is not the permission success code.
	 * 
	 * @param params request parameters
	 */
	public void permission(Map params) throws Exception {
		String statusTxt = null;
		// Getting the response from the permission service
		EZJSONObject json = (EZJSONObject) DataFetcher.fetchDataNow(
				DataSourceManager.MediaFrameworkPermission, params, true,
				false, DataFetcher.CACHE_DONT_CACHE);

		// This path has no Envelope.Body prefix, unlike the identify and password reset responses.
		statusTxt = json
				.pathString("orderless-fulfillment-response.status-code.__text__");

		// The sentinel matches no success code, and parseInt throws on null or non-numeric text,
		// so a missing or unreadable status fails the check below.
		int statusCode = -9999999;
		try {
			statusCode = Integer.parseInt(statusTxt);

		} catch (Exception e) {
		}

		if (statusTxt == null || statusCode != PERMISSION_SUCCESS_CODE) {
			throw new Exception("Error while requesting permission "
					+ statusTxt);
		}
	}

	/**
	 * Requests a reset of the end user's password associated with their email
	 * address. Throws if the returned status code is not the success code.
	 * 
	 * @param emailAddress
	 *            : String which stores user's emailAddress
	 * 
	 * @throws Exception
	 */
	public void resetPassword(String emailAddress) throws Exception {
		LogHelper.d(TAG, "Inside resetPassword:");
		Map<String, String> params = new HashMap<String, String>();
		params.put("email_address", emailAddress);
		EZJSONObject json = (EZJSONObject) DataFetcher.fetchDataNow(
				DataSourceManager.PasswordReset, params, true, false,
				DataFetcher.CACHE_DONT_CACHE);
		String statusTxt = json
				.pathString("Envelope.Body.password_reset_response.status.code.__text__");

		// Same sentinel rule as in permission: an unreadable status can never equal the success
		// code.
		int statusCode = -9999999;
		try {
			statusCode = Integer.parseInt(statusTxt);

		} catch (Exception e) {
		}

		if (statusTxt == null || statusCode != PASSWORD_RESET_SUCCESS_CODE) {
			throw new Exception("exception status code " + statusTxt);
		}
	}

	/**
	 * Processes the identity response and returns the identity
	 * 
	 * @param loginResponse
	 *            : Holds the json object
	 * 
	 * @return Identity that holds id and fingerPrint
	 */
	public Identity processIdentity(EZJSONObject loginResponse) {

		// Any failure, including a non-success status, is caught below, so this method returns
		// null instead of throwing.
		Identity identity = null;

		try {

			// Check response status code
			String statusTxt = loginResponse
					.pathString("Envelope.Body.identityPoint_identify_response.status.code.__text__");

			int statusCode = -9999999;
			try {
				statusCode = Integer.parseInt(statusTxt);
			} catch (Exception e) {
			}

			if (statusTxt == null || statusCode != LOGIN_SUCCESS_CODE) {
				throw new Exception("Authentication exception status code "
						+ statusTxt);
			}

			JSONObject json = loginResponse
					.pathObject("Envelope.Body.identityPoint_identify_response.identification");
			if (json != null) {
				// getJSONObject throws when id or fingerprint is absent, which ends in a null
				// identity.
				String id = json.getJSONObject("id").optString("__text__");
				String fingerPrint = json.getJSONObject("fingerprint")
						.optString("__text__");

				if (id != null && fingerPrint != null) {
					identity = new Identity(id, fingerPrint);
				}

			} else {
				throw new Exception(
						"issue while parsing response with the identity point");
			}

		} catch (Exception e) {
			LogHelper.d(TAG, "issue while parsing for ID and fingerPrint:"
					+ e);
		}
		return identity;

	}

	/**
	 * Process Register response gets the Id and fingerprint
	 * 
	 * @param loginResponse
	 *            : Holds the json object
	 * 
	 * @return Identity that holds id and fingerPrint, or null on failure
	 */
	public Identity processRegisterResponse(EZJSONObject loginResponse) {

		// Same parsing as processIdentity, but for the create response, and failures are dropped
		// without logging.
		Identity identity = null;

		try {

			// Check response status code
			String statusTxt = loginResponse
					.pathString("Envelope.Body.identityPoint_create_response.status.code.__text__");
			int statusCode = -9999999;
			try {
				statusCode = Integer.parseInt(statusTxt);
			} catch (Exception e) {
			}

			if (statusTxt == null || statusCode != REGISTER_SUCCESS_CODE) {
				throw new Exception("Authentication exception status code "
						+ statusTxt);

			}

			JSONObject json = loginResponse
					.pathObject("Envelope.Body.identityPoint_create_response.identification");
			if (json != null) {
				String id = json.getJSONObject("id").optString("__text__");
				String fingerPrint = json.getJSONObject("fingerprint")
						.optString("__text__");

				if (id != null && fingerPrint != null) {
					identity = new Identity(id, fingerPrint);
				}
			} else {
				throw new Exception(
						"issue while parsing response with the identity point");
			}

		} catch (Exception e) {
			
		}

		return identity;

	}

	/*
	 * DataType class consisting of MediaIdentity's id and fingerPrint
	 */
	public class Identity {
		String id;
		String fingerPrint;

		/**
		 * Identity is a non-static inner class, so code outside MediaRequest needs an enclosing
		 * instance to construct one.
		 */
		public Identity(String id, String fingerPrint) {
			this.id = id;
			this.fingerPrint = fingerPrint;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getFingerPrint() {
			return fingerPrint;
		}

		public void setFingerPrint(String fingerPrint) {
			this.fingerPrint = fingerPrint;
		}

	}

	/**
	 * Fetches Audio Mediaurl from MediaFramework
	 * 
	 * @param reqRes
	 *            : request object holding all the request params and will be
	 *            used to maintain response object
	 * 
	 * @return reqRes : response object
	 */
	public MediaFrameworkAudioUrlReqRes fetchAudioUrl(
			MediaFrameworkAudioUrlReqRes reqRes) {

		LogHelper.d(TAG, "~~~~~~~~~~Inside fetchAudioUrl()");
		String sessionKey = null;
		String mediaState = null;
		String url = null;
		Map<String, String> params = new HashMap<String, String>();
		// The audio request sends no flow_name, unlike fetchMLBTVUrl.
		params.put("urlParams", reqRes.makeAudioUrl());

		try {
			// Any exception here, including a failed cast, is printed and leaves url, session key
			// and media state null.
			EZJSONObject mediaUrlResponse = (EZJSONObject) DataFetcher
					.fetchDataNow(DataSourceManager.MediaFramework, params,
							true, false, DataFetcher.CACHE_DONT_CACHE);
			EZJSONObject userVerifiedMediaResponse = (EZJSONObject) mediaUrlResponse
					.pathObject("user-verified-media-response");
			if (userVerifiedMediaResponse != null) {
				sessionKey = userVerifiedMediaResponse
						.pathString("session-key.__text__");

				EZJSONObject userVerifiedMediaItem = (EZJSONObject) userVerifiedMediaResponse
						.pathObject("user-verified-event.user-verified-content.user-verified-media-item");
				if (userVerifiedMediaItem != null) {
					mediaState = processMediaUrlResponseForMediaState(userVerifiedMediaItem);
					url = processMediaUrlResponseForUrl(userVerifiedMediaItem);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// The setters run even after a failure, so values left in reqRes from an earlier call are
		// overwritten with null.
		reqRes.setUrl(url);
		reqRes.setSessionKey(sessionKey);
		reqRes.setMediaState(mediaState);

		return reqRes;
	}

	/**
	 * Fetches Video Mediaurl from MediaFramework
	 * 
	 * @param reqRes
	 *            : request object holding all the request params and will be
	 *            used to maintain response object
	 * 
	 * @return reqRes : response object
	 */
	public MediaFrameworkAudioUrlReqRes fetchMLBTVUrl(
			MediaFrameworkAudioUrlReqRes reqRes) throws Exception {

		LogHelper.d(TAG, "~~~~~~~~~~Inside fetchMLBTVUrl()");

		Map<String, String> params = new HashMap<String, String>();
		params.put("urlParams", reqRes.makeVideoUrl());
		// Fetch and cast exceptions propagate to the caller; unlike fetchAudioUrl, nothing is
		// caught here.
		params.put("flow_name", "tvflow");

		EZJSONObject mediaUrlResponse = (EZJSONObject) DataFetcher
				.fetchDataNow(DataSourceManager.MediaFramework, params, true,
						false, DataFetcher.CACHE_DONT_CACHE);

		return processMediaUrlResponse(mediaUrlResponse, reqRes);

	}

	/**
	 * Processes the mediaurl response and updates the request object with the
	 * parsed params
	 * 
	 * @param mediaUrlResponse
	 *            : The response from mediaUrl Service
	 * @param reqRes
	 *            : request object holding all the request params and will be
	 *            used to maintain response object
	 * 
	 * @return reqRes : response object
	 */

	private MediaFrameworkAudioUrlReqRes processMediaUrlResponse(
			EZJSONObject mediaUrlResponse, MediaFrameworkAudioUrlReqRes reqRes) {

		String url = null;
		String sessionKey = null;

		Address mLocation = null;
		String mediaState = null;
		String blackoutStatus = null;

		String statusCode = null;


		AuthStatus authStatus = null;

		// Every field of reqRes is set below, and anything not found is set to null, so no value
		// from an earlier request survives.
		EZJSONObject userVerifiedMediaResponse = (EZJSONObject) mediaUrlResponse
				.pathObject("user-verified-media-response");
		if (userVerifiedMediaResponse != null) {
			statusCode = processMediaUrlResponseForStatus(userVerifiedMediaResponse);
			sessionKey = userVerifiedMediaResponse
					.pathString("session-key.__text__");
			mLocation = processMediaUrlResponseForLocation(userVerifiedMediaResponse);

			EZJSONObject userVerifiedMediaItem = (EZJSONObject) userVerifiedMediaResponse
					.pathObject("user-verified-event.user-verified-content.user-verified-media-item");
			if (userVerifiedMediaItem != null) {
				url = processMediaUrlResponseForUrl(userVerifiedMediaItem);
				mediaState = processMediaUrlResponseForMediaState(userVerifiedMediaItem);
				blackoutStatus = processMediaUrlResponseForBlackout(userVerifiedMediaItem);
			
				authStatus = processMediaUrlResponseForAuthStatus(userVerifiedMediaItem);
			}
		}
		reqRes.setUrl(url);
		reqRes.setSessionKey(sessionKey);
		reqRes.setMediaState(mediaState);
		reqRes.setBlackoutStatus(blackoutStatus);
		reqRes.setAuthStatus(authStatus);

		// processMediaUrlResponseForLocation never returns null, so this else runs only when
		// user-verified-media-response is missing. Otherwise the codes are still null if either
		// one was absent.
		if (mLocation != null) {
			reqRes.setCountryCode(mLocation.getCountryCode());
			reqRes.setPostalCode(mLocation.getPostalCode());
		} else {
			reqRes.setCountryCode(null);
			reqRes.setPostalCode(null);
		}

		reqRes.setStatusCode(statusCode);

		return reqRes;

	}

	/**
	 * Parses to get the Url for the media item
	 * 
	 * @param userVerifiedMediaItem
	 * 
	 * @return url fetched from the response
	 */
	private String processMediaUrlResponseForUrl(
			EZJSONObject userVerifiedMediaItem) {
		String url = null;
		// Only the query values are percent-encoded, as done by encodeParams.
		url = userVerifiedMediaItem.pathString("url.__text__");
		if (url != null) {
			url = encodeParams(url);
		}
		return url;
	}

	/**
	 * Parses to get the state of media item
	 * 
	 * @param userVerifiedMediaItem
	 * 
	 * @return the state of media item
	 */
	private String processMediaUrlResponseForMediaState(
			EZJSONObject userVerifiedMediaItem) {
		String mediaState = null;
		JSONObject mediaItemState = userVerifiedMediaItem
				.pathObject("media-item.state");
		if (mediaItemState != null) {
			// A state object without __text__ yields an empty string rather than null.
			mediaState = mediaItemState.optString("__text__");
		}
		return mediaState;
	}

	/**
	 * Parses to check if item is blackout or not
	 * 
	 * @param userVerifiedMediaItem
	 * 
	 * @return blackoutstatus of media item
	 */
	public String processMediaUrlResponseForBlackout(
			EZJSONObject userVerifiedMediaItem) {
		// The result is NOBLACKOUT, the text under blackedOutStatus.blackout, or UNKNOWNBLACKOUT
		// when neither is found.
		String blackoutStatus = UNKNOWNBLACKOUT;
		JSONArray blackoutStatusArray = userVerifiedMediaItem
				.pathArray("blackout-status");
		if (blackoutStatusArray != null && blackoutStatusArray.length() > 0) {
			// Only the first entry is read. Because pathArray wraps a single object, one
			// blackout-status object works as well as an array.
			JSONObject blackoutStatusObj = blackoutStatusArray.optJSONObject(0);
			JSONObject nobo = blackoutStatusObj.optJSONObject(NOBLACKOUT);
			if (nobo != null) { //if ("successStatus" != null ), no black out
				blackoutStatus = NOBLACKOUT;
				
			} else { //otherwise, check "blackedOutStatus"
				
				blackoutStatusObj = blackoutStatusObj
						.optJSONObject("blackedOutStatus");
				if (blackoutStatusObj != null) {
					blackoutStatusObj = blackoutStatusObj
							.optJSONObject("blackout");
					if (blackoutStatusObj != null) {
					
						// This is the server's own text, so callers can receive values other than
						// the two constants.
						blackoutStatus = blackoutStatusObj.optString(
								"__text__", UNKNOWNBLACKOUT);
					}
				}
				
				
			}
		}
		return blackoutStatus;
	}

	/**
	 * Parses to get the country code and postal code from mediaUrl response
	 * 
	 * @param userVerifiedMediaResponse
	 * 
	 * @return address holding the postal and country code
	 * 
	 */
	public Address processMediaUrlResponseForLocation(
			EZJSONObject userVerifiedMediaResponse) {

		// Always returns an Address. Country and postal codes are set only when both are present,
		// so a partial location sets neither.
		Address address = new Address(Locale.getDefault());

		String postalCode = userVerifiedMediaResponse
				.pathString("determined-location.postal-code.__text__");
		String countryCode = userVerifiedMediaResponse
				.pathString("determined-location.country-code.__text__");

		if (postalCode != null && countryCode != null) {
			address.setCountryCode(countryCode);
			address.setPostalCode(postalCode);
		}
		return address;
	}

	/**
	 * Parses to get the status code of user-verified response
	 * 
	 * @param userVerifiedMediaResponse
	 * 
	 * @return statusCode
	 */
	private String processMediaUrlResponseForStatus(
			EZJSONObject userVerifiedMediaResponse) {

		return userVerifiedMediaResponse
				.pathString("status-code.__text__");
	}

	/**
	 * Parses the auth status of the media item
	 */
	private AuthStatus processMediaUrlResponseForAuthStatus(
			EZJSONObject userVerifiedMediaItem) {

		// Only the first auth-status entry is read. successStatus takes precedence over
		// notAuthorizedStatus, and if neither is present the result is UNKNOWN_STATUS.
		AuthStatus authStatus = AuthStatus.UNKNOWN_STATUS;
		JSONArray authStatusArray = userVerifiedMediaItem
				.pathArray("auth-status");
		if (authStatusArray != null && authStatusArray.length() > 0) {
			JSONObject authStatusObj = authStatusArray.optJSONObject(0)
					.optJSONObject("successStatus");
			if (authStatusObj != null) {
				authStatus = AuthStatus.AUTHORIZED_STATUS;

			}

			else if (authStatusArray.optJSONObject(0).optJSONObject(
					"notAuthorizedStatus") != null) {
				authStatus = AuthStatus.NOT_AUTHORIZED_STATUS;

			}
		}

		return authStatus;
	}

	/**
	 * Encodes URL that is parsed from the response by taking out the query
	 * parameters and encoding them and again append them to the base url and
	 * returns encoded url back
	 * 
	 * @param srcUrl
	 *            : The url which is to be encoded
	 * @return srcUrl : encoded Url
	 */
	public static String encodeParams(String srcUrl) {

		String url = srcUrl;

		if (url != null && url.contains("?")) {
			// Taking out base url and query parameters from url
			StringTokenizer urlTokenizer = new StringTokenizer(url, "?");
			// append base url
			StringBuffer encodedUrl = new StringBuffer(urlTokenizer.nextToken());

			// Only the first two "?"-separated parts are read, so text after a second "?" is
			// dropped.
			if (urlTokenizer.hasMoreTokens()) {
				encodedUrl.append("?");

				// Retrieving query params from the url
				StringTokenizer encodedParamsTokenizer = new StringTokenizer(
						urlTokenizer.nextToken(), "&");

				// Loop to encode each query param and appending them to the
				// encoded Url
				while (encodedParamsTokenizer.hasMoreTokens()) {
					// StringTokenizer skips empty tokens, so "&&" collapses and "a=x=y" keeps only
					// "a=x".
					StringTokenizer paramTokenizer = new StringTokenizer(
							encodedParamsTokenizer.nextToken(), "=");

					// appending query parameter key
					encodedUrl.append(paramTokenizer.nextToken()).append("=");
					// A parameter with no value, such as "d", still gets a trailing "=".
					if (paramTokenizer.hasMoreTokens()) {
						// encoding and appending query parameter value
						encodedUrl.append(Uri.encode(paramTokenizer
								.nextToken()));
					}
					if (encodedParamsTokenizer.hasMoreTokens()) {
						encodedUrl.append("&");
					}

				}
			}

			// Returning encoded Url by converting string buffer into string
			url = encodedUrl.toString();
		}

		return url;
	}

	public static void testBlackout() {
		// This runs on its own thread because it reads over the network, and Android does not
		// allow network I/O on the main thread. The parser results are discarded, so the run only
		// shows whether parsing throws.
		new Thread() {

			public void run() {
				try {
					String blackout = "http://test-host.example/au/blackout.xml";

					String noblackout = "http://test-host.example/au/noblackout.xml";

					EZJSONObject json = loadURL(noblackout);
					MediaRequest r = new MediaRequest();
					// The whole document is passed in, so the paths are looked up from its root
					// rather than from a media item.
					r.processMediaUrlResponseForBlackout(json);
					r.processMediaUrlResponseForLocation(json);
					json = loadURL(blackout);
					r = new MediaRequest();
					r.processMediaUrlResponseForBlackout(json);
					r.processMediaUrlResponseForLocation(json);

					Log.d("MediaRequest", "blackout test finished");

				} catch (Throwable t) {
					t.printStackTrace();
					Log.d(
							"MediaRequest",
							new StringBuilder(t.getClass().getName()).append(
									t.getMessage()).toString());
				}
			}

			private EZJSONObject loadURL(String url) throws Exception {
				URL u = new URL(url);
				InputStream is = u.openStream();

				XMLToJSON xml2json = new XMLToJSON(is);

				xml2json.parse();

				// The cast requires XMLToJSON to build an EZJSONObject.
				return (EZJSONObject) xml2json.getJSON();

			}

		}.start();
	}

}
