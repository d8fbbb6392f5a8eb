package com.renranor.ivy.networking;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.List;
import java.util.Random;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.UnknownCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FTPManager uploads to real FTP and SFTP servers on 127.0.0.1, set up as the FTP page does. */
public class FtpUploadTest {

    @TempDir
    Path dir;

    /** A file to send, and the server's home with the "uploads" folder the upload goes to. */
    private File localFile() throws Exception {
        // The fixed seed 7 gives the same 200,000 bytes on every run, so a mismatch points at the
        // transfer.
        byte[] data = new byte[200_000];
        new Random(7).nextBytes(data);
        // The upload targets the existing folder "uploads" relative to the user's home, so it is
        // created first.
        Files.createDirectories(dir.resolve("home/uploads"));
        return Files.write(dir.resolve("clip.m4a"), data).toFile();
    }

    private static FTPManager manager(String protocol, int port, File file) {
        FTPManager ftp = new FTPManager();
        ftp.setHost("127.0.0.1");
        ftp.setUser("tester");
        ftp.setPassword("secret");
        ftp.setPort(String.valueOf(port));
        ftp.setProtocol(protocol);
        ftp.setDirectory("uploads");
        ftp.addTargetFile(file);
        return ftp;
    }

    private void assertArrived(File file) throws Exception {
        // The local bytes must equal those of the same-named file under home/uploads.
        assertArrayEquals(Files.readAllBytes(file.toPath()),
                Files.readAllBytes(dir.resolve("home/uploads").resolve(file.getName())));
    }

    /** Starts an FTP server on 127.0.0.1 at a free port, with the user tester/secret at home. */
    public static DefaultFtpServer startFtpServer(Path home) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port. ftpUpload reads it back through getListener.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("tester");
        user.setPassword("secret");
        user.setHomeDirectory(home.toString());
        // WritePermission is the only authority given, and storing the upload depends on it.
        user.setAuthorities(List.of(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);
        // The cast gives access to getListener, which the test uses to learn the chosen port.
        DefaultFtpServer server = (DefaultFtpServer) factory.createServer();
        server.start();
        return server;
    }

    @Test
    void ftpUpload() throws Exception {
        File file = localFile();
        DefaultFtpServer server = startFtpServer(dir.resolve("home"));
        try {
            int port = server.getListener("default").getPort();
            NetworkStatusMessage status = manager("FTP", port, file).upload();
            assertEquals("OK", status.getStatus(), status.getMessage());
            assertArrived(file);
        } finally {
            // Stopping in finally closes the port even when an assertion fails.
            server.stop();
        }
    }

    @Test
    void sftpUpload() throws Exception {
        File file = localFile();
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        // The host key is generated into the temporary folder and read back below for known_hosts.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey.ser")));
        // Only tester with the URI-reserved password is accepted, so the upload passes only if
        // FTPManager sends that password intact.
        sshd.setPasswordAuthenticator((name, password, session) -> "tester".equals(name) && "p@ss/w:rd%".equals(password));
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // SFTP only: exec ends at once with an error, so VFS's "id -u" probe does not wait forever
        sshd.setCommandFactory(UnknownCommandFactory.INSTANCE);
        // Rooting the virtual file system at home makes "uploads" resolve to the same folder
        // assertArrived reads.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(dir.resolve("home")));
        sshd.start();
        try {
            // the SFTP code checks host keys strictly against $HOME/.ssh/known_hosts
            PublicKey hostKey = sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic();
            Path knownHosts = Path.of(System.getProperty("user.home"), ".ssh", "known_hosts");
            Files.createDirectories(knownHosts.getParent());
            // This replaces any existing known_hosts with one line, in the [host]:port form used
            // when the port is not 22.
            Files.writeString(knownHosts, "[127.0.0.1]:" + sshd.getPort() + " " + PublicKeyEntry.toString(hostKey) + "\n");

            // a password with characters that URIs reserve
            FTPManager sftp = manager("SFTP", sshd.getPort(), file);
            // This replaces the "secret" password that manager sets.
            sftp.setPassword("p@ss/w:rd%");
            NetworkStatusMessage status = sftp.upload();
            assertEquals("OK", status.getStatus(), status.getMessage());
            assertArrived(file);
        } finally {
            // The true flag stops the server at once rather than waiting for sessions to close.
            sshd.stop(true);
        }
    }
}
