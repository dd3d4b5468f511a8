package jp.co.talvito.stubs;

// FtpStandIn: a stand-in for the shop's FTP server (log upload), which cannot be had here.
// Apache FtpServer on 127.0.0.1 with one user, a password and a temporary home folder.
// The app's FtpSendLogsTask always connects to port 21: pass 21 to reach it from the app (needs root
// or CAP_NET_BIND_SERVICE); 0 takes a free port given by the OS.

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

public class FtpStandIn {

    private final FtpServer server;
    private final File home;

    public FtpStandIn(String user, String password, int port) throws IOException, FtpException {
        home = Files.createTempDirectory("ftp-standin").toFile();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        BaseUser u = new BaseUser();
        u.setName(user);
        u.setPassword(password);
        u.setHomeDirectory(home.getPath());
        u.setAuthorities(Collections.singletonList(new WritePermission()));
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        users.save(u);
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.setUserManager(users);
        server = factory.createServer();
    }

    public void start() throws FtpException {
        server.start();
    }

    public void stop() {
        server.stop();
    }

    public int port() {
        return ((DefaultFtpServer) server).getListener("default").getPort();
    }

    /** the user's home folder: the uploads land here */
    public File home() {
        return home;
    }
}
