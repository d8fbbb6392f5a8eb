package com.renranor.ivy.networking;

import com.renranor.commons.logging.LogContext;
import com.renranor.ivy.model.AppContext;
import com.renranor.ivy.util.PropertiesUtil;
import com.dropbox.core.DbxAccountInfo;
import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxClient;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxWebAuthNoRedirect;
import com.dropbox.core.DbxWriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import javafx.scene.web.WebEngine;

/**
 * Handles connection, uploading and logging in with this Dropbox client.
 * 
 *
 */
public class DropBoxManager implements AbstractSocialManager {
    
    private static final String app_key = "YOUR_DROPBOX_APP_KEY";
    private static final String app_secret = "YOUR_DROPBOX_APP_SECRET";
    private DbxClient client;
    private DbxAccountInfo clientInfo;
    private DbxRequestConfig config;
    private DbxWebAuthNoRedirect webAuth;
    private String token;
    private Boolean isLoggedIn = false;
    
    private ArrayList<File> files = new ArrayList<>();
    
    private static final String name = "Dropbox";

    public DropBoxManager(AppContext appContext) {
        config = new DbxRequestConfig("Dio Eitor", Locale.getDefault().toString());
    }

    /**
     * Attempts to authorize the user with this Dropbox client.
     * 
     * @param authCode - The authorization code as a String.
     */
    public void authorizeCode(String authCode) {
        try {
            token = webAuth.finish(authCode).accessToken;
            PropertiesUtil.store("db_auth_key", token);
            client = new DbxClient(config, token);
            clientInfo = client.getAccountInfo();
            isLoggedIn = true;
        } catch (DbxException e) {
            e.printStackTrace();
            
        }
    }

    private void uploadFile(File myFile) throws IOException, DbxException {
        FileInputStream inputStream = new FileInputStream(myFile);
        try {
            String fileName = myFile.getName();
            String serverPath = "/" + fileName;
            client.uploadFile(serverPath, DbxWriteMode.add(), myFile.length(), inputStream);
        } finally {
            inputStream.close();
        }
    }

    @Override
    public NetworkStatusMessage upload() {
        Iterator<File> allFiles = files.iterator();
        try {
            while (allFiles.hasNext()) {
                uploadFile(allFiles.next());
            }
            return new NetworkStatusMessage("OK", "Upload Success!");
        } catch (IOException | DbxException ex) {
            ex.printStackTrace();
            return new NetworkStatusMessage("ERROR", "Could not Upload to Dropbox.");
        }
    }

    /**
     * Adds a file to the list of files which are waiting to be uploaded.
     * 
     * @param file - The file as a File object.
     */
    public void addUploadFile(File file) {
        files.add(file);
    }

    /**
     * Gets all pending files.
     * 
     * @return files - Returns an ArrayList of Files.
     */
    public ArrayList<File> getUploadFiles() {
        return files;
    }

    /**
     * Empties the list of pending files.
     */
    public void emptyFileList() {
        files.clear();
    }

    /**
     * Checks whether the Dropbox client is still logged in.
     * 
     * @return Returns true if the client is logged in, otherwise returns false.
     */
    @Override
    public Boolean checkLogin() {
        token = PropertiesUtil.read("db_auth_key");
        if (token != null) {
            client = new DbxClient(config, token);
            try {
                clientInfo = client.getAccountInfo();
                isLoggedIn = true;
                return true;
            } catch (DbxException.InvalidAccessToken e) {
                LogContext.fine("Token Invalid");
                isLoggedIn = false;
                return false;
            } catch (DbxException e) {
                e.printStackTrace();
                isLoggedIn = false;
                return false;
            }
        }
        return false;
    }

    /**
     * Gets a Boolean message whether the user is already logged in.
     * 
     * @return Returns true if logged in, else false.
     */
    @Override
    public Boolean isLoggedIn() {
        return isLoggedIn;
    }

    /**
     * returns the client's name.
     * 
     * @return Returns a String with the name of the client.
     */
    @Override
    public String name() {
        return name;
    }

    @Override
    public String getUser() {
        return clientInfo.displayName;
    }
    
    @Override
    public void logout() {
        PropertiesUtil.remove("db_auth_key");
        client = null;
        isLoggedIn = false;
    }

    @Override
    public int authorize(WebEngine we) {
        if (we.getLocation().contains("https://www.dropbox.com/1/oauth2/authorize_submit")) {
            authorizeCode(we.getDocument().getElementById("auth-code").getTextContent());
            return isLoggedIn ? 0 : 1;
        }
        return 1;
    }

    @Override
    public String getAuthURL() {
        DbxAppInfo appInfo = new DbxAppInfo(app_key, app_secret);
        webAuth = new DbxWebAuthNoRedirect(config, appInfo);
        return webAuth.start();
    }

}
