/*
 * Implements a WebDAV client on OkHttp, where each operation builds a DavRequest and runs it
 * through execute, which makes the OkHttp call and passes the response to a ResponseHandler that
 * checks or parses it. Credentials are attached by a CredentialsAuthenticator that answers Basic,
 * Digest or NTLM challenges and caches what it learns, so an interceptor can send it before any
 * challenge arrives. A second constructor instead sends a fixed Authorization header. The
 * serverType field, set at construction or through setServerType, selects extra PROPFIND
 * properties and how upload modification times are sent. The client object is rebuilt from the
 * kept builder when forceHttp11 switches it to HTTP/1.1.
 */
package app.dav;

import android.os.Build;

import app.request.DavRequest;
import app.request.DeleteRequest;
import app.request.GetRequest;
import app.request.MkColRequest;
import app.request.MoveRequest;
import app.request.PropfindRequest;
import app.request.PutRequest;
import app.request.UploadRequest;
import app.xml.DomSerializer;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;
import com.google.gson.JsonSyntaxException;
import app.diagnostics.DiagnosticLog;
import app.api.DavResource;
import app.api.WebDavApi;
import app.error.DavException;
import app.error.DavXmlException;
import app.handler.IgnoreResponseHandler;
import app.handler.MultistatusHandler;
import app.handler.ResponseHandler;
import app.handler.ServerTypeHandler;
import app.stream.ResponseStream;
import app.stream.StreamResponse;

