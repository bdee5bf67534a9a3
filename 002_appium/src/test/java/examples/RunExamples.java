package examples;

import com.torlelin.standin.CloudServer;

import java.nio.file.Files;

/** Starts the stand-in cloud on a free port and runs both examples against it with user alice's access key. */
public class RunExamples {

    public static void main(String[] args) throws Exception {
        CloudServer server = CloudServer.start(0, Files.createTempDirectory("standin"));
        try {
            String[] urlAndKey = { server.getUrl(), "ak-alice-9b27e0c4d61f3a85" };
            GridClientExample.main(urlAndKey);
            SeeTestClientExample.main(urlAndKey);
        } finally {
            server.stop();
        }
    }
}
