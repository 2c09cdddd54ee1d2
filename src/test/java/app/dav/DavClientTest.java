/*
 * Drives DavClient against a local MockWebServer. Each test queues canned responses, makes client
 * calls, then takes the recorded requests in order to check methods, headers and bodies. The
 * server answers in queue order, so a test's enqueue order must match the order of its requests,
 * including retries and authentication round trips. Helpers build multistatus XML, switch the
 * server to HTTPS with a self-signed certificate, and route every host through the server as a
 * tunnelling proxy so calls to the Yandex hosts land locally. tearDown shuts the server after each
 * test.
 */
package app.dav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.api.DavResource;
import app.error.DavException;
import app.stream.StreamResponse;

import com.socialnmobile.dav.gson.ServerType;
import com.socialnmobile.dav.gson.YandexDisk;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.namespace.QName;

import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import okhttp3.Credentials;
import okhttp3.Protocol;
import okhttp3.internal.http2.ErrorCode;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DavClientTest {

    /**
     * Passed to every client built in these tests.
     */
    private static final long TIMEOUT = 5000;
    /**
     * Uses the HTTP date form that getModified parses.
     */
    private static final String MODIFIED = "Wed, 16 Dec 2026 10:00:00 GMT";

    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    /**
     * With tunnelProxy set, the server expects a CONNECT first and switches to TLS after it.
     */
    private void useSelfSignedHttps(boolean tunnelProxy) {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(),
                tunnelProxy);
    }

    // A client that reaches every host, Yandex's too, through the tunnelling MockWebServer
    private DavClient proxiedClient() {
        useSelfSignedHttps(true);
        // Answers the CONNECT and upgrades the socket to TLS, so the next queued response is the
        // real reply; the CONNECT is also the first recorded request.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END));
        // Sends every URI through the mock server, whatever its host.
        ProxySelector selector = new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(server.getHostName(), server.getPort())));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        };
        // The certificate names only localhost while this client asks for other hosts, so the true
        // argument must let certificate errors through for these calls to work.
        return new DavClient(ServerType.TYPE_YANDEX, "user", "secret", selector, true, TIMEOUT);
    }

    private static String multistatus(String responses) {
        return "<?xml version=\"1.0\"?><d:multistatus xmlns:d=\"DAV:\">"
                + responses + "</d:multistatus>";
    }

    /**
     * One response holding a single 200 propstat.
     */
    private static String response(String href, String props) {
        return "<d:response><d:href>" + href + "</d:href><d:propstat><d:prop>" + props
                + "</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>";
    }

    @Test
    public void anonymousClientAcceptsSelfSignedServerOnlyWhenAsked() throws Exception {
        useSelfSignedHttps(false);
        server.enqueue(new MockResponse().setBody("hello"));
        StreamResponse response = new DavClient(true, TIMEOUT).get(url("/a.txt"));
        assertEquals("hello", new String(response.getStream().readAllBytes(), StandardCharsets.UTF_8));
        response.getStream().close();

        // Nothing is queued: the handshake fails before any request is recorded, so no HTTP status
        // exists and -1 is expected.
        try {
            new DavClient(false, TIMEOUT).get(url("/a.txt"));
            fail("self-signed certificate accepted");
        } catch (DavException expected) {
            assertEquals(-1, expected.getStatusCode());
        }

        // The queued response is never used; setIgnoreCertErrors(false) after construction has to
        // override the true given to the constructor.
        server.enqueue(new MockResponse().setBody("hello"));
        DavClient strict = new DavClient(true, TIMEOUT);
        strict.setIgnoreCertErrors(false);
        try {
            strict.get(url("/a.txt"));
            fail("self-signed certificate accepted in strict mode");
        } catch (DavException expected) {
            assertEquals(-1, expected.getStatusCode());
        }
    }

    @Test
    public void credentialsAnswerBasicChallengeInItsCharset() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(401)
                .addHeader("WWW-Authenticate", "Basic realm=\"dav\", charset=\"ISO-8859-1\""));
        server.enqueue(new MockResponse().setResponseCode(201));
        server.enqueue(new MockResponse().setResponseCode(201));
        // The é is one byte in ISO-8859-1 but two in UTF-8, so the Basic value only matches if the
        // client uses the charset of the challenge.
        DavClient client = new DavClient(ServerType.TYPE_COMMON, "user", "s\u00e9cret", null, false, TIMEOUT);
        client.createDirectory(url("/a/"));
        client.createDirectory(url("/b/"));

        String basic = Credentials.basic("user", "s\u00e9cret", StandardCharsets.ISO_8859_1);
        // Three responses for two calls: the first request goes out bare and gets the 401; the
        // retry and the second call both carry Basic, so the second call needs no new challenge.
        assertNull(server.takeRequest().getHeader("Authorization"));
        assertEquals(basic, server.takeRequest().getHeader("Authorization"));
        assertEquals(basic, server.takeRequest().getHeader("Authorization"));
    }

    @Test
    public void credentialsAnswerDigestAndNtlmChallengesAndNextcloudGetsBasicAtOnce() throws Exception {
        // Three responses for two deletes, so only the first delete sees the Digest challenge.
        server.enqueue(new MockResponse().setResponseCode(401)
                .addHeader("WWW-Authenticate", "Digest realm=\"dav\", nonce=\"abc123\", qop=\"auth\""));
        server.enqueue(new MockResponse().setResponseCode(204));
        server.enqueue(new MockResponse().setResponseCode(204));
        DavClient digest = new DavClient(ServerType.TYPE_COMMON, "user", "secret", null, false, TIMEOUT);
        digest.delete(url("/a.txt"));
        digest.delete(url("/b.txt"));
        assertNull(server.takeRequest().getHeader("Authorization"));
        assertTrue(server.takeRequest().getHeader("Authorization").contains("username=\"user\""));
        // The second call answers the cached challenge from its first request
        assertTrue(server.takeRequest().getHeader("Authorization").startsWith("Digest "));

        // Builds the Type 2 challenge the server will send; the NTLM exchange uses three requests:
        // bare, with Type 1, then with Type 3.
        Type2Message type2 = new Type2Message(Type2Message.getDefaultFlags(), "12345678".getBytes(), "DOMAIN");
        server.enqueue(new MockResponse().setResponseCode(401).addHeader("WWW-Authenticate", "NTLM"));
        server.enqueue(new MockResponse().setResponseCode(401)
                .addHeader("WWW-Authenticate", "NTLM " + Base64.encode(type2.toByteArray())));
        server.enqueue(new MockResponse().setResponseCode(204));
        new DavClient(ServerType.TYPE_COMMON, "user", "secret", null, false, TIMEOUT).delete(url("/c.txt"));
        server.takeRequest();
        assertTrue(server.takeRequest().getHeader("Authorization").startsWith("NTLM TlRMTVNTUAAB"));
        // substring(5) strips the five characters of NTLM and the space, leaving the base64 Type 3
        // whose user is checked.
        String type3 = server.takeRequest().getHeader("Authorization").substring(5);
        assertEquals("user", new Type3Message(Base64.decode(type3)).getUser());

        server.enqueue(new MockResponse().setResponseCode(204));
        // Only one response is queued: TYPE_NEXTCLOUD sends Basic on its first request without
        // waiting for a challenge.
        new DavClient(ServerType.TYPE_NEXTCLOUD, "user", "secret", null, false, TIMEOUT).delete(url("/d.txt"));
        assertEquals(Credentials.basic("user", "secret"), server.takeRequest().getHeader("Authorization"));
    }

    @Test
    public void tokenClientSendsSchemeAndToken() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(204));
        // The header is the scheme, a space and the token, so token1 with OAuth gives OAuth
        // token1; the token comes before the scheme in the arguments.
        new DavClient(ServerType.TYPE_YANDEX, "token1", "OAuth", TIMEOUT).delete(url("/a.txt"));
        assertEquals("OAuth token1", server.takeRequest().getHeader("Authorization"));
    }

    @Test
    public void listResourcesReadsFoldersAndFiles() throws Exception {
        // A folder and a file whose displayname sits in a 404 propstat, so that property is
        // dropped and the file's name comes from its href.
        server.enqueue(new MockResponse().setResponseCode(207).setBody(multistatus(
                response("/dav/", "<d:resourcetype><d:collection/></d:resourcetype>")
                + "<d:response><d:href>/dav/a%20b.txt</d:href><d:propstat><d:prop><d:resourcetype/>"
                + "<d:getcontentlength>5</d:getcontentlength><d:getlastmodified>" + MODIFIED
                + "</d:getlastmodified></d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat>"
                + "<d:propstat><d:prop><d:displayname/></d:prop><d:status>HTTP/1.1 404 Not Found</d:status>"
                + "</d:propstat></d:response>")));
        List<DavResource> resources = new DavClient(false, TIMEOUT).listResources(url("/dav/"), 1);

        RecordedRequest request = server.takeRequest();
        assertEquals("PROPFIND", request.getMethod());
        assertEquals("1", request.getHeader("Depth"));
        assertTrue(request.getBody().readUtf8().contains("getlastmodified"));
        assertEquals(2, resources.size());
        assertTrue(resources.get(0).isDirectory());
        // dav comes from the href /dav/ once its trailing slash is removed.
        assertEquals("dav", resources.get(0).getName());
        DavResource file = resources.get(1);
        assertFalse(file.isDirectory());
        // The %20 in the href is decoded to a space.
        assertEquals("a b.txt", file.getName());
        assertEquals(5, file.getContentLength());
        // Date.parse reads the same HTTP date, so both sides hold the same instant.
        assertEquals(new Date(Date.parse(MODIFIED)), file.getModified());
    }

    @Test
    public void listingFollowsServerTypeDepthAndAllpropAndRejectsEmptyMultistatus() throws Exception {
        DavClient client = new DavClient(false, TIMEOUT);
        // The Yandex type makes the listing ask for readonly as well.
        client.setServerType(ServerType.TYPE_YANDEX);
        server.enqueue(new MockResponse().setResponseCode(207).setBody(multistatus(
                response("/a.txt", "<m:readonly xmlns:m=\"urn:yandex:disk:meta\">true</m:readonly><d:displayname>A</d:displayname>"))));
        // Depth -1 goes out as infinity.
        DavResource resource = client.listResources(url("/"), -1).get(0);
        RecordedRequest request = server.takeRequest();
        assertEquals("infinity", request.getHeader("Depth"));
        assertTrue(request.getBody().readUtf8().contains("readonly"));
        assertEquals("A", resource.getName());
        // Neither getcontentlength nor getlastmodified was sent, so -1 and null come back.
        assertEquals(-1, resource.getContentLength());
        assertNull(resource.getModified());
        // displayname is in DAV:, so only readonly ends up among the custom properties.
        assertEquals(Collections.singletonMap(new QName("urn:yandex:disk:meta", "readonly"), "true"),
                resource.getCustomProps());

        // A multistatus with no response; with its third argument true, listWithDepth sends
        // allprop and must throw on such an answer.
        server.enqueue(new MockResponse().setResponseCode(207).setBody(multistatus("")));
        try {
            client.listWithDepth(url("/"), 0, true);
            fail("empty multistatus accepted");
        } catch (DavException expected) {
            // Checked in the catch, so it only runs when the call threw.
            assertTrue(server.takeRequest().getBody().readUtf8().contains("allprop"));
        }
    }

    @Test
    public void getStreamsBodyWithHeadersAndKeepsErrorStatus() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(206).setBody("llo"));
        server.enqueue(new MockResponse().setResponseCode(404));
        DavClient client = new DavClient(false, TIMEOUT);
        // Extra headers such as Range go out as given; the 206 body of three bytes gives a length
        // of 3.
        StreamResponse response = client.getWithHeaders(url("/a.txt"), Collections.singletonMap("Range", "bytes=2-"));
        assertEquals(3, response.getLength());
        assertEquals("llo", new String(response.getStream().readAllBytes(), StandardCharsets.UTF_8));
        response.getStream().close();
        assertEquals("bytes=2-", server.takeRequest().getHeader("Range"));
        try {
            // A 404 with no body still becomes a DavException carrying 404.
            client.get(url("/missing.txt"));
            fail("404 accepted");
        } catch (DavException expected) {
            assertEquals(404, expected.getStatusCode());
        }
    }

    /**
     * A fresh stream for every call, since each upload reads its stream to the end.
     */
    private static ByteArrayInputStream hello() {
        return new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void putStreamSendsModifiedTimeAsServerTypeWants() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(201));
        server.enqueue(new MockResponse().setResponseCode(201));
        DavClient client = new DavClient(false, TIMEOUT);
        client.setServerType(ServerType.TYPE_NEXTCLOUD);
        // TYPE_NEXTCLOUD sends the time in whole seconds, so 1700000000123 milliseconds becomes
        // X-OC-Mtime 1700000000.
        client.putStream(url("/a.txt"), hello(), "text/plain", false, 5, 1700000000123L);
        client.setServerType(ServerType.TYPE_NGINX);
        // TYPE_NGINX sends the time as the Date header instead; an HTTP date holds whole seconds,
        // so the value has no milliseconds, and a null content type is accepted.
        client.putStream(url("/b.txt"), hello(), null, false, 5, 1700000000000L);

        RecordedRequest request = server.takeRequest();
        assertEquals("PUT", request.getMethod());
        assertEquals("hello", request.getBody().readUtf8());
        assertEquals("1700000000", request.getHeader("X-OC-Mtime"));
        assertEquals(new Date(1700000000000L), server.takeRequest().getHeaders().getDate("Date"));
    }

    @Test
    public void putRetries417WithoutExpectOnlyWhileBodyIsUnsent() throws Exception {
        // The server answers 417 without reading the body, so the body is still unsent and the
        // client can retry without Expect.
        server.enqueue(new MockResponse().setResponseCode(417).setSocketPolicy(SocketPolicy.DO_NOT_READ_REQUEST_BODY));
        server.enqueue(new MockResponse().setResponseCode(201));
        DavClient client = new DavClient(false, TIMEOUT);
        client.putStream(url("/a.txt"), hello(), null, true, 5, null);
        assertEquals("100-continue", server.takeRequest().getHeader("Expect"));
        RecordedRequest retry = server.takeRequest();
        assertNull(retry.getHeader("Expect"));
        assertEquals("hello", retry.getBody().readUtf8());

        // Without Expect the 417 ends the call with no retry; three requests in total: two from
        // the first put and one here.
        server.enqueue(new MockResponse().setResponseCode(417));
        try {
            client.putStream(url("/b.txt"), hello(), null, false, 5, null);
            fail("417 accepted");
        } catch (DavException expected) {
            assertEquals(417, expected.getStatusCode());
            assertEquals(3, server.getRequestCount());
        }
    }

    @Test
    public void putFileUploadsFile() throws Exception {
        File file = File.createTempFile("upload", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "file body".getBytes(StandardCharsets.UTF_8));
        server.enqueue(new MockResponse().setResponseCode(201));
        // A token client of TYPE_OWNCLOUD, which sends X-OC-Mtime in seconds just like
        // TYPE_NEXTCLOUD.
        new DavClient(ServerType.TYPE_OWNCLOUD, "t", "Bearer", TIMEOUT)
                .putFile(url("/f.txt"), file.getPath(), 1700000000123L, false);
        RecordedRequest request = server.takeRequest();
        assertEquals("PUT", request.getMethod());
        assertEquals("file body", request.getBody().readUtf8());
        assertEquals("1700000000", request.getHeader("X-OC-Mtime"));
    }

    @Test
    public void createDirectorySendsMkcol() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(201));
        new DavClient(false, TIMEOUT).createDirectory(url("/new/"));
        RecordedRequest request = server.takeRequest();
        assertEquals("MKCOL", request.getMethod());
        // The trailing slash of the collection path is kept.
        assertEquals("/new/", request.getPath());
    }

    @Test
    public void deleteSendsDelete() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(204));
        new DavClient(false, TIMEOUT).delete(url("/old.txt"));
        RecordedRequest request = server.takeRequest();
        assertEquals("DELETE", request.getMethod());
        assertEquals("/old.txt", request.getPath());
    }

    @Test
    public void moveResourceSendsDestinationAndOverwrite() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(201));
        new DavClient(false, TIMEOUT).moveResource(url("/a.txt"), url("/b.txt"), false);
        RecordedRequest request = server.takeRequest();
        assertEquals("MOVE", request.getMethod());
        assertEquals(url("/b.txt"), request.getHeader("Destination"));
        // overwrite false is sent as F.
        assertEquals("F", request.getHeader("Overwrite"));
    }

    @Test
    public void detectServerTypeFromBodyHeaderAndFallsBackToListing() throws Exception {
        // Each variant puts a marker string into the body text, since detection searches the raw
        // text.
        String plain = multistatus(response("/", "<d:resourcetype/>"));
        server.enqueue(new MockResponse().setResponseCode(207).setBody(plain.replace("DAV:\"", "DAV:\" xmlns:nc=\"http://nextcloud.org/ns\"")));
        server.enqueue(new MockResponse().setResponseCode(207).setBody(plain.replace("DAV:\"", "DAV:\" xmlns:oc=\"http://owncloud.org/ns\"")));
        // A Server value that starts with nginx is enough.
        server.enqueue(new MockResponse().setResponseCode(207).setBody(plain).addHeader("Server", "nginx/1.24"));
        server.enqueue(new MockResponse().setResponseCode(207).setBody(plain.replace("/<", "<m:readonly xmlns:m=\"urn:yandex:disk:meta\">false</m:readonly><")));
        server.enqueue(new MockResponse().setResponseCode(207).setBody(plain));
        // With a type already set, the non-XML answer makes the client send one more request,
        // answered by the last queued body, and the earlier type comes back.
        server.enqueue(new MockResponse().setResponseCode(207).setBody("not xml"));
        server.enqueue(new MockResponse().setResponseCode(207).setBody(plain));
        DavClient client = new DavClient(false, TIMEOUT);
        assertEquals(ServerType.TYPE_NEXTCLOUD, client.detectServerType(url("/")));
        assertEquals(ServerType.TYPE_OWNCLOUD, client.detectServerType(url("/")));
        assertEquals(ServerType.TYPE_NGINX, client.detectServerType(url("/")));
        assertEquals(ServerType.TYPE_YANDEX, client.detectServerType(url("/")));
        assertEquals(ServerType.TYPE_COMMON, client.detectServerType(url("/")));
        client.setServerType(ServerType.TYPE_NGINX);
        assertEquals(ServerType.TYPE_NGINX, client.detectServerType(url("/")));
        // takeRequest gives the first recorded request, whose Depth is 0.
        assertEquals("0", server.takeRequest().getHeader("Depth"));
        // Seven requests: one for each of the six detect calls plus the extra one for the non-XML
        // answer.
        assertEquals(7, server.getRequestCount());
    }

    @Test
    public void detectServerTypeKnowsYandexHost() throws Exception {
        DavClient client = proxiedClient();
        server.enqueue(new MockResponse().setResponseCode(207).setBody(multistatus(response("/", ""))));
        // The body has no marker, so the Yandex type can only come from the host matching
        // YANDEX_HOST.
        assertEquals(ServerType.TYPE_YANDEX, client.detectServerType("https://webdav.yandex.ru/"));
    }

    @Test
    public void getAccountNameReadsYandexLogin() throws Exception {
        DavClient client = proxiedClient();
        // Fields the class does not declare, like id, are ignored.
        server.enqueue(new MockResponse().setBody("{\"login\":\"alice\",\"id\":\"1\"}"));
        assertEquals("alice", client.getAccountName());
        // The first recorded request is the CONNECT to the account host on port 443; the second
        // one is the GET itself.
        assertEquals("CONNECT login.yandex.ru:443 HTTP/1.1", server.takeRequest().getRequestLine());
        assertEquals("/info?format=json", server.takeRequest().getPath());
    }

    @Test
    public void getDiskInfoReadsYandexSpace() throws Exception {
        DavClient client = proxiedClient();
        // 10737418240 is 10 times 2^30, beyond the int range of 2147483647, so both sizes need
        // long fields.
        server.enqueue(new MockResponse().setBody("{\"total_space\":10737418240,\"used_space\":1024}"));
        YandexDisk disk = client.getDiskInfo();
        assertEquals(10737418240L, disk.getTotalSpace());
        assertEquals(1024, disk.getUsedSpace());
        assertEquals("CONNECT cloud-api.yandex.net:443 HTTP/1.1", server.takeRequest().getRequestLine());
    }

    @Test
    public void streamResetFallsBackToHttp11Once() throws Exception {
        // HTTP/2 here needs TLS, so the server switches to HTTPS before offering both protocols.
        useSelfSignedHttps(false);
        server.setProtocols(Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1));
        // The first attempt is reset with HTTP_1_1_REQUIRED; the queued 201 answers the retry.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.RESET_STREAM_AT_START)
                .setHttp2ErrorCode(ErrorCode.HTTP_1_1_REQUIRED.getHttpCode()));
        server.enqueue(new MockResponse().setResponseCode(201));
        DavClient client = new DavClient(true, TIMEOUT);
        client.createDirectory(url("/new/"));
        // After the reset the client keeps only HTTP/1.1 for every later call.
        assertEquals(Collections.singletonList(Protocol.HTTP_1_1), client.client.protocols());
    }
}
