// Stand-in for the cloud object stores that hold query results: Amazon S3, Azure Blob Storage,
// Google Cloud Storage (with its OAuth2 token and IAM impersonation endpoints) and Oracle Cloud
// object storage. One HTTPS server on 127.0.0.1:443 answers the requests the real client libraries
// send, from an in-memory store filled by put(); stubs/hosts points the libraries' host names here.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32C;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class CloudStorage {
    static final String BUCKET = "alvetor-results", AZURE_ACCOUNT = "alvetorstore", AZURE_CONTAINER = "results",
            OCI_NAMESPACE = "alvetorns", DEFLOC = "/defloc";
    static final String S3_HOST = "s3.amazonaws.com", AZURE_HOST = AZURE_ACCOUNT + ".blob.core.windows.net",
            GCS_HOST = "storage.googleapis.com", TOKEN_HOST = "oauth2.googleapis.com",
            IAM_HOST = "iamcredentials.googleapis.com", OCI_HOST = "objectstorage.us-phoenix-1.oraclecloud.com";
    static final String[] HOSTS = {"localhost", BUCKET + "." + S3_HOST, S3_HOST, AZURE_HOST, GCS_HOST, TOKEN_HOST, IAM_HOST, OCI_HOST};
    static final String PASSWORD = "changeit";
    private static final Pattern URL = Pattern.compile(
            "^(s3|gs)://([^/]+)/(.+)$|^wasb://([^@]+)@[^/]+/(.+)$|^oraclebmc://(.*)@([^/]+)/(.+)$");
    private static final DateTimeFormatter RFC1123 = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);
    private static CloudStorage s_instance;

    /** Objects by "container/name", the container being bucket, Azure container or namespace/bucket. */
    private final Map<String, ConcurrentSkipListMap<String, byte[]>> m_store = new ConcurrentHashMap<>();
    private final Set<String> m_accessKeys = ConcurrentHashMap.newKeySet(), m_sourceTokens = ConcurrentHashMap.newKeySet(),
            m_storageTokens = ConcurrentHashMap.newKeySet();
    private final SecureRandom m_random = new SecureRandom();
    private final String m_awsKey = randomId("AKIA", 8), m_awsSecret = randomId("", 20), m_azureKey = randomId("", 32);
    private final KeyPair m_gcpKey, m_ociKey;
    private final String m_gcpKeyId = randomId("", 10), m_ociFingerprint;
    private final long m_gcpClientId = m_random.nextLong() & Long.MAX_VALUE;
    private final Instant m_created = Instant.now();

    private CloudStorage() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        m_gcpKey = gen.generateKeyPair();
        m_ociKey = gen.generateKeyPair();
        StringBuilder fp = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(m_ociKey.getPublic().getEncoded())) {
            fp.append(fp.length() > 0 ? ":" : "").append(String.format("%02x", b));
        }
        m_ociFingerprint = fp.toString();
        m_accessKeys.add(m_awsKey);
    }

    /** Starts the server once per JVM and makes this JVM trust its certificate. */
    public static synchronized CloudStorage start() throws Exception {
        if (s_instance != null) {
            return s_instance;
        }
        File dir = new File("target/standin");
        File keyStore = new File(dir, "server.p12"), trustStore = new File(dir, "trust.p12");
        if (!keyStore.exists()) {
            dir.mkdirs();
            StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
            for (String host : HOSTS) {
                san.append(",dns:").append(host);
            }
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                    "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365", "-dname", "CN=localhost",
                    "-ext", san.toString(), "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry("standin", ks.getCertificate("standin"));
        try (FileOutputStream out = new FileOutputStream(trustStore)) {
            ts.store(out, PASSWORD.toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        CloudStorage storage = new CloudStorage();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", storage::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-storage-standin");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        s_instance = storage;
        return storage;
    }

    @SuppressWarnings("unchecked")
    public JSONObject account(String provider) {
        JSONObject reply = new JSONObject();
        reply.put("storage_location", defaultLocation(provider));
        reply.put("defloc", defaultLocation(provider));
        if ("aws".equals(provider)) {
            reply.put("storage_access_key", m_awsKey);
            reply.put("storage_secret_key", m_awsSecret);
        }
        return reply;
    }

    @SuppressWarnings("unchecked")
    public JSONObject creds(String provider) {
        JSONObject config = new JSONObject(), reply = new JSONObject();
        if ("azure".equals(provider)) {
            config.put("account_name", AZURE_ACCOUNT);
            config.put("access_key", m_azureKey);
            reply.put("storage_config", config);
        } else if ("gcp".equals(provider)) {
            config.put("qsa_client_id", String.valueOf(m_gcpClientId));
            config.put("qsa_client_email", "reader@alvetor.iam.gserviceaccount.com");
            config.put("qsa_private_key", pem("PRIVATE KEY", m_gcpKey.getPrivate().getEncoded()));
            config.put("qsa_private_key_id", m_gcpKeyId);
            config.put("customer_project_id", "alvetor");
            config.put("comp_client_email", "compute@alvetor.iam.gserviceaccount.com");
            reply.put("compute_config", config);
        } else if ("oracle_bmc".equals(provider)) {
            config.put("tenant_id", "ocid1.tenancy.oc1..alvetor");
            config.put("user_id", "ocid1.user.oc1..alvetor");
            config.put("key_finger_print", m_ociFingerprint);
            config.put("api_private_rsa_key", pem("PRIVATE KEY", m_ociKey.getPrivate().getEncoded()));
            reply.put("storage_config", config);
        }
        return reply;
    }

    /** Temporary S3 session credentials (each call makes a new accepted key); empty for the others. */
    @SuppressWarnings("unchecked")
    public JSONObject getCreds(String provider) {
        JSONObject reply = new JSONObject();
        if ("aws".equals(provider)) {
            String key = randomId("ASIA", 8);
            m_accessKeys.add(key);
            reply.put("storage_access_key", key);
            reply.put("storage_secret_key", randomId("", 20));
            reply.put("session_token", randomId("", 24));
        }
        return reply;
    }

    public String resultLocation(String provider, String path) {
        String scheme = "aws".equals(provider) ? "s3://" : "azure".equals(provider) ? "wasb://" : "gcp".equals(provider) ? "gs://" : "oraclebmc://";
        return scheme + defaultLocation(provider) + path;
    }

    public void put(String provider, String url, byte[] data) {
        Matcher m = URL.matcher(url);
        if (!m.matches()) {
            throw new IllegalArgumentException("not a storage URL: " + url);
        }
        String key = m.group(2) != null ? m.group(2) + "/" + m.group(3)
                : m.group(4) != null ? m.group(4) + "/" + m.group(5) : m.group(7) + "/" + m.group(6) + "/" + m.group(8);
        objects(provider).put(key, data);
    }

    private String defaultLocation(String provider) {
        switch (provider) {
            case "azure": return AZURE_CONTAINER + "@" + AZURE_HOST + DEFLOC;
            case "oracle_bmc": return BUCKET + "@" + OCI_NAMESPACE + DEFLOC;
            default: return BUCKET + DEFLOC;
        }
    }

    private ConcurrentSkipListMap<String, byte[]> objects(String provider) {
        return m_store.computeIfAbsent(provider, p -> new ConcurrentSkipListMap<>());
    }

    private String randomId(String prefix, int bytes) {
        byte[] b = new byte[bytes];
        m_random.nextBytes(b);
        return prefix + ("".equals(prefix) ? Base64.getEncoder().encodeToString(b)
                : new java.math.BigInteger(1, b).toString(36).toUpperCase());
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (host.endsWith(S3_HOST)) {
                s3(ex, host, path, query);
            } else if (host.equals(AZURE_HOST)) {
                azure(ex, path, query);
            } else if (host.equals(TOKEN_HOST) || host.equals(IAM_HOST)) {
                googleToken(ex, host, path);
            } else if (host.equals(GCS_HOST)) {
                gcs(ex, path, query);
            } else if (host.equals(OCI_HOST)) {
                oracle(ex, path, query);
            } else {
                send(ex, 404, "text/plain", "unknown host " + host);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // ---- Amazon S3: list objects, get object (with range), object metadata ----

    private void s3(HttpExchange ex, String host, String path, Map<String, String> query) throws IOException {
        String bucket = host.equals(S3_HOST) ? path.replaceFirst("^/([^/]*).*$", "$1") : host.substring(0, host.length() - S3_HOST.length() - 1);
        String key = decode(host.equals(S3_HOST) ? path.replaceFirst("^/[^/]*/?", "") : path.substring(1));
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        Matcher m = Pattern.compile("Credential=([^/]+)/").matcher(auth);
        // A request passes once the access key id in its Authorization header is one that was
        // handed out. S3 also recomputes the SigV4 signature and answers SignatureDoesNotMatch
        // when it differs. Here the signature, date and region are never checked.
        if (!m.find() || !m_accessKeys.contains(m.group(1))) {
            sendXml(ex, 403, "<Error><Code>InvalidAccessKeyId</Code><Message>unknown access key</Message></Error>");
            return;
        }
        if (key.isEmpty()) {
            boolean url = "url".equals(query.get("encoding-type"));
            String prefix = query.getOrDefault("prefix", ""), marker = query.getOrDefault("marker", "");
            // Every matching key after the marker is listed in one reply, with IsTruncated false
            // and MaxKeys fixed at 1000. S3 stops at max-keys (default 1000), sets IsTruncated and
            // groups keys into CommonPrefixes when a delimiter is given. Here max-keys and
            // delimiter are ignored.
            StringBuilder xml = new StringBuilder("<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Name>")
                    .append(bucket).append("</Name><Prefix>").append(s3Name(prefix, url)).append("</Prefix><Marker>")
                    .append(s3Name(marker, url)).append("</Marker><MaxKeys>1000</MaxKeys>")
                    .append(url ? "<EncodingType>url</EncodingType>" : "").append("<IsTruncated>false</IsTruncated>");
            for (Map.Entry<String, byte[]> e : list(objects("aws"), bucket, prefix).entrySet()) {
                if (e.getKey().compareTo(marker) > 0) {
                    xml.append("<Contents><Key>").append(s3Name(e.getKey(), url)).append("</Key><LastModified>")
                            .append(m_created).append("</LastModified><ETag>&quot;").append(md5Hex(e.getValue()))
                            .append("&quot;</ETag><Size>").append(e.getValue().length).append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
                }
            }
            sendXml(ex, 200, xml.append("</ListBucketResult>").toString());
            return;
        }
        byte[] data = objects("aws").get(bucket + "/" + key);
        if (data == null) {
            sendXml(ex, 404, "<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message><Key>" + xml(key) + "</Key></Error>");
            return;
        }
        ex.getResponseHeaders().set("ETag", "\"" + md5Hex(data) + "\"");
        sendObject(ex, data, ex.getRequestHeaders().getFirst("Range"));
    }

    private static String s3Name(String name, boolean url) {
        return url ? URLEncoder.encode(name, StandardCharsets.UTF_8).replace("%2F", "/") : xml(name);
    }

    // ---- Azure Blob: list blobs, blob properties, get blob (with range) ----

    private void azure(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        // Only the account name after "SharedKey" is checked. Azure also verifies the HMAC
        // signature made with the account key, so a request signed with a wrong key still succeeds
        // here.
        if (!auth.startsWith("SharedKey " + AZURE_ACCOUNT + ":")) {
            sendXml(ex, 403, "<Error><Code>AuthenticationFailed</Code><Message>unknown account</Message></Error>");
            return;
        }
        String container = path.replaceFirst("^/([^/]*).*$", "$1"), blob = decode(path.replaceFirst("^/[^/]*/?", ""));
        ex.getResponseHeaders().set("x-ms-version", String.valueOf(ex.getRequestHeaders().getFirst("x-ms-version")));
        ex.getResponseHeaders().set("x-ms-request-id", UUID.randomUUID().toString());
        if ("list".equals(query.get("comp"))) {
            String prefix = query.getOrDefault("prefix", "");
            // All matching blobs come back in one page with an empty NextMarker. Azure returns at
            // most maxresults blobs per call (5000 by default). Here maxresults, marker and
            // delimiter are ignored.
            StringBuilder xml = new StringBuilder("<EnumerationResults ServiceEndpoint=\"https://" + AZURE_HOST + "/\" ContainerName=\"")
                    .append(container).append("\"><Prefix>").append(xml(prefix)).append("</Prefix><Blobs>");
            for (Map.Entry<String, byte[]> e : list(objects("azure"), container, prefix).entrySet()) {
                xml.append("<Blob><Name>").append(xml(e.getKey())).append("</Name><Properties><Last-Modified>")
                        .append(RFC1123.format(m_created)).append("</Last-Modified><Etag>").append(azureEtag(e.getValue()))
                        .append("</Etag><Content-Length>").append(e.getValue().length)
                        .append("</Content-Length><Content-Type>application/octet-stream</Content-Type><BlobType>BlockBlob</BlobType>")
                        .append("<LeaseStatus>unlocked</LeaseStatus><LeaseState>available</LeaseState></Properties></Blob>");
            }
            sendXml(ex, 200, xml.append("</Blobs><NextMarker /></EnumerationResults>").toString());
            return;
        }
        byte[] data = objects("azure").get(container + "/" + blob);
        if (data == null) {
            ex.getResponseHeaders().set("x-ms-error-code", "BlobNotFound");
            sendXml(ex, 404, "<Error><Code>BlobNotFound</Code><Message>The specified blob does not exist.</Message></Error>");
            return;
        }
        String ifMatch = ex.getRequestHeaders().getFirst("If-Match");
        if (ifMatch != null && !ifMatch.equals(azureEtag(data))) {
            sendXml(ex, 412, "<Error><Code>ConditionNotMet</Code><Message>The condition specified was not met.</Message></Error>");
            return;
        }
        ex.getResponseHeaders().set("ETag", azureEtag(data));
        ex.getResponseHeaders().set("x-ms-blob-type", "BlockBlob");
        String range = ex.getRequestHeaders().getFirst("x-ms-range");
        sendObject(ex, data, range != null ? range : ex.getRequestHeaders().getFirst("Range"));
    }

    private static String azureEtag(byte[] data) {
        return "\"0x" + md5Hex(data).substring(0, 15).toUpperCase() + "\"";
    }

    // ---- Google: OAuth2 token for the service-account key, impersonated token, storage JSON API ----

    @SuppressWarnings("unchecked")
    private void googleToken(HttpExchange ex, String host, String path) throws Exception {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject reply = new JSONObject();
        String token = randomId("ya29.", 24);
        if (host.equals(TOKEN_HOST)) {
            // grant_type=jwt-bearer: the assertion must be signed with the key handed out in creds("gcp")
            String assertion = query(body).getOrDefault("assertion", "");
            int dot = assertion.lastIndexOf('.');
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(m_gcpKey.getPublic());
            sig.update(assertion.substring(0, Math.max(dot, 0)).getBytes(StandardCharsets.US_ASCII));
            // Only the RSA signature over the assertion is verified. Google's token endpoint also
            // checks the JWT claims, such as aud, iss and exp, none of which are read here.
            if (dot < 0 || !sig.verify(Base64.getUrlDecoder().decode(assertion.substring(dot + 1)))) {
                send(ex, 400, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid JWT Signature.\"}");
                return;
            }
            m_sourceTokens.add(token);
            reply.put("access_token", token);
            reply.put("expires_in", 3599L);
            reply.put("token_type", "Bearer");
        } else {
            // Any token issued by the token endpoint may get a token for whatever service account
            // the path names. The IAM Credentials API checks that the caller holds the token
            // creator permission on that account.
            if (!m_sourceTokens.contains(bearer(ex)) || !path.endsWith(":generateAccessToken")) {
                send(ex, 403, "application/json", "{\"error\":{\"code\":403,\"message\":\"Permission denied\",\"status\":\"PERMISSION_DENIED\"}}");
                return;
            }
            // The requested lifetime is accepted as given. The IAM Credentials API rejects
            // lifetimes above its maximum, which is one hour unless a policy extends it. Here
            // scope and delegates in the body are not read.
            long lifetime = Long.parseLong(String.valueOf(((JSONObject) new JSONParser().parse(body)).getOrDefault("lifetime", "3600s")).replace("s", ""));
            m_storageTokens.add(token);
            reply.put("accessToken", token);
            reply.put("expireTime", Instant.now().plusSeconds(lifetime).toString());
        }
        send(ex, 200, "application/json", reply.toJSONString());
    }

    @SuppressWarnings("unchecked")
    private void gcs(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        if (!m_storageTokens.contains(bearer(ex))) {
            send(ex, 401, "application/json", "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
            return;
        }
        Matcher m = Pattern.compile("^(?:/download)?/storage/v1/b/([^/]+)/o(?:/(.+))?$").matcher(path);
        if (!m.matches()) {
            send(ex, 404, "application/json", "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
            return;
        }
        String bucket = decode(m.group(1));
        if (m.group(2) == null) {
            JSONArray items = new JSONArray();
            // The whole listing comes in one reply without a nextPageToken. Cloud Storage pages
            // its results with maxResults and pageToken. Here those, and delimiter, are ignored.
            for (Map.Entry<String, byte[]> e : list(objects("gcp"), bucket, query.getOrDefault("prefix", "")).entrySet()) {
                items.add(gcsObject(bucket, e.getKey(), e.getValue()));
            }
            send(ex, 200, "application/json", "{\"kind\":\"storage#objects\",\"items\":" + items.toJSONString() + "}");
            return;
        }
        String name = decode(m.group(2));
        byte[] data = objects("gcp").get(bucket + "/" + name);
        if (data == null) {
            send(ex, 404, "application/json", "{\"error\":{\"code\":404,\"message\":\"No such object: " + bucket + "/" + name + "\"}}");
        } else if ("media".equals(query.get("alt"))) {
            ex.getResponseHeaders().set("x-goog-generation", "1");
            ex.getResponseHeaders().set("x-goog-metageneration", "1");
            ex.getResponseHeaders().set("x-goog-stored-content-length", String.valueOf(data.length));
            ex.getResponseHeaders().set("x-goog-stored-content-encoding", "identity");
            ex.getResponseHeaders().set("ETag", "\"" + md5Hex(data) + "\"");
            sendObject(ex, data, ex.getRequestHeaders().getFirst("Range"));
        } else {
            send(ex, 200, "application/json", gcsObject(bucket, name, data).toJSONString());
        }
    }

    @SuppressWarnings("unchecked")
    private JSONObject gcsObject(String bucket, String name, byte[] data) {
        CRC32C crc = new CRC32C();
        crc.update(data);
        long c = crc.getValue();
        JSONObject o = new JSONObject();
        o.put("kind", "storage#object");
        o.put("id", bucket + "/" + name + "/1");
        o.put("name", name);
        o.put("bucket", bucket);
        o.put("generation", "1");
        o.put("metageneration", "1");
        o.put("contentType", "application/octet-stream");
        o.put("size", String.valueOf(data.length));
        o.put("md5Hash", Base64.getEncoder().encodeToString(md5(data)));
        o.put("crc32c", Base64.getEncoder().encodeToString(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c}));
        o.put("storageClass", "STANDARD");
        o.put("timeCreated", m_created.toString());
        o.put("updated", m_created.toString());
        return o;
    }

    private static String bearer(HttpExchange ex) {
        return String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
    }

    // ---- Oracle object storage: list objects, get object (with range) ----

    @SuppressWarnings("unchecked")
    private void oracle(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        ex.getResponseHeaders().set("opc-request-id", UUID.randomUUID().toString());
        // Only the keyId inside the Authorization header is matched. Oracle Cloud also verifies
        // the request signature made with the API key, which is not checked here.
        if (!auth.contains("keyId=\"ocid1.tenancy.oc1..alvetor/ocid1.user.oc1..alvetor/" + m_ociFingerprint + "\"")) {
            send(ex, 401, "application/json", "{\"code\":\"NotAuthenticated\",\"message\":\"unknown key\"}");
            return;
        }
        Matcher m = Pattern.compile("^/n/([^/]+)/b/([^/]+)/o(?:/(.+))?$").matcher(path);
        if (!m.matches()) {
            send(ex, 404, "application/json", "{\"code\":\"NotFound\",\"message\":\"Not Found\"}");
            return;
        }
        String container = decode(m.group(1)) + "/" + decode(m.group(2));
        if (m.group(3) == null) {
            JSONArray items = new JSONArray();
            // The listing is a single page with no nextStartWith. Oracle object storage returns at
            // most limit objects per call and a nextStartWith to continue from. Here limit and
            // start are ignored.
            for (Map.Entry<String, byte[]> e : list(objects("oracle_bmc"), container, query.getOrDefault("prefix", "")).entrySet()) {
                JSONObject o = new JSONObject();
                o.put("name", e.getKey());
                o.put("size", (long) e.getValue().length);
                items.add(o);
            }
            send(ex, 200, "application/json", "{\"objects\":" + items.toJSONString() + ",\"prefixes\":[]}");
            return;
        }
        byte[] data = objects("oracle_bmc").get(container + "/" + decode(m.group(3)));
        if (data == null) {
            send(ex, 404, "application/json", "{\"code\":\"ObjectNotFound\",\"message\":\"The object was not found\"}");
            return;
        }
        ex.getResponseHeaders().set("ETag", md5Hex(data));
        sendObject(ex, data, ex.getRequestHeaders().getFirst("Range"));
    }

    // ---- shared helpers ----

    /** The objects of one container whose names start with the prefix, keyed by name. */
    private static Map<String, byte[]> list(ConcurrentSkipListMap<String, byte[]> objects, String container, String prefix) {
        Map<String, byte[]> found = new java.util.TreeMap<>();
        String start = container + "/" + prefix;
        for (Map.Entry<String, byte[]> e : objects.tailMap(start).entrySet()) {
            if (!e.getKey().startsWith(start)) {
                break;
            }
            found.put(e.getKey().substring(container.length() + 1), e.getValue());
        }
        return found;
    }

    /** Sends the object, or the inclusive byte range "bytes=a-b" / "bytes=a-" of it, with its headers. */
    private void sendObject(HttpExchange ex, byte[] data, String range) throws IOException {
        int status = 200, from = 0, to = data.length - 1;
        // Only a "start-" or "start-end" range matches this pattern. A suffix range such as
        // bytes=-500, which S3, Azure and Cloud Storage answer with the last 500 bytes, finds no
        // match here, and the whole object is sent with status 200.
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (m != null && m.find()) {
            from = Integer.parseInt(m.group(1));
            to = m.group(2).isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(m.group(2)), data.length - 1);
            if (from >= data.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(ex, 416, "text/plain", "Requested Range Not Satisfiable");
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        ex.getResponseHeaders().set("Last-Modified", RFC1123.format(m_created));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        int length = to - from + 1;
        ex.sendResponseHeaders(status, length == 0 ? -1 : length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data, from, length);
        }
    }

    private static void sendXml(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return q;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5Hex(byte[] data) {
        return String.format("%032x", new java.math.BigInteger(1, md5(data)));
    }
}
