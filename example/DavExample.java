// Runs the library's jobs against a WebDAV folder, one printed line a step:
// java -cp target/classes:$(cat target/classpath.txt) example/DavExample.java URL USER PASSWORD
import app.api.DavResource;
import app.dav.DavClient;
import app.error.DavException;

import com.socialnmobile.dav.gson.ServerType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class DavExample {

    public static void main(String[] args) throws Exception {
        // Adds the slash only when it is missing, so a base given as .../dav or .../dav/ gives
        // .../dav/example/ either way; every later path is built on this folder.
        String folder = (args[0].endsWith("/") ? args[0] : args[0] + "/") + "example/";
        // Starts as TYPE_COMMON with no proxy selector; the real type is set once detection has
        // run.
        DavClient dav = new DavClient(ServerType.TYPE_COMMON, args[1], args[2], null, false, 0);
        try {
            int serverType = dav.detectServerType(args[0]);
            // Detection only returns the code; setServerType has to come before the uploads so
            // they send the modified time the way that type wants, for example as X-OC-Mtime for
            // TYPE_NEXTCLOUD or as the Date header for TYPE_NGINX.
            dav.setServerType(serverType);
            System.out.println("server type: " + serverType);
            dav.createDirectory(folder);
            System.out.println("created " + folder);
            byte[] text = "Hello, WebDAV!".getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, 14 for this text, not a character count.
            dav.putStream(folder + "hello.txt", new ByteArrayInputStream(text), "text/plain", false,
                    text.length, System.currentTimeMillis());
            System.out.println("uploaded hello.txt");
            Path file = Files.createTempFile("dav-example", ".txt");
            Files.writeString(file, "A local file.\n");
            dav.putFile(folder + "local.txt", file.toString(), System.currentTimeMillis(), false);
            System.out.println("uploaded local.txt");
            // Depth 1 returns the folder itself as well as its direct children, so the first line
            // printed is for example/ and the files follow it.
            for (DavResource resource : dav.listResources(folder, 1)) {
                System.out.println("listed " + resource.getName() + ", " + resource.getContentLength() + " bytes, "
                        + (resource.isDirectory() ? "folder" : "file") + ", modified " + resource.getModified());
            }
            // Closing the stream is left to the caller; try-with-resources closes it even when
            // reading fails.
            try (InputStream stream = dav.get(folder + "hello.txt").getStream()) {
                System.out.println("downloaded: " + new String(stream.readAllBytes(), StandardCharsets.UTF_8));
            }
            // With overwrite false the MOVE carries Overwrite F, so an existing renamed.txt is not
            // replaced.
            dav.moveResource(folder + "hello.txt", folder + "renamed.txt", false);
            System.out.println("renamed hello.txt to renamed.txt");
            dav.delete(folder);
            System.out.println("deleted " + folder);
        } catch (DavException e) {
            // The status is -1 when no HTTP answer came back, as on a failed TLS handshake.
            System.out.println("failed: status " + e.getStatusCode() + ", " + e.getMessage());
            System.exit(1);
        }
    }
}
