// Stand-in for DNS and TLS of the hosts the code names: a JVM-wide URL setting that sends their
// http(s) URLs to the local stand-in server (http://127.0.0.1:<port>, same path and query).
package stubs.server;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Set;

public final class LocalHosts {
    static final Set<String> HOSTS = Set.of("api-one.example", "signin.example", "scan-one.example",
            "scan-two.example", "scan-three.example", "software.docreader.example");
    // a system property, so that every class loader (Robolectric sandboxes) sees one setting
    private static final String PORT = "stubs.server.port";

    /** Points the named hosts at 127.0.0.1:port; the URL factory is set once per JVM. */
    public static synchronized void install(int port) throws IOException {
        if (System.getProperty(PORT) == null) {
            // URLs made before the factory keep the JDK's own handlers; new URL(context, spec) inherits them
            URL http = new URL("http://127.0.0.1/"), https = new URL("https://127.0.0.1/");
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("http") ? new Handler(http, http)
                    : protocol.equals("https") ? new Handler(https, http) : null);
        }
        System.setProperty(PORT, String.valueOf(port));
    }

    private static final class Handler extends URLStreamHandler {
        private final URL jdk, jdkHttp;

        Handler(URL jdk, URL jdkHttp) {
            this.jdk = jdk;
            this.jdkHttp = jdkHttp;
        }

        private URL target(URL u) throws IOException {
            return HOSTS.contains(u.getHost())
                    ? new URL(jdkHttp, "http://127.0.0.1:" + System.getProperty(PORT) + u.getFile())
                    : new URL(jdk, u.toExternalForm());
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return target(u).openConnection();
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            return target(u).openConnection(p);
        }

        @Override
        protected int getDefaultPort() {
            return jdk.getDefaultPort();
        }
    }
}
