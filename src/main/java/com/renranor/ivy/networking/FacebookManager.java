package com.renranor.ivy.networking;

import com.renranor.commons.logging.LogContext;
import com.renranor.ivy.model.AppContext;
import com.renranor.ivy.util.PropertiesUtil;

import facebook4j.Account;
import facebook4j.Facebook;
import facebook4j.FacebookException;
import facebook4j.FacebookFactory;
import facebook4j.Media;
import facebook4j.ResponseList;
import facebook4j.User;
import facebook4j.VideoUpdate;
import facebook4j.auth.AccessToken;

import java.util.HashMap;

import javafx.scene.web.WebEngine;

/**
 * Handles logging in with Facebook and uploading videos to it.
 * 
 *
 */
public class FacebookManager implements AbstractSocialManager {

    private static final String TEST_APP_ID = "YOUR_FACEBOOK_TEST_APP_ID";
    private static final String LIVE_APP_ID = "YOUR_FACEBOOK_APP_ID";
    private static final String AUTH_URL = "https://www.facebook.com/dialog/oauth?";
    private static final String REDIRECT_URI = "https://www.facebook.com/connect/login_success.html";
    private static final String REQUEST_TYPE = "token";
    private static final String GRANTS = "public_profile,publish_actions,manage_pages";
    private Facebook facebook;
    private AppContext appContext;
    private Boolean isLoggedIn = false;
    private User user;
    private HashMap<String, String> sitesMap = null;

    private static final String name = "Facebook";

    /**
     * The constructor intialises the facebook session
     * 
     * @param appContext 
     */
    public FacebookManager(AppContext appContext) {
        this.appContext = appContext;
        facebook = new FacebookFactory().getInstance();
        facebook.setOAuthAppId(LIVE_APP_ID, "");
    }

    /**
     * This destroys all keys related to this facebook user.
     * 
     */
    @Override
    public void logout() {
        user = null;
        facebook.setOAuthAccessToken(null);
        facebook.shutdown();
        PropertiesUtil.remove("fb_auth_key");
        isLoggedIn = false;
        facebook = new FacebookFactory().getInstance();
        facebook.setOAuthAppId(LIVE_APP_ID, "");
    }

    /**
     * Gets the Logout URL for facebook.
     * 
     * @return URL -The URL to logout.
     */
    public String getLogoutURL() {
        return "https://www.facebook.com/logout.php?next=" + REDIRECT_URI + "&access_token=" + PropertiesUtil.read("fb_auth_key");
    }

    /**
     * Sets the access token which will be used when making a request from facebook servers.
     * 
     * @param accessToken 
     */
    public void setToken(String accessToken) {
        AccessToken token = new AccessToken(accessToken);
        facebook.setOAuthAccessToken(token);
    }

    /**
     * This method makes a request to the facebook server to upload the file.
     * It uploads the file from the local filesystem.
     * 
     * @return NetworkStatusMessage - This indicates whether the upload was successfull.
     */
    @Override
    public NetworkStatusMessage upload() {

        Media media = new Media(appContext.videoOutputFileProperty().get());
        VideoUpdate update = new VideoUpdate(media);
        update.setDescription(appContext.getDescription());
        update.setTitle(appContext.getTitle());
        try {
            facebook.postVideo(update);
            return new NetworkStatusMessage("OK", "Upload Success!");
        } catch (FacebookException e) {
            e.printStackTrace();
            return new NetworkStatusMessage("ERROR", e.getErrorMessage());
        }
    }

    /**
     * This method verifies weather the user is still logged in.
     * The access token is cached on the local filesystem.
     * 
     * @return Boolean - True if the user is still logged in.
     */
    @Override
    public Boolean checkLogin() {
        String accessToken = PropertiesUtil.read("fb_auth_key");
        if (accessToken != null) {
            LogContext.fine("Key was not destroyed");
            setToken(accessToken);
            try {
                user = facebook.getMe();

                sitesMap = new HashMap<>();
                sitesMap.put("My Page", accessToken);

                ResponseList<Account> accounts = facebook.accounts().getAccounts();
                for (int i = 0; i < accounts.size(); i++) {
                    sitesMap.put(accounts.get(i).getName(), accounts.get(i).getAccessToken());
                }

                isLoggedIn = true;
                return true;

            } catch (FacebookException ex) {
                ex.printStackTrace();
                isLoggedIn = false;
                return false;
            }
        }
        isLoggedIn = false;
        return false;
    }

    /**
     * Gets the truth status on login.
     * 
     * @return Boolean
     */
    @Override
    public Boolean isLoggedIn() {
        return isLoggedIn;
    }

    /**
     * Gets the Array of loaded Facebook sites.
     * 
     * @return sitesMap - The HashMap of sites. 
     */
    public HashMap<String, String> getSites() {
        return sitesMap;
    }

    /**
     * Gets the name of the loaded user on facebook.
     * 
     * @return String user name
     */
    @Override
    public String getUser() {
        return user.getName();
    }

    /**
     * Gets the name of the client based on the facebook implementation.
     * 
     * @return String - The name of the client.
     */
    @Override
    public String name() {
        return name;
    }

    /**
     * Takes the access token from the login redirect and checks the login with it.
     * 
     * @return int - 0 if the user is logged in, otherwise -1.
     */
    @Override
    public int authorize(WebEngine we) {
        String location = we.getLocation();
        // the fragment may hold the access token, so it is not logged
        LogContext.fine("Location %s", location.split("#")[0]);
        if (location.contains(REDIRECT_URI) && location.contains("#access_token=")) {
            String accessToken = location.split("#")[1].split("=")[1].split("&")[0];
            PropertiesUtil.store("fb_auth_key", accessToken);

            setToken(accessToken);
            if (checkLogin()) {
                return 0;
            }
        }
        return -1;
    }

    /**
     * Gets the URL which will be used for authenticating the user to the facebook system.
     * 
     * @return String - The URL for authenticating purposes.
     */
    @Override
    public String getAuthURL() {

        return AUTH_URL + "client_id=" + LIVE_APP_ID + "&redirect_uri=" + REDIRECT_URI + "&response_type=" + REQUEST_TYPE + "&scope=" + GRANTS;
    }
}
