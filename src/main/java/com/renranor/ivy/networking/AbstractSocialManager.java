/*
 * Common contract for the upload services: a name, user and login state, web-based authorization,
 * logout, and an upload that returns a status message.
 */
package com.renranor.ivy.networking;

import javafx.scene.web.WebEngine;

public interface AbstractSocialManager {
    
    String name();

    String getUser();
    
    void logout();
    
    int authorize(WebEngine we);

    Boolean isLoggedIn();

    String getAuthURL();

    Boolean checkLogin();
    
    NetworkStatusMessage upload();
}
