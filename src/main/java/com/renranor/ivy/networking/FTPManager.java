package com.renranor.ivy.networking;

import com.renranor.commons.logging.LogContext;
import com.renranor.ivy.util.PropertiesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.web.WebEngine;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.Selectors;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;

/**
 * This class defines the FTPManager which is used to provide methods to upload
 * files to an FTP server, SFTP server or secure FTP server.
 * 
 *
 */
public class FTPManager implements AbstractSocialManager {

     /**
     * This enum holds the protocols which we have currently implemented.
     */
    public  enum PROTOCOL {

        /**
         * The FTP protocol.
         */
        FTP,

        /**
         * The secure FTP protocol (File Transfer Protocol Security).
         */
        FTPS,

        /**
         * The secure shell FTP protocol (SSH File Transfer Protocol).
         */
        SFTP
    }

    public ObjectProperty<Boolean> homeIsRoot = new SimpleObjectProperty<>(true);
    private FTPClient client;
    private static final FTPClientConfig config = new FTPClientConfig();
    private String host;
    private String user;
    private String password;
    private String directory = "/";
    private String port;
    private String friendlyName;
    private PROTOCOL protocol;
    private Boolean isInitialized = false;
    private Boolean isChanged = false;
    private ArrayList<File> targetFiles = new ArrayList<>();

    /**
     * This constructor retrieves values in the file properties of this class.
     */
    public FTPManager() {
        isInitialized = retrieve();
    }

