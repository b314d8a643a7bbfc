// Stand-in for the trial (licence) server, for runs and tests on this machine only: it always refuses.
// It serves HTTPS on 127.0.0.1 with stubs/trial.p12, whose certificate the app bundles as res/raw/trial_tls,
// reads the POSTed JSON's "device" and answers 403 with a short JSON reason. It never issues or signs a grant.
// Run: java stubs/TrialServer.java [port]   (default 18443)

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TrialServer {
  private static final Pattern DEVICE = Pattern.compile("\"device\"\\s*:\\s*\"([0-9a-f]{0,128})\"");

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 18443;
    char[] password = "trialstub".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream("stubs/trial.p12")) {
      keys.load(in, password);
    }
    KeyManagerFactory manager = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    manager.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(manager.getKeyManagers(), null, null);

    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/v1/trial", exchange -> {
      Matcher device = DEVICE.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      String reason = device.find()
          ? "{\"error\":\"trial refused\",\"device\":\"" + device.group(1) + "\"}"
          : "{\"error\":\"no device\"}";
      byte[] body = reason.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(403, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    System.out.println("trial stand-in refusing on https://127.0.0.1:" + port + "/v1/trial");
  }
}
