// Stand-in for the cloud's SFTP server (can't be had here), on Apache MINA SSHD. It takes the
// credentials the API stand-in hands out and serves a folder of its own, in which
// /var/www/html/mente/users/<userId>/1/ exists for each user of stubs/cloud-seed.json.
// Run alone: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.SftpStandIn [-Dport=2222]
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

public class SftpStandIn {

    private final SshServer server;
    public final Path root;

    public SftpStandIn(int port) throws IOException {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(CloudApi.SEED)), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject credentials = seed.getAsJsonObject("sftp");
        root = Files.createTempDirectory("sftp-stand-in");
        for (JsonElement user : seed.getAsJsonArray("users")) {
            Files.createDirectories(root.resolve("var/www/html/mente/users/" + user.getAsJsonObject().get("ID").getAsInt() + "/1"));
        }
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(root.resolveSibling(root.getFileName() + ".hostkey")));
        server.setPasswordAuthenticator((username, password, session) ->
                username.equals(credentials.get("Username").getAsString()) && password.equals(credentials.get("Password").getAsString()));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.start();
    }

    public int port() {
        return server.getPort();
    }

    public void stop() throws IOException {
        server.stop(true);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        SftpStandIn sftp = new SftpStandIn(Integer.getInteger("port", 2222));
        System.out.println("SFTP stand-in on 127.0.0.1:" + sftp.port() + ", serving " + sftp.root);
        Thread.currentThread().join();
    }
}
