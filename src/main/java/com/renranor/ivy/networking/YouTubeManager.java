/*
 * Connects the application to a YouTube account and uploads its rendered video. initialize loads
 * the OAuth client secrets from a classpath resource and any credential kept in a file store under
 * the user's home, then verifies it with checkLogin. For a new login, the UI opens getAuthURL, and
 * authorize(WebEngine) reads the code from the loaded page's title, exchanges it for a token,
 * stores it and calls checkLogin, which builds the API client and fetches the channel name. upload
 * sends the output file with its title, description and tags, and reports failures as an ERROR
 * status message rather than by throwing. The flow, credential, secrets and API client are static,
 * so every instance shares them; initialize must run first, and getAuthURL must run before the
 * code exchange because it sets the redirect URI.
 */
package com.renranor.ivy.networking;

import com.renranor.commons.logging.LogContext;
import com.renranor.ivy.model.AppContext;
import com.renranor.ivy.model.AudioMetadata;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.store.DataStore;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;
import com.google.common.collect.Lists;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.web.WebEngine;

public class YouTubeManager implements AbstractSocialManager {
	private AppContext appContext;
	/**
	 * API client built by checkLogin, set to null by logout and used by upload; it stays null
	 * until checkLogin has run.
	 */
	private static YouTube youtube;
	private static String name = "YouTube";
	private static final String APPLICATION_NAME = "Dio Editor";
	private static final File YOUTUBE_AUTH_STORE = new File(System.getProperty("user.home") + "/" + ".store/ytauth");
	private static FileDataStoreFactory dataStoreFactory;
	private static HttpTransport httpTransport;
	private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();
	private static GoogleClientSecrets clientSecrets;

	/**
	 * Credential store that the flow reads and writes under the key "user"; logout empties it so
	 * the next initialize finds no saved login.
	 */
	private static DataStore<StoredCredential> datastore;
	private static final List<String> scopes = Lists.newArrayList(
			"https://www.googleapis.com/auth/youtube.readonly",
			"https://www.googleapis.com/auth/youtube.upload"
			);
	private static GoogleAuthorizationCodeFlow flow;
	private static Reader clientSecretReader;

	/**
	 * Set by getAuthURL and sent again with the token request, where it must equal the URI given
	 * in the authorization URL.
	 */
	private static String redirectURI;

	private static Credential credential;

	private String username;

	/**
	 * Kept per instance, while the credential it describes is static and shared.
	 */
	private Boolean isLoggedIn = false;

	public YouTubeManager (AppContext appContext){
		this.appContext = appContext;
	}

