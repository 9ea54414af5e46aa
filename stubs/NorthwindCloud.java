/*
 * Stand-in for the Northwind cloud (cloud.northwind.example) and for the licensed cloud's licence
 * server (www.licensed-cloud.example), which this machine can't reach. Runs as its own process on
 * 127.0.0.1:443 with the keystore that scripts/android-build.sh makes:
 *   java -cp target/test-classes stubs.NorthwindCloud target/cloud.p12 changeit
 * It prints "ready" once it listens, then one JSON line for each duty location that it takes. The
 * licensed cloud always refuses with 401.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class NorthwindCloud {
  public static void main(String[] args) throws Exception {
    char[] password = args[1].toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(args[0])) {
      keys.load(in, password);
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", NorthwindCloud::handle);
    server.start();
    System.out.println("ready");
  }

  private static synchronized void handle(HttpExchange exchange) throws IOException {
    String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
    String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    int status = 404;
    if (!host.equals("cloud.northwind.example") || !authorization.startsWith("Bearer ")) {
      status = 401;
    } else if (exchange.getRequestMethod().equals("POST") &&
      exchange.getRequestURI().getPath().equals("/bms-cloud/api/mobile/duty-location")) {
      System.out.println("{\"token\":\"" + authorization.substring(7) + "\",\"deviceId\":\"" +
        exchange.getRequestHeaders().getFirst("X-ERP-Device-Id") + "\",\"clientKind\":\"" +
        exchange.getRequestHeaders().getFirst("X-ERP-Client-Kind") + "\",\"body\":" + body + "}");
      status = 200;
    }
    exchange.sendResponseHeaders(status, -1);
    exchange.close();
  }
}
