// Part of the map engine stand-in: the engine's requests to online map services (okhttp), trusting the system's
// certificates and those of CustomTrust; downloaded tiles are kept in the engine's disk cache.
package com.zenvozo.carrymap.sdk.internal;

import android.util.Base64;

import com.zenvozo.carrymap.sdk.services.ags.CustomTrust;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class Http {
    private static OkHttpClient client;
    private static String[] trusted;

    private Http() {
    }

    private static synchronized OkHttpClient client() {
        String[] certificates = CustomTrust.certificates == null ? new String[0] : CustomTrust.certificates;
        if (client == null || !Arrays.equals(trusted, certificates)) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS);
            if (certificates.length > 0) {
                try {
                    X509TrustManager trust = trustManager(certificates);
                    SSLContext ssl = SSLContext.getInstance("TLS");
                    ssl.init(null, new TrustManager[]{trust}, null);
                    builder.sslSocketFactory(ssl.getSocketFactory(), trust);
                } catch (GeneralSecurityException | IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            client = builder.build();
            trusted = certificates.clone();
        }
        return client;
    }

    /** Trusts what the system trusts and the given certificates. */
    private static X509TrustManager trustManager(String[] certificates) throws GeneralSecurityException, IOException {
        TrustManagerFactory system = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        system.init((KeyStore) null);
        X509TrustManager systemTrust = (X509TrustManager) system.getTrustManagers()[0];
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        int i = 0;
        for (String text : certificates) {
            byte[] der = text.contains("-----BEGIN")
                    ? text.getBytes(StandardCharsets.US_ASCII)
                    : Base64.decode(text.replaceAll("\\s", ""), Base64.DEFAULT);
            for (Certificate c : factory.generateCertificates(new ByteArrayInputStream(der)))
                store.setCertificateEntry("custom" + i++, c);
        }
        for (X509Certificate c : systemTrust.getAcceptedIssuers())
            store.setCertificateEntry("system" + i++, c);
        TrustManagerFactory all = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        all.init(store);
        return (X509TrustManager) all.getTrustManagers()[0];
    }

    /** The body of a GET; throws on a failed request or an error status. */
    public static byte[] get(String url) throws IOException {
        Request request = new Request.Builder().url(url).header("User-Agent", "map-engine").build();
        try (Response response = client().newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null)
                throw new IOException("HTTP " + response.code() + " for " + url);
            return body.bytes();
        }
    }

    public static String getText(String url) throws IOException {
        return new String(get(url), StandardCharsets.UTF_8);
    }

    /** A GET kept in the engine's disk cache (tiles). */
    public static byte[] getCached(String url) throws IOException {
        byte[] data = TileCache.get(url);
        if (data == null) {
            data = get(url);
            TileCache.put(url, data);
        }
        return data;
    }

    /** The query parameter separator to append to the url. */
    public static String join(String url) {
        return url.contains("?") ? (url.endsWith("?") || url.endsWith("&") ? "" : "&") : "?";
    }
}