    /**
     * Retrieves from the properties file the following:
     * user, friendly name, host, password, directory, port, and protocol.
     * 
     * @return role - Returns true if a user is stored in the properties file, otherwise
     * returns false.
     */
     private boolean retrieve(){
        user = PropertiesUtil.read("ftp_user");
        if (user != null) {
            friendlyName = PropertiesUtil.read("ftp_name");
            host = PropertiesUtil.read("ftp_host");
            password = PropertiesUtil.read("ftp_pass");
            directory = PropertiesUtil.read("ftp_dir");
            if (directory == null){
                directory = "/";
            }
            port = PropertiesUtil.read("ftp_port");
            try {
                final String proto = PropertiesUtil.read("ftp_proto");
                protocol = PROTOCOL.valueOf(proto);
            } catch (NullPointerException | IllegalArgumentException e) {
                //Protocol unknown
            }
           
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes the following details to our properties file:
     * user, friendly name, host, password, directory, port, and protocol.
     */
    public void store(){
        PropertiesUtil.store("ftp_name", friendlyName);
        PropertiesUtil.store("ftp_user", user);
        PropertiesUtil.store("ftp_host", host);
        PropertiesUtil.store("ftp_pass", password);
        PropertiesUtil.store("ftp_dir", directory);
        PropertiesUtil.store("ftp_port", port);
        PropertiesUtil.store("ftp_proto", protocol.toString());
    }

    /**
     * Initializes  the user's login and connection details.
     * 
     * @param name1 - The friendly name.
     * @param host1 - The host.
     * @param user1 - The user.
     * @param pass - The password.
     * @param dir - The directory on the host.
     * @param port1 - The port number as a string.
     * @param protocol1 - The protocol as a PROTOCOL (ENUM).
     * @return role - Returns true.
     */
    public Boolean init(String name1, String host1, String user1, String pass, String dir, String port1, PROTOCOL protocol1) {
        host = host1;
        user = user1;
        password = pass;
        directory = dir;
        port = port1;
        protocol = protocol1;
        friendlyName = name1;
        return true;
    }

    /**
     * Returns the host.
     * 
     * @return host - The host as a String.
     */
    public String getHost() {
        return host;
    }

    /**
     * Returns the user.
     * 
     * @return user - The user as a String.
     */
    @Override
    public String getUser() {
        return user;
    }

    /**
     * Returns the directory.
     * 
     * @return directory - The directory as a String.
     */
    public String getDirectory() {
        return directory;
    }

    /**
     * Returns the port used either SFTP or FTP or FTPS.
     * 
     * @return port - The port as a String.
     */
    public String getPort() {
        return port;
    }

    /**
     * Returns a semi-descriptive nam given to this conection.
     * 
     * @return friendlyName - The friendly name as a String.
     */
    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * Returns the password used for the user.
     * 
     * @return password - The password as a String.
     */
    public String getPassword() {
        return password;
    }

    /**
     * This is the protocol currently being used.
     * 
     * @return protocol - The protocol as a PROTOCOL ENUM.
     */
    public PROTOCOL getProtocol() {
        return protocol;
    }

    /**
     * Checks if this has been initialised.
     * 
     * @return isInitialised - Returns true if initialised, otherwise returns false.
     */
    public Boolean isInitialized() {
        return isInitialized;
    }
    
    /**
     * Sets the host address.
     * 
     * @param str - The host as a String.
     */
    public void setHost(String str) {
        host = str;
    }
    
    /**
     * Sets the user.
     * 
     * @param str - The user as a String.
     */
    public void  setUser(String str) {
         user = str;
    }

    /**
     * Sets the password to be used for connection.
     * 
     * @param str - The password as a String.
     */
    public void setPassword(String str) {
         password = str;
    }

    /**
     * Sets the Port number.
     * 
     * @param str - The port number as a String.
     */
    public void setPort(String str) {
        port = str;
    }
    
    /**
     * Set the protocol which will be used.
     * 
     * @param str - The protocol as a String.
     */
    public void setProtocol(String str) {
        protocol = PROTOCOL.valueOf(str);
    }

    /**
     * Sets the friendly name for the profile.
     * 
     * @param str - The friendly name as a String.
     */
    public void setFriendlyName(String str) {
        friendlyName = str;
    }

    /**
     * Sets the directory.
     * 
     * @param str - The directory as a String.
     */
    public void setDirectory(String str) {
        directory = str;
    }
    
     /**
     * This first checks which server protocol is being used, the either initialises the adequate client
     * defined by (org.apache.commons.net.ftp).
     * Once connected it attempts to login to the user's server and then
     * sets some default values such as timeouts and file type.
     * 
     * @return N/A - This returns a NetworkStatusMessage.
     * @throws SocketException - If a socket cannot be opened to the server.
     * @throws IOException - If an I/O error occurs when connecting to the server.
     */
    public NetworkStatusMessage connect() throws SocketException, IOException {
        //Use FTP or FTPS commons.net.ftp protocol
        switch (protocol) {
            case FTP:
                client = new FTPClient();
                client.configure(config);
                break;
            case FTPS:
                client = new FTPSClient();
                client.configure(config);
                break;
        }

        //This is a common try-catch block which attempts to connect through any of the above open protocols.
        try {
            client.connect(host, Integer.parseInt(port));

            // After connection attempt, you should check the reply code to verify
            // success.
            int reply = client.getReplyCode();

            if (FTPReply.isPositiveCompletion(reply)) {
            } else {
                // We failed to connect
                client.disconnect();
                return new NetworkStatusMessage("ERROR", "Host is not Responding");

            }
            // Send command to server
            if (client.login(user, password)) {
            } else {
                client.disconnect();
                return new NetworkStatusMessage("ERROR", "Username or Password is Incorrect.");
            }

            client.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
            client.setFileType(FTP.BINARY_FILE_TYPE);
            client.setControlKeepAliveTimeout(300);
            client.enterLocalPassiveMode();
            return new NetworkStatusMessage("OK", "Upload Success!");
        } catch (Exception e) {
            client.disconnect();
            return new NetworkStatusMessage("ERROR", "Uploading to FTP Failed");
        }
    }

    /**
     * This method uploads the files from our target file list to the server,
     * stopping after the first successful upload.
     * @return N/A - This method returns a NetworkStatusMessage.
     */
    @Override
    public NetworkStatusMessage upload() {
        Iterator<File> iter = targetFiles.iterator();
        while (iter.hasNext()) {
            File tempItem = iter.next();

            LogContext.fine("%s", tempItem.getAbsolutePath());

            Boolean postingSuccess = false;
            try {
                final FileInputStream is = new FileInputStream(tempItem);
                //SELECT PROTOCOL
                switch (protocol) {
                    //FTP OR FTPS
                    case FTP:
                    case FTPS:
                        final NetworkStatusMessage status = connect();
                        if (status.getStatus() == "OK") {
                            try {
                                if (directory.isEmpty() || client.changeWorkingDirectory(directory))
                                    postingSuccess = client.storeFile(tempItem.getName(), is);
                            } catch (Exception e) {
                                is.close();
                                client.disconnect();
                                return new NetworkStatusMessage("ERROR", e.getMessage());
                            }
                            this.disconnect();
                        } else {
                            is.close();
                            return status;
                        }
                        break;
                    //SFTP
                    case SFTP:
                        StandardFileSystemManager manager = new StandardFileSystemManager();
                        try {
                            manager.init();

                            // Create remote file object  
                            FileSystemOptions opts = new FileSystemOptions();
                            SftpFileSystemConfigBuilder.getInstance().setStrictHostKeyChecking(opts, "yes");
                            if (homeIsRoot.get()) {
                                SftpFileSystemConfigBuilder.getInstance().setUserDirIsRoot(opts, true);
                            } else {
                                SftpFileSystemConfigBuilder.getInstance().setUserDirIsRoot(opts, false);
                            }
                            SftpFileSystemConfigBuilder.getInstance().setSessionTimeoutMillis(opts, 10000);

                            char[] reserved = {':', '@', '/', '?'};
                            String uri = "sftp://" + UriParser.encode(user, reserved) + ":" + UriParser.encode(password, reserved) + "@" + host + ":" + port + "/" + directory + "/" + tempItem.getName();
                            FileObject localFile = manager.resolveFile(tempItem.getAbsolutePath());
                            FileObject remoteFile = manager.resolveFile(uri, opts);

                            // Copy local file to sftp server  
                            remoteFile.copyFrom(localFile, Selectors.SELECT_SELF);

                            postingSuccess = true;
                        } catch (FileSystemException ex) {
                            ex.printStackTrace();
                            postingSuccess = false;
                            is.close();
                            return new NetworkStatusMessage("ERROR", ex.getMessage());
                        } finally {
                            manager.close();
                        }
                        break;
                }
                is.close();

                if (postingSuccess) {
                    return new NetworkStatusMessage("OK", "OK");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return new NetworkStatusMessage("ERROR", e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                return new NetworkStatusMessage("ERROR", e.getMessage());
            }
        }
        return new NetworkStatusMessage("ERROR", "Could not upload File.");
    }

    /**
     * Disconnects this FTPClient from the server closing all connections.
     * Logs out from the ftpFile system.
     * 
     * @throws IOException - If an I/O error occurs during disconnection.
     */
    public void disconnect() throws IOException {
        client.logout();
        client.disconnect();
    }

    /**
     * Returns whether this server profile has been changed.
     * 
     * @return - Returns true if the profile has been changed.
     */
    public Boolean getIsChanged() {
        return isChanged;
    }

    /**
     * Sets whether this server profile has been changed.
     * 
     * @param bool - Whether the profile has been changed.
     */
    public void setIsChanged(Boolean bool) {
        isChanged = bool;
    }

    /**
     * Nulls the name. No action.
     * 
     * @return N/A - Nulls. No useful object.
     */
    @Override
    public String name() {
        return null;
    }

    /**
     * No implementation for logout.
     */
    @Override
    public void logout() {
    }

    /**
     * No implementation for authorize user.
     * 
     * @return N/A - Nothing is returned. No useful value.
     */
    @Override
    public int authorize(WebEngine we) {
        return 0;
    }
    
    /**
     * Returns null, no implementation.
     * 
     * @return N/A - Nothing is returned. No useful value.
     */
    @Override
    public Boolean isLoggedIn() {
        return null;
    }
    
    /**
     * Returns null, no implementation.
     * 
     * @return N/A - Nothing is returned. No useful value.
     */
    @Override
    public String getAuthURL() {
        return null;
    }
    
    /**
     * This returns null. No implementation.
     * 
     * @return N/A - Nothing is returned. No useful value.
     */
    @Override
    public Boolean checkLogin() {
        return null;
    }

    /**
     * Returns the files for this server profile.
     * 
     * @return targetFiles - Returns the target files as ArrayList of Files.
     */
    public ArrayList<File> getTargetFile() {
        return targetFiles;
    }

    /**
     * Adds the files to this server profile.
     * 
     * @param file - The file to be added is passed through to be added to the current cache of files.
     */
    public void addTargetFile(File file) {
        targetFiles.add(file);
    }

    /**
     * Empties the list of files for this server profile.
     */
    public void emptyFileList() {
        targetFiles.clear();
    }

}
