package com.weldatra.paysdk;

import android.content.Intent;
import android.support.v4.content.FileProvider;

import com.liulishuo.filedownloader.services.FileDownloadService;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A local server standing in for https://games.example, reached as a tunnel proxy through the
 * https.proxyHost settings. Also does the host's part for FileDownloader.
 */
public class GamesServer extends ExternalResource {
    public final MockWebServer server = new MockWebServer();
    /** Plain HTTP, for the download and icon addresses that the data names. */
    public final MockWebServer files = new MockWebServer();
    public final Map<String, MockResponse> responses = new ConcurrentHashMap<>();
    private SSLSocketFactory savedFactory;

    @Override
    protected void before() throws Exception {
        // Each test is a new app process: FileProvider's paths, kept per authority, go too.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        HeldCertificate root = new HeldCertificate.Builder().certificateAuthority(0).build();
        HeldCertificate cert = new HeldCertificate.Builder()
                .addSubjectAlternativeName("games.example").signedBy(root).build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build()
                .sslSocketFactory(), true);
        Dispatcher paths = new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse response = responses.get(request.getPath());
                return response != null ? response : new MockResponse().setResponseCode(404);
            }
        };
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                return "CONNECT".equals(request.getMethod()) ? new MockResponse() : paths.dispatch(request);
            }

            @Override
            public MockResponse peek() {
                // Each connection is tunnelled: its first request is a CONNECT.
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        files.setDispatcher(paths);
        files.start();
        server.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(root.certificate()).build().sslSocketFactory());
    }

    @Override
    protected void after() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
        try {
            server.shutdown();
            files.shutdown();
        } catch (java.io.IOException ignored) {
        }
    }

    public void answer(String path, String body) {
        responses.put(path, new MockResponse().setBody(body));
    }

    /** A plain address on the files server, for the data's download and icon addresses. */
    public String url(String path) {
        return files.url(path).toString();
    }

    /**
     * Runs the main looper, and each FileDownloader service that was started, until done; fails after
     * about ten seconds.
     */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null) {
                Robolectric.buildService(FileDownloadService.SharedMainProcessService.class, started)
                        .create().startCommand(0, 1);
            }
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