	public void initialize() {
		// Each failing step is only printed and the method still returns, so later fields such as
		// flow or credential may be left unset.
		try {
			httpTransport = GoogleNetHttpTransport.newTrustedTransport();
			dataStoreFactory = new FileDataStoreFactory(YOUTUBE_AUTH_STORE);
			clientSecretReader = new InputStreamReader(YouTubeManager.class.getResourceAsStream("client_secret.json"));
			try {
				clientSecrets = GoogleClientSecrets.load(JSON_FACTORY, clientSecretReader);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			try {
				datastore = dataStoreFactory.getDataStore("ytauth");
			} catch (Throwable e) {
				e.printStackTrace();
			}
			flow = new GoogleAuthorizationCodeFlow.Builder(httpTransport, JSON_FACTORY, clientSecrets, scopes).setCredentialDataStore(datastore).build();

			// Gives null when no token is stored under "user"; checkLogin is then skipped and
			// isLoggedIn stays false until authorize succeeds.
			credential = flow.loadCredential("user");

			if(credential != null){
				checkLogin();
			}
		} catch (IOException e) {
			System.err.println(e.getMessage());
		} catch (Throwable t) {
			t.printStackTrace();
		}

	}

	@Override
	public void logout() {
		// Cleared before the store is emptied, so the instance reports logged out even if clearing
		// fails, though credential and youtube are then left set.
		isLoggedIn = false;
		try {
			datastore.clear();
			credential = null;
			youtube = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void authorize(String code) throws IOException{

		// Order matters: exchange the code, store the token under "user", reload it as a
		// Credential and only then verify it, so the stored login survives a restart.
		GoogleTokenResponse response = flow.newTokenRequest(code)
	            .setRedirectUri(redirectURI)
	            .execute();
		flow.createAndStoreCredential(response, "user");

		credential = flow.loadCredential("user");
		checkLogin();	         
	}

	@Override
	public Boolean isLoggedIn() {
		return isLoggedIn;
	}

	@Override
	public Boolean checkLogin() {
		// This object is used to make YouTube Data API requests.
		youtube = new YouTube.Builder(httpTransport, JSON_FACTORY, credential)
				.setApplicationName(APPLICATION_NAME)
				.build();

		ChannelListResponse response = null;

		try {
			YouTube.Channels.List request = youtube.channels().list("snippet");
			request.setMine(true);
			request.setFields("items/snippet");
			response = request.execute();
			try {
				LogContext.fine("Items: %s", response.getItems().toString());
				// The account name is the first channel's title; when the response has no item
				// list the resulting NullPointerException is caught and the name becomes "".
				username = response.getItems().get(0).getSnippet().getTitle();
			}catch (NullPointerException e) {
				e.printStackTrace();
				username = "";
			}

			// The login counts as valid once the request succeeds, even if no name was found.
			isLoggedIn = true;
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			LogContext.fine("Bad Credential");
			isLoggedIn = false;
			return false;
		}

	}

	@Override
	public NetworkStatusMessage upload(){
		FileInputStream mediaFile;
		try {
			mediaFile = new FileInputStream(appContext.getVideoOutputFile());
		} catch (FileNotFoundException e1) {
			return new NetworkStatusMessage("ERROR", "Could not find File");
		}
		LogContext.fine("Uploading Video: %s", appContext.videoOutputFileProperty());
		Video video = new Video();
		VideoStatus status = new VideoStatus();
		status.setPrivacyStatus("public");
		video.setStatus(status);
		VideoSnippet snippet = new VideoSnippet();

		LogContext.fine("Title: %s", appContext.getTitle());
		snippet.setTitle(appContext.getTitle());
		snippet.setDescription(appContext.getDescription());
		List<String> tags = new ArrayList<>();
		// Tags come from the metadata keywords split on single spaces, so "rock live" gives the
		// two tags "rock" and "live".
		for(String s : appContext.audioMetadataProperty().get().keywords.get().split(" ")){
			LogContext.fine("Tag: %s", s);
			tags.add(s);
		}
		snippet.setTags(tags);
		video.setSnippet(snippet);

		InputStreamContent mediaContent =
				new InputStreamContent("video/*", mediaFile);
		YouTube.Videos.Insert videoInsert;
		try {
			// The part list says which video resource parts the request covers and the response
			// returns.
			videoInsert = youtube.videos().insert("snippet,statistics,status", video, mediaContent);
		} catch (IOException e) {
			Closeables.closeQuietly(mediaFile);
			return new NetworkStatusMessage("ERROR", "Could not find File");
		}
		MediaHttpUploader uploader = videoInsert.getMediaHttpUploader();

		// Indicate whether direct media upload is enabled. A value of
		// "True" indicates that direct media upload is enabled and that
		// the entire media content will be uploaded in a single request.
		// A value of "False," which is the default, indicates that the
		// request will use the resumable media upload protocol, which
		// supports the ability to resume an upload operation after a
		// network interruption or other transmission failure, saving
		// time and bandwidth in the event of network failures.
		uploader.setDirectUploadEnabled(false);

		// Set the upload chunk size to 10MB.
		uploader.setChunkSize(10 * 1024 * 1024);

		// Only logs each state change; progress is not passed on to the task's progress or
		// message.
		MediaHttpUploaderProgressListener progressListener = new MediaHttpUploaderProgressListener(){
			public void progressChanged(MediaHttpUploader uploader) throws IOException {
				switch (uploader.getUploadState()) {
				case INITIATION_STARTED:
					LogContext.fine("Initiation Started");
					break;
				case INITIATION_COMPLETE:
					LogContext.fine("Initiation Completed");
					break;
				case MEDIA_IN_PROGRESS:
					LogContext.fine("Upload in progress");
					LogContext.fine("Uploaded: " + uploader.getNumBytesUploaded());
					break;
				case MEDIA_COMPLETE:
					LogContext.fine("Upload Completed!");
					break;
				case NOT_STARTED:
					LogContext.fine("Upload Not Started!");
					break;
				}
			}
		};
		uploader.setProgressListener(progressListener);

		Video returnedVideo = null;

		try {
			// Blocks until the last chunk is sent, which is why the upload runs on a background
			// task.
			returnedVideo = videoInsert.execute();
		} catch (IOException e) {
			e.printStackTrace();
			return new NetworkStatusMessage("ERROR" , "Could Not Upload to YouTube");
		}

		LogContext.fine("Success! Video ID: %s", returnedVideo.getId());
		return new NetworkStatusMessage("OK" , "Upload Success!");
	}

	@Override
	public String getUser() {
		return username;
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public int authorize(WebEngine webEngine) {
		String title = webEngine.getTitle();
		// the page title carries the authorization code, so it is not logged
		LogContext.fine("Authorization page loaded");
		// A page whose title lacks "code" counts as not yet authorized; the caller may try again
		// on the next page load.
		if(title.contains("code")){
			String code = title.split(" ")[1].split("=")[1];
			LogContext.fine("Success: authorization code received");

			try {
				authorize(code);
			} catch (IOException e) {
				e.printStackTrace();
				return 1;
			}
			return 0;

		}
		return 1;
	}

	@Override
	public String getAuthURL() {
		// Uses the first redirect URI in the client secrets and keeps it for the later token
		// exchange, so it needs initialize to have loaded the secrets.
		redirectURI = clientSecrets.getDetails().getRedirectUris().get(0);
		return flow.newAuthorizationUrl().setRedirectUri(redirectURI).build();
	}



}