import com.google.gson.Gson;
import com.socialnmobile.dav.gson.Multistatus;
import com.socialnmobile.dav.gson.ServerType;
import com.socialnmobile.dav.gson.YandexAccountInfo;
import com.socialnmobile.dav.gson.YandexDisk;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;
import okhttp3.internal.Util;
import okhttp3.internal.http2.ErrorCode;
import okhttp3.internal.http2.StreamResetException;
import okhttp3.internal.tls.OkHostnameVerifier;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DavClient implements WebDavApi {

    /**
     * The logger is named after WebDavApi rather than DavClient, so its output appears under the
     * interface's logger name.
     */
    private static final Logger LOG = Logger.getLogger(WebDavApi.class.getName());

    /**
     * Matches one to three digits in each of four dotted parts without checking that each part is
     * at most 255, so range errors are left to InetAddress.getByName in the hostname verifier.
     */
    private static Pattern IPV4_PATTERN = Pattern.compile(
            "^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$");

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    /**
     * Used for Basic credentials when the challenge names no charset, and by useBasicAuth.
     */
    private static final Charset DEFAULT_CHARSET = UTF8;

    /**
     * The trust manager and hostname verifier read this field at each handshake, not when the
     * builder is made, so setIgnoreCertErrors changes the behaviour of later connections on a
     * client built with the flag set to true.
     */
    private boolean ignoreCertErrors;

    /**
     * Replaced by forceHttp11. The builder is kept so the client can be rebuilt with the same
     * interceptors, authenticator and TLS settings.
     */
    protected OkHttpClient client;
    private OkHttpClient.Builder clientBuilder;

    // Default is TYPE_COMMON
    private int serverType = ServerType.TYPE_COMMON;

    /**
     * Redirects are turned off for both plain and TLS, so 3xx responses reach the response
     * handlers instead of being followed. The other constructors leave OkHttp's default redirect
     * behaviour in place.
     */
    public DavClient(boolean ignoreCertErrors, long timeoutMillis) {
        this.clientBuilder = createClientBuilder(null, null, ignoreCertErrors, timeoutMillis);
        this.clientBuilder.followRedirects(false) ;
        this.clientBuilder.followSslRedirects(false);

        this.client = this.clientBuilder.build();
    }

    /**
     * OkHttp calls authenticate when a response asks for credentials. A Basic header is stored in
     * authorization for later reuse, and a Digest authenticator is created once and kept. The
     * interceptor in createClientBuilder reads both to pre-authenticate later requests.
     */
    static class CredentialsAuthenticator implements Authenticator {
        String username, password;
        String domain, workstation;

        DigestAuthenticator digestAuthenticator;

        CredentialsAuthenticator(String username, String password, String domain, String workstation) {
            this.username = username;
            this.password = password;
            this.domain = domain;
            this.workstation = workstation;
        }

        /**
         * Null until a Basic challenge is answered or useBasicAuth is called. After that, the
         * interceptor puts it on every request.
         */
        String authorization;

        public String getAuthorization() {
            return authorization;
        }

        @Override
        public Request authenticate(Route route, Response response) throws IOException {
            // Challenges are tried in header order. A Basic challenge sets the cached header and
            // breaks out of the loop. Digest and NTLM return a new request at once. If building an
            // NTLM message throws, the error is dropped and the loop moves on to the next
            // challenge.
            List<String> authList = response.headers().values("WWW-Authenticate");
            for (String auth : authList) {
                if (auth.toLowerCase().startsWith("basic")) {
                    String lowerAuth = auth.toLowerCase();
                    // The charset is chosen from the challenge text. For example, "Basic realm=x,
                    // charset=UTF-8" lowercases to a string containing "utf-8", so the credentials
                    // are encoded as UTF-8.
                    if (lowerAuth.contains("utf-8")) {
                        authorization = Credentials.basic(username, password, UTF8);
                    } else if (lowerAuth.contains("8859-1")) {
                        authorization = Credentials.basic(username, password, LATIN1);
                    } else {
                        authorization = Credentials.basic(username, password, DEFAULT_CHARSET);
                    }
                    break;
                } else if (auth.toLowerCase().startsWith("digest")) {
                    // Created once and kept, so its cached state can be reused by
                    // authenticateWithState in the interceptor on later calls.
                    if (digestAuthenticator == null) {
                        digestAuthenticator = new DigestAuthenticator(new com.burgstaller.okhttp.digest.Credentials(username, password));
                    }
                    return digestAuthenticator.authenticate(route, response);
                } else if (auth.equals("NTLM")) {
                    try {
                        NtlmMessageBuilder ntlmMessageBuilder = new NtlmMessageBuilder();
                        String message = "NTLM " + ntlmMessageBuilder.generateType1Msg(null, null);
                        return response.request().newBuilder().header("Authorization", message).build();
                    } catch (Exception e) {
                    }
                } else if (auth.startsWith("NTLM")) {
                    // A challenge of the form "NTLM token" gets a type 3 message. It is built from
                    // the server token after the five characters "NTLM " and uses the fixed
                    // workstation name given here.
                    try {
                        NtlmMessageBuilder ntlmMessageBuilder = new NtlmMessageBuilder();
                        String message = "NTLM " + ntlmMessageBuilder.generateType3Msg(username, password,
                                domain, "android-device", auth.substring(5));
                        return response.request().newBuilder().header("Authorization", message).build();
                    } catch (Exception e) {
                    }
                }
            }

            // Returning null tells OkHttp to stop retrying and hand the challenge response back to
            // the caller.
            if (authorization == null)
                return null;

            String prevAuth = response.request().header("Authorization");
            // If the failed request already carried this exact header, resending it would repeat
            // the same credentials. So a wrong Basic password gets one retry, and after that the
            // 401 is returned.
            if (authorization.equals(prevAuth)) {
                return null;
            }
            return response.request().newBuilder().header("Authorization", authorization).build();
        }

        public DigestAuthenticator getDigestAuthenticator() {
            return digestAuthenticator;
        }

        /**
         * Pre-sets the Basic header so the first request already carries credentials, without
         * waiting for a challenge.
         */
        public void useBasicAuth() {
            authorization = Credentials.basic(username, password, DEFAULT_CHARSET);
        }
    }

    /**
     * Builds the shared builder with the user agent, optional authenticator, proxy, timeouts and
     * optional relaxed TLS.
     */
    protected OkHttpClient.Builder createClientBuilder(ProxySelector proxySelector,
                                                       final CredentialsAuthenticator authenticator,
                                                       boolean ignoreCertErrors, long timeoutMillis) {
        // The flag is only ever set to true here and never cleared, so a false argument leaves any
        // earlier value unchanged.
        if (ignoreCertErrors)
            setIgnoreCertErrors(true);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (authenticator != null) {
            builder.authenticator(authenticator);
        }

        if (proxySelector != null) {
            builder.proxySelector(proxySelector);
        }

        // A timeout of 0 leaves OkHttp's default connect, read and write timeouts in place.
        if (timeoutMillis != 0) {
            builder.connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS);
        }

        // As an application interceptor, this runs once per call, before OkHttp's own retry and
        // authentication handling. It sets the User-Agent header and may add credentials to the
        // first attempt.
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                Request.Builder requestBuilder = original.newBuilder()
                        .header("User-Agent", "DavClient-okhttp3/0.1.0");

                Request authenticateRequest = null;

                // A cached Basic header takes priority. Digest pre-authentication is tried only
                // when no Basic header is cached and a Digest challenge has been seen on an
                // earlier call.
                if (authenticator != null && authenticator.getAuthorization() != null) {
                    String authorization = authenticator.getAuthorization();
                    requestBuilder.header("Authorization", authorization);
                    authenticateRequest = requestBuilder.build();
                } else {
                    if (authenticator != null && authenticator.getDigestAuthenticator() != null) {
                        authenticateRequest = authenticator.getDigestAuthenticator().authenticateWithState(null, requestBuilder.build());
                    }
                }

                if (authenticateRequest != null) {
                    return chain.proceed(authenticateRequest);
                } else {
                    return chain.proceed(requestBuilder.build());
                }
            }

        });

        // The custom trust manager and hostname verifier are installed only when the flag was true
        // at build time. Clients built without it use OkHttp's default TLS checks.
        if (ignoreCertErrors) {
            try {
                final X509TrustManager trustManager = new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        // While the flag is set, any server chain is accepted. Once the flag is
                        // cleared, the first certificate's validity dates are checked and then the
                        // platform default trust manager is consulted. Any failure is reported as
                        // a single CertificateException.
                        if (!DavClient.this.ignoreCertErrors) {
                            try {
                                chain[0].checkValidity();
                                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                                factory.init((KeyStore) null);
                                ((X509TrustManager) factory.getTrustManagers()[0]).checkServerTrusted(chain, authType);
                            } catch (Exception e) {
                                throw new CertificateException("Certificate not valid or trusted.");
                            }
                        }
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        // An empty array means the client advertises no accepted issuers.
                        return new X509Certificate[0];
                    }
                };

                SSLContext context;
                TrustManager[] trustManagers = { trustManager };
                // On SDK 28 and below, TLSv1.3 is requested and TLSv1.2 is used if the provider
                // lacks it. Above 28, TLSv1.3 is requested directly.
                if (Build.VERSION.SDK_INT <= 28) {
                    try {
                        context = SSLContext.getInstance("TLSv1.3");
                    } catch (NoSuchAlgorithmException ne) {
                        context = SSLContext.getInstance("TLSv1.2");
                    }
                } else {
                    context = SSLContext.getInstance("TLSv1.3");
                }
                // Null key managers mean no client certificate is offered.
                context.init(null, trustManagers, new SecureRandom());
                builder.sslSocketFactory(context.getSocketFactory(), trustManager);
                builder.hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        try {
                            // Literal local addresses are accepted without a hostname match
                            if (hostname.contains(":") || IPV4_PATTERN.matcher(hostname).matches()) {
                                InetAddress inetAddress = InetAddress.getByName(hostname);
                                if (inetAddress.isSiteLocalAddress() ||
                                        inetAddress.isAnyLocalAddress() ||
                                        inetAddress.isLoopbackAddress()) {
                                    return true;
                                }
                            }

                            // Other names are accepted while the flag is set. If the lookup
                            // throws, control falls through to the standard hostname check.
                            if (DavClient.this.ignoreCertErrors)
                                return true;
                        } catch (Exception ignored) {
                        }

                        // The standard check matches the hostname against the certificate's names.
                        return OkHostnameVerifier.INSTANCE.verify(hostname, session);
                    }
                });
            } catch (Exception ignored) {
            }
        }
        // If setting up the TLS context throws, the exception is dropped and the builder keeps
        // OkHttp's default socket factory and verifier.
        return builder;
    }

    protected <T> T execute(DavRequest request, final ResponseHandler<T> responseHandler) throws DavException {
        return executeWithRetry(request, responseHandler, false);
    }

    /**
     * The retried flag limits the HTTP/2 fallback to one extra attempt per operation. The request
     * is rebuilt from the DavRequest on the retry.
     */
    protected <T> T executeWithRetry(DavRequest request, final ResponseHandler<T> responseHandler, final boolean retried)
            throws DavException {
        final Request apiRequest = request.build();
        try {
            // Runs the call synchronously on the calling thread.
            Response response = client.newCall(apiRequest).execute();
            if (responseHandler != null) {
                return responseHandler.handle(response);
            } else {
                // With no handler, the open Response itself is returned, and the caller must close
                // it.
                return (T) response;
            }
        } catch (StreamResetException e) {
            // Fall back to HTTP/1.1 once when the server rejects HTTP/2
            if ((e.errorCode == ErrorCode.HTTP_1_1_REQUIRED || e.errorCode == ErrorCode.PROTOCOL_ERROR)
                    && !retried) {
                // forceHttp11 replaces the client for all later calls on this DavClient, not just
                // this retry. A second reset on the retry is thrown as a DavException.
                forceHttp11();
                return executeWithRetry(request, responseHandler, true);
            }
            throw new DavException(e);
        } catch (IOException | IllegalArgumentException e) {
            throw new DavException(e);
        }
    }

    /**
     * Returns the raw, open Response with no status handling. Callers read the body or close it.
     */
    protected Response executeRaw(DavRequest request) throws DavException {
        return execute(request, null);
    }

    @Override
    public StreamResponse get(String path) throws DavException {
        return getWithHeaders(path, Collections.<String, String>emptyMap());
    }

    @Override
    public StreamResponse getWithHeaders(String path, Map<String, String> headers) throws DavException {
        // add keeps repeated keys, so each map entry becomes its own header line.
        Headers.Builder builder = new Headers.Builder();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        return getResource(path, builder.build());
    }

    /**
     * The response first goes through IgnoreResponseHandler, and then the still-open body is
     * wrapped for the caller.
     */
    public StreamResponse getResource(String path, Headers headers) throws DavException {
        DavRequest request = new GetRequest(path);
        request.addHeaders(headers);
        Response response = executeRaw(request);
        IgnoreResponseHandler ignoreResponseHandler = new IgnoreResponseHandler();
        try {
            ignoreResponseHandler.handle(response);
            ResponseBody body = response.body();
            // contentLength is taken from the response body, which OkHttp reports as -1 when the
            // length is unknown.
            return new StreamResponse(new ResponseStream(response), body.contentLength());
        } catch (IOException e) {
            // Closed here only on failure. On success, the returned StreamResponse holds the
            // response open until the caller closes it.
            if (response != null)
                response.close();
            throw new DavException(e);
        }
    }

    @Override
    public String getAccountName() throws DavException {
        try {
            // Reads JSON account info from a fixed endpoint. string() reads the whole body and
            // closes it.
            Response response = executeRaw(new GetRequest("https://login.yandex.ru/info?format=json"));
            String body = response.body().string();
            Gson gson = new Gson();
            YandexAccountInfo accountInfo = gson.fromJson(body, YandexAccountInfo.class);
            // Gson returns null for an empty body or a JSON null. That case is reported together
            // with the raw body text, while malformed JSON arrives as JsonSyntaxException.
            if (accountInfo == null) {
                throw new DavException("getAccountError : " + body);
            }
            return accountInfo.getAccountName();
        } catch (IOException | JsonSyntaxException e) {
            throw new DavException(e);
        }
    }

    @Override
    public YandexDisk getDiskInfo() throws DavException {
        try {
            // Same pattern as getAccountName, except that a null result from Gson is returned to
            // the caller rather than thrown.
            Response response = executeRaw(new GetRequest("https://cloud-api.yandex.net/v1/disk/?format=json"));
            String body = response.body().string();
            Gson gson = new Gson();
            return gson.fromJson(body, YandexDisk.class);
        } catch (IOException | JsonSyntaxException e) {
            throw new DavException(e);
        }
    }

    @Override
    public void createDirectory(String path) throws DavException {
        execute(new MkColRequest(path), new IgnoreResponseHandler());
    }

    @Override
    public void delete(String path) throws DavException {
        execute(new DeleteRequest(path), new IgnoreResponseHandler());
    }

    /**
     * Decides whether sendRequest can resend a body after a 417.
     */
    boolean isRepeatable(RequestBody body) {
        // Checked before isOneShot because StreamRequestBody always reports one-shot. Its consumed
        // flag decides instead, so a stream whose writeTo has not run can still be resent.
        if (body instanceof StreamRequestBody)
            return !((StreamRequestBody) body).isConsumed();
        else if (body == null)
            return true;
        else if (body.isOneShot())
            return false;
        return true;
    }

    @Override
    public void moveResource(String sourcePath, String destinationPath, boolean overwrite) throws DavException {
        execute(new MoveRequest(sourcePath, destinationPath, overwrite), new IgnoreResponseHandler());
    }

    @Override
    public List<DavResource> listResources(String path, int depth) throws DavException {
        // Passes allProp false, so listings always request the named property set.
        return listWithDepth(path, depth, false);
    }

    public List<DavResource> listWithProperties(String path, int depth, Set<QName> qNames) throws DavException {
        // The property list comes from buildPropfindPropsBody, which depends on serverType.
        return listResourcesWithBody(path, depth, buildPropfindPropsBody());
    }

    public List<DavResource> listWithDepth(String path, int depth, boolean allProp) throws DavException {
        if (allProp)
            return listResourcesWithBody(path, depth, buildPropfindAllBody());
        return listWithProperties(path, depth, Collections.<QName>emptySet());
    }

    protected List<DavResource> listResourcesWithBody(String path, int depth, String body) throws DavException {
        PropfindRequest request = new PropfindRequest(path);
        String depthHeader;
        // A negative depth is sent as "infinity". For example, -1 becomes "infinity" and 1 becomes
        // "1".
        if (depth < 0) {
            depthHeader = "infinity";
        } else {
            depthHeader = Integer.toString(depth);
        }
        request.setDepth(depthHeader);
        request.setXmlBody(body);
        Multistatus multistatus = execute(request, new MultistatusHandler());
        List<com.socialnmobile.dav.gson.Response> responses = multistatus.getResponse();
        // A multistatus with no response list is logged to the diagnostic log before being thrown.
        if (responses == null) {
            DiagnosticLog.getInstance().newEvent()
                    .message("INVALID MULTISTATUS RESPONSE!!!")
                    .detail(multistatus.getResponseDescription())
                    .send();
            throw new DavException("Invalid multistaus response");
        }
        List<DavResource> davResources = new ArrayList<DavResource>(responses.size());
        // Entries whose href is not a valid URI are logged and skipped, so the result can hold
        // fewer items than the server returned.
        for (com.socialnmobile.dav.gson.Response response : responses) {
            try {
                DavResource davResource = new DavResource(response);
                davResources.add(davResource);
            } catch (URISyntaxException e) {
                LOG.warning(String.format("Ignore resource with invalid URI %s", response.getHref()));
            }
        }
        return davResources;
    }

    public <T> T sendRequest(String path, RequestBody body, Headers headers, ResponseHandler<T> handler)
            throws DavException {
        // Every body sent through here goes as a PUT request.
        DavRequest request = new PutRequest(path);
        request.setBody(body);
        request.addHeaders(headers);
        try {
            return execute(request, handler);
        } catch (DavException e) {
            // 417 Expectation Failed: retry without the Expect header if the body can be sent again
            if (e.getStatusCode() == 417) {
                request.removeHeader("Expect");
                // Without a repeatable body, the original 417 exception is rethrown. A stream that
                // has already been written cannot be read again.
                if (isRepeatable(body)) {
                    return execute(request, handler);
                }
            }
            throw e;
        }
    }

    @Override
    public void putStream(String path, InputStream stream, String contentType, boolean expectContinue,
                           long length, Long lastModified) throws DavException {
        MediaType mediaType;
        // A null contentType falls back to the default media type. The null is still passed on, so
        // no explicit Content-Type header is added.
        if (contentType == null) {
            mediaType = DavRequest.DEFAULT_CONTENT_TYPE;
        } else {
            mediaType = MediaType.parse(contentType);
        }
        putWithHeaders(path, new StreamRequestBody(mediaType, stream, length),
                contentType, expectContinue, lastModified);
    }

    @Override
    public void putFile(String path, String filePath, long mTimeMillis, boolean expectContinue) throws DavException {
        UploadRequest request = new UploadRequest(path, filePath, expectContinue);
        // The time is sent in whole seconds and only for the two types that read X-OC-Mtime. For
        // example, 1234567 ms becomes "1234". Other server types get no modification time here.
        if (mTimeMillis > 0) {
            if (serverType == ServerType.TYPE_NEXTCLOUD || serverType == ServerType.TYPE_OWNCLOUD) {
                request.addHeader("X-OC-Mtime", String.valueOf(mTimeMillis / 1000));
            }
        }
        execute(request, new IgnoreResponseHandler());
    }

    /**
     * Turns upload options into headers and sends the body through putBody.
     */
    public void putWithHeaders(String path, RequestBody body, String contentType, boolean expectContinue, Long lastModified) throws DavException {
        Headers.Builder builder = new Headers.Builder();
        // A null or non-positive lastModified sends no time header.
        if (lastModified != null && lastModified > 0) {
            if (serverType == ServerType.TYPE_NEXTCLOUD || serverType == ServerType.TYPE_OWNCLOUD) {
                builder.add("X-OC-Mtime", String.valueOf(lastModified / 1000));
            } else if (serverType == ServerType.TYPE_NGINX) {
                // For the NGINX type, the time goes in the Date header. set replaces any Date
                // header already in the builder.
                builder.set("Date", new Date(lastModified));
            }
        }

        if (contentType != null) {
            builder.add("Content-Type", contentType);
        }

        // The Expect header makes the server answer before the body is sent. A 417 reply triggers
        // the retry in sendRequest.
        if (expectContinue) {
            builder.add("Expect", "100-continue");
        }

        putBody(path, body, builder.build());
    }

    public void putBody(String path, RequestBody body, Headers headers) throws DavException {
        // The same PUT path is used for every upload that goes through putWithHeaders.
        sendRequest(path, body, headers, new IgnoreResponseHandler());
    }

    @Override
    public int detectServerType(String path) throws DavException {
        try {
            // Sends a depth-0 allprop PROPFIND and lets ServerTypeHandler infer the type from the
            // reply. The result is not stored here, so callers pass it to setServerType.
            String body = buildPropfindAllBody();
            PropfindRequest request = new PropfindRequest(path);
            request.setDepth(Integer.toString(0));
            request.setXmlBody(body);
            return execute(request, new ServerTypeHandler()).serverType;
        } catch (DavXmlException e) {
            LOG.warning("detect type parse failed try list");
            // It's a parsing error try to list anyway
            listResources(path, 0);
            return serverType;
        }
    }

    public String buildPropfindAllBody() throws DavXmlException {
        try {
            // Namespace awareness is needed for createElementNS to keep the DAV: namespace on the
            // prefixed elements.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder documentBuilder = factory.newDocumentBuilder();
            Document document = documentBuilder.newDocument();
            Element propfindEl = document.createElementNS("DAV:", "d:propfind");
            document.appendChild(propfindEl);
            // Declared explicitly so the serialized root carries the d prefix binding.
            propfindEl.setAttribute("xmlns:d", "DAV:");
            propfindEl.appendChild(document.createElementNS("DAV:", "d:allprop"));
            return DomSerializer.toXmlString(document);
        } catch (ParserConfigurationException | TransformerException e) {
            throw new DavXmlException(e);
        }
    }

    public String buildPropfindPropsBody() throws DavException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder documentBuilder = factory.newDocumentBuilder();
            Document document = documentBuilder.newDocument();
            Element propfindEl = document.createElementNS("DAV:", "d:propfind");
            propfindEl.setAttribute("xmlns:d", "DAV:");
            // Each extra namespace declaration matches the prefix used by the extra properties
            // added below.
            if (serverType == ServerType.TYPE_YANDEX) {
                propfindEl.setAttribute("xmlns:m", "urn:yandex:disk:meta");
            } else if (serverType == ServerType.TYPE_NEXTCLOUD) {
                propfindEl.setAttribute("xmlns:nc", "http://nextcloud.org/ns");
            }

            document.appendChild(propfindEl);
            Element prop = document.createElementNS("DAV:", "d:prop");
            propfindEl.appendChild(prop);
            // These six DAV properties are always requested. Only the two types below add
            // server-specific ones.
            prop.appendChild(document.createElementNS("DAV:", "d:resourcetype"));
            prop.appendChild(document.createElementNS("DAV:", "d:displayname"));
            prop.appendChild(document.createElementNS("DAV:", "d:getcontentlength"));
            prop.appendChild(document.createElementNS("DAV:", "d:getlastmodified"));
            prop.appendChild(document.createElementNS("DAV:", "d:getetag"));
            prop.appendChild(document.createElementNS("DAV:", "d:getcontenttype"));
            if (serverType == ServerType.TYPE_YANDEX) {
                prop.appendChild(document.createElementNS("urn:yandex:disk:meta", "m:readonly"));
                prop.appendChild(document.createElementNS("urn:yandex:disk:meta", "m:visible"));
                prop.appendChild(document.createElementNS("urn:yandex:disk:meta", "m:hasthumbnail"));
            } else if (serverType == ServerType.TYPE_NEXTCLOUD) {
                prop.appendChild(document.createElementNS("http://nextcloud.org/ns", "nc:has-preview"));
            }

            return DomSerializer.toXmlString(document);
        } catch (ParserConfigurationException | TransformerException e) {
            throw new DavXmlException(e);
        }
    }

    @Override
    public void setServerType(int serverType) {
        // Takes effect on later property bodies and upload headers. Requests already built are not
        // changed.
        this.serverType = serverType;
    }

    /**
     * Wraps a caller's InputStream as a body that can be written once, for uploads whose data
     * cannot be reread.
     */
    class StreamRequestBody extends RequestBody {
        MediaType mediaType;
        InputStream stream;
        long length;
        boolean consumed;

        StreamRequestBody(MediaType mediaType, InputStream stream, long length) {
            this.mediaType = mediaType;
            this.stream = stream;
            this.length = length;
            this.consumed = false;
        }

        boolean isConsumed() {
            return consumed;
        }

        @Override
        public long contentLength() {
            // The length is supplied by the caller. OkHttp treats -1 as unknown and then sends the
            // body without a fixed Content-Length.
            return length;
        }

        @Override
        public MediaType contentType() {
            return mediaType;
        }

        @Override
        public boolean isOneShot() {
            return true;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            if (consumed)
                throw new IOException("RequestBody InputStream Repeated.");

            // Marked before writing, so even a failed partial write blocks a resend from a partly
            // read stream.
            consumed = true;

            Source source = null;
            try {
                source = Okio.source(stream);
                sink.writeAll(source);
            } finally {
                // Closing the Okio source also closes the caller's InputStream.
                Util.closeQuietly(source);
            }
        }
    }

    public void forceHttp11() {
        // Rebuilding from the same builder keeps all earlier settings. Calls already running on
        // the old client continue on it.
        clientBuilder.protocols(Arrays.asList(Protocol.HTTP_1_1));
        this.client = clientBuilder.build();
    }

    public void setIgnoreCertErrors(boolean ignoreCertErrors) {
        this.ignoreCertErrors = ignoreCertErrors;
    }

    /**
     * Used for token access. No authenticator is installed, and each request carries "scheme
     * authorization", for example "Bearer abc". TLS checks stay at their defaults.
     */
    public DavClient(final int type, final String authorization, final String scheme, final long timeoutMillis) {
        this.clientBuilder = createClientBuilder(null, null, false, timeoutMillis);
        // Added after the builder's own interceptor, so this header overwrites any Authorization
        // set there.
        this.clientBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                Request request = original.newBuilder()
                        .header("Authorization", scheme + " " + authorization)
                        .build();
                return chain.proceed(request);
            }

        });
        this.client = clientBuilder.build();
        serverType = type;
    }

    /**
     * Both branches create the same authenticator. The NEXTCLOUD type also pre-sets Basic
     * credentials so the first request is authenticated without a challenge.
     */
    public DavClient(int type, String username, String password, ProxySelector proxySelector, boolean ignoreCertErrors, long timeoutMillis) {
        CredentialsAuthenticator authenticator;
        if (type == ServerType.TYPE_NEXTCLOUD) {
            authenticator = newCredentials(username, password, null, null);
            authenticator.useBasicAuth();
        } else {
            authenticator = newCredentials(username, password, null, null);
        }
        serverType = type;
        clientBuilder = createClientBuilder(proxySelector, authenticator, ignoreCertErrors, timeoutMillis);
        client = clientBuilder.build();
    }

    /**
     * Both callers pass null for domain and workstation, so NTLM type 3 messages get a null
     * domain.
     */
    private CredentialsAuthenticator newCredentials(String username, String password, String domain, String workstation) {
        return new CredentialsAuthenticator(username, password, domain, workstation);
    }
}
