/*
 * Holds the parameters of a media-service request and the fields of its answer, and builds the
 * request's query strings from them. Callers fill it through setters. makeAudioUrl joins the
 * content, event, device, session and identity fields as name=value pairs, and makeVideoUrl
 * extends that same string with the platform and location fields. Both go through append, which
 * drops null fields and percent-encodes each value, so the order of the append calls fixes the
 * order of parameters.
 */
package com.brivovex.mobile.android.gameday.data;

import android.net.Uri;

/**
 * A media-service (op-findUserVerifiedEvent) request for a game's audio or video, and the answer
 * that MediaRequest parses into it.
 */
public class MediaFrameworkAudioUrlReqRes {
	private String contentId;
	private String eventId;
	private String subject;
	private String deviceId;
	private String playbackScenario;
	private String platform;
	private String sessionKey;
	private String identityPointId;
	private String fingerprint;
	private String emailAddress;
	private String countryCode;
	private String postalCode;
	/**
	 * url, mediaState, blackoutStatus, authStatus, statusCode and emailAddress are read by neither
	 * query builder; only their getters expose them.
	 */
	private String url;
	private String mediaState;
	private String blackoutStatus;
	private MediaFrameworkStatus.AuthStatus authStatus;
	private String statusCode;
	/**
	 * Boxed so that an unset coordinate stays null and append leaves it out, while a coordinate of
	 * 0.0 that was set is still sent.
	 */
	private Double latitude;
	private Double longitude;

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public String getContentId() {
		return contentId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getEventId() {
		return eventId;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setPlaybackScenario(String playbackScenario) {
		this.playbackScenario = playbackScenario;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public void setIdentityPointId(String identityPointId) {
		this.identityPointId = identityPointId;
	}

	public String getIdentityPointId() {
		return identityPointId;
	}

	public void setFingerprint(String fingerprint) {
		this.fingerprint = fingerprint;
	}

	public String getFingerprint() {
		return fingerprint;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setMediaState(String mediaState) {
		this.mediaState = mediaState;
	}

	public String getMediaState() {
		return mediaState;
	}

	public void setBlackoutStatus(String blackoutStatus) {
		this.blackoutStatus = blackoutStatus;
	}

	public String getBlackoutStatus() {
		return blackoutStatus;
	}

	public void setAuthStatus(MediaFrameworkStatus.AuthStatus authStatus) {
		this.authStatus = authStatus;
	}

	public MediaFrameworkStatus.AuthStatus getAuthStatus() {
		return authStatus;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public String getStatusCode() {
		return statusCode;
	}

	/**
	 * The primitive argument is autoboxed, so once this is called the coordinate can't return to
	 * null and appears in every later makeVideoUrl.
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * The query string of the audio request; unset fields are left out.
	 */
	public String makeAudioUrl() {
		StringBuilder query = new StringBuilder();
		// With contentId "123", deviceId "abc" and every other field null, the result is
		// "contentId=123&deviceId=abc".
		append(query, "contentId", contentId);
		append(query, "eventId", eventId);
		append(query, "subject", subject);
		append(query, "deviceId", deviceId);
		append(query, "playbackScenario", playbackScenario);
		append(query, "sessionKey", sessionKey);
		append(query, "identityPointId", identityPointId);
		append(query, "fingerprint", fingerprint);
		return query.toString();
	}

	/**
	 * The audio request's query string with the platform and the viewer's location added.
	 */
	public String makeVideoUrl() {
		// Starting from the audio string puts every audio parameter first, and append adds '&'
		// before platform because the builder is already non-empty, unless all audio fields were
		// null.
		StringBuilder query = new StringBuilder(makeAudioUrl());
		append(query, "platform", platform);
		// Double.toString gives text such as "40.75", and Uri.encode leaves digits, '.' and '-' as
		// they are, so coordinates appear unescaped.
		append(query, "latitude", latitude);
		append(query, "longitude", longitude);
		append(query, "postalCode", postalCode);
		append(query, "countryCode", countryCode);
		return query.toString();
	}

	/**
	 * Skips null only, so an empty string still yields "name=". The '&' goes before every pair but
	 * the first, judged by the builder's length, and only the value is encoded, so names must
	 * already be URL-safe.
	 */
	private static void append(StringBuilder query, String name, Object value) {
		if (value != null) {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(name).append('=').append(Uri.encode(value.toString()));
		}
	}
}
