package com.ralnoro.finance.fraud.analysis.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.net.ssl.SSLContext;

import org.apache.http.ssl.PrivateKeyStrategy;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpHeaders;
import org.springframework.lang.Nullable;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * A builder to provide means of constructing {@link ClientConfiguration}
 * instances. Besides hosts, headers, timeouts and basic auth it accepts
 * a ready-made {@link SSLContext}.
 *
 */
public class ClientConfigurationBuilder {
  private static final Logger log = LogManager.getLogger(ClientConfigurationBuilder.class);
  private List<InetSocketAddress> hosts;
  private HttpHeaders headers;
  private boolean useSsl;
  @Nullable private SSLContext sslContext;
  private Duration connectTimeout;
  private Duration socketTimeout;
  private int socketBufferSize;
  private String username;
  private String password;
  private String proxy;

  /**
   * Default Constructor
   */
  public ClientConfigurationBuilder() {

    hosts = new ArrayList<>();
    // HttpHeaders.EMPTY is a shared read-only instance. build compares against it to know it must
    // swap in a mutable one before adding basic auth.
    headers = HttpHeaders.EMPTY;

    connectTimeout = Duration.ofSeconds(10);
    socketTimeout = Duration.ofSeconds(5);
    socketBufferSize = 8192;
  }

  /**
   * @param port port to connect to on localhost.
   * @return {@link ClientConfigurationBuilder} with {@literal localhost:port} configured as endpoint. Never
   *         {@literal null}.
   */
  public ClientConfigurationBuilder connectedToLocalhost(int port) {
    return connectedTo("127.0.0.1:" + port);
  }

  /**
   * @param commaListOfHostPortStrings comma-separated of host:port list to connect to.
   * @param defaultPort to fall back to if stand-alone host string provided.
   * @return this {@link ClientConfigurationBuilder}
   */
  public ClientConfigurationBuilder connectedTo(String commaListOfHostPortStrings,
      int defaultPort) {
    Assert.notNull(commaListOfHostPortStrings, "comma-separated of host:port list must be provided");
    // Entries are not trimmed, so in "a, b" the second host keeps its leading space. Any entry
    // without a port gets defaultPort.
    String[] hostPortStrings = commaListOfHostPortStrings.split(",");
    hosts.addAll(parse(defaultPort, hostPortStrings));
    return this;
  }

  public ClientConfigurationBuilder connectedTo(String... hostsAndPorts) {
    Assert.notEmpty(hostsAndPorts, "At least one endpoint is required");
    // With -1 as the default, every entry must carry its own port. A bare host reaches
    // createUnresolved with -1, which throws IllegalArgumentException.
    hosts.addAll(parse(-1, hostsAndPorts));
    return this;
  }

  public ClientConfigurationBuilder withDefaultHeaders(HttpHeaders defaultHeaders) {
    Assert.notNull(defaultHeaders, "Default HTTP headers must not be null");
    // Copies into a new mutable instance, so build can add the Authorization header without
    // touching the caller's headers.
    this.headers = new HttpHeaders();
    headers.addAll(defaultHeaders);
    return this;
  }

  public ClientConfigurationBuilder withSocketBufferSize(int socketBufferSize) {
    this.socketBufferSize = socketBufferSize;
    return this;
  }

  public ClientConfigurationBuilder withConnectTimeout(Duration timeout) {
    Assert.notNull(timeout, "I/O timeout must not be null!");
    this.connectTimeout = timeout;
    return this;
  }

  public ClientConfigurationBuilder withSocketTimeout(Duration timeout) {
    Assert.notNull(timeout, "Socket timeout must not be null!");
    this.socketTimeout = timeout;
    return this;
  }

  public ClientConfigurationBuilder withBasicAuth(String username, String password) {
    this.username = username;
    this.password = password;
    return this;
  }

  /**
   * A convenience method for creating an {@link SSLContext}. This uses most
   * defaults where possible. This sets the protocol to TLS-v1.2
   *
   * @param trustStorePath Location of trust store
   * @param trustStorePass Password for trust store
   * @param keyStorePath Location of key store. may be <code>null</code>
   * @param keyStorePass Password for key store. may be <code>null</code>
   * @return SSLContext new context
   */
  Optional<SSLContext> getSslContext(Path trustStorePath, char[] trustStorePass,
      Path keyStorePath,
      char[] keyStorePass) {

    // Both stores use the platform default type. No key alias and no cipher list are passed.
    return getSslContext(trustStorePath, trustStorePass, KeyStore.getDefaultType(), keyStorePath,
        KeyStore.getDefaultType(), keyStorePass, "TLSv1.2", null, Collections.emptyList());
  }

  /**
   * A convenience method for creating an {@link SSLContext}.
   *
   * @param trustStorePath Location of trust store
   * @param trustStorePass Password for trust store
   * @param trustStoreType type of trust store (such as JKS or PKCS12)
   * @param keyStorePath Location of key store. may be <code>null</code>
   * @param keyStoreType type of key store (such as JKS or PKCS12)
   * @param keyStorePass Password for key store. may be <code>null</code>
   * @param protocol for example TLSv1.2 or TLS
   * @param keyAlias alias for the key to use
   * @param ciphers list of configuration strings for the required ciphers
   * @return SSLContext newly created context
   */
  Optional<SSLContext> getSslContext(Path trustStorePath, char[] trustStorePass,
      String trustStoreType,
      Path keyStorePath,
      String keyStoreType, char[] keyStorePass, String protocol, String keyAlias,
      List<String> ciphers) {
    Optional<KeyStore> trustStore = getKeyStore(trustStorePass, trustStorePath, trustStoreType);
    Optional<KeyStore> keyStore = getKeyStore(keyStorePass, keyStorePath, keyStoreType);

    SSLContext ctx = null;
    SSLContextBuilder sslContextBuilder = SSLContexts.custom().setProtocol(protocol);

    // Configure the trust material
    try {
      if (trustStore.isPresent()) {
        // A null trust strategy keeps the standard certificate checks against the loaded trust
        // store.
        sslContextBuilder.loadTrustMaterial(trustStore.get(), null);
      }
      if (keyStore.isPresent()) {
        PrivateKeyStrategy strategy = null; // use whatever key is there.
        if (!StringUtils.isEmpty(keyAlias)) {
          // With an alias given, that key is always chosen, whatever aliases are offered.
          strategy = (aliases, socket) -> keyAlias;
        }
        sslContextBuilder.loadKeyMaterial(keyStore.get(), keyStorePass,
            strategy);
      }
      ctx = sslContextBuilder.build();

    } catch (UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException
        | KeyManagementException e) {
      // Failures are logged, not thrown. ctx stays null, so the returned Optional is empty.
      log.error(e.getLocalizedMessage(), e);
    }

    if (log.isTraceEnabled()) {
      // The cipher list is only logged here and never reaches the context builder.
      log.trace("TLS ciphers:" + ciphers);
    }
    return Optional.ofNullable(ctx);
  }

  public ClientConfigurationBuilder withSsl(Path trustStorePath, char[] trustStorePass,
      Path keyStorePath,
      char[] keyStorePass) {

    // If the context could not be built, get throws NoSuchElementException.
    this.sslContext = getSslContext(trustStorePath, trustStorePass, keyStorePath, keyStorePass).get();
    this.useSsl = true;
    return this;
  }

  /**
   * Empty only when the store type is unknown. A failed load is logged and the unloaded store is
   * still returned. A null path yields a new empty store.
   */
  private Optional<KeyStore> getKeyStore(char[] storePass, Path storePath, String storeType) {
    KeyStore keyStore = null;

    try {
      keyStore = KeyStore.getInstance(storeType);
    } catch (KeyStoreException e) {
      log.error(e.getLocalizedMessage(), e);
    }
    if (keyStore != null) {
      if (storePath != null) {
        try (InputStream is = Files.newInputStream(storePath)) {
          keyStore.load(is, storePass);
        } catch (IOException | NoSuchAlgorithmException | CertificateException e) {
          log.error(e.getLocalizedMessage(), e);
        }
      } else {/*
               * initialize an empty keystore.
               */
        try {
          // load(null, null) initializes an empty store; any access before a load throws
          // KeyStoreException.
          keyStore.load(null, null);
        } catch (IOException | NoSuchAlgorithmException | CertificateException e) {
          log.error("failed to create empty keystore " + e.getLocalizedMessage(), e);
        }
      }
    }
    return Optional.ofNullable(keyStore);
  }

  public ClientConfigurationBuilder withSslContext(SSLContext sslContext) {
    Assert.notNull(sslContext, "SSL Context must not be null");

    // This method and withSsl turn SSL on; build passes useSsl through unchanged.
    this.useSsl = true;
    this.sslContext = sslContext;
    return this;
  }

  /*
   * ClientConfigurationBuilder expects host:port. This method works with that
   * format, make sure to chop off http:// prefix if exists
   */
  private List<InetSocketAddress> parse(int defaultPort, String... hostAndPorts) {
    System.out.println(
        "defaultPort=" + defaultPort + "hostAndPorts:" + Arrays.asList(hostAndPorts));

    List<InetSocketAddress> ret = new ArrayList<>();
    String hostString = null;
    String portString = null;
    int colonPos = -1;
    for (int i = 0; i < hostAndPorts.length; i++) {
      String hostPortString = null;
      if (hostAndPorts[i].startsWith("http://")) {
        hostPortString = hostAndPorts[i].replace("http://", "");
      } else {
        hostPortString = hostAndPorts[i].replace("https://", "");
      }
      hostString = hostPortString;
      portString = null;
      colonPos = hostPortString.indexOf(':');
      // With no colon or with several colons, the whole string stays the host and gets
      // defaultPort, e.g. ::1.
      if (colonPos >= 0 && hostPortString.indexOf(':', colonPos + 1) == -1) {
        // exactly one colon, so host:port (not IPv6).
        hostString = hostPortString.substring(0, colonPos);
        portString = hostPortString.substring(colonPos + 1);
      }
      int port = defaultPort;
      // An empty port after the colon, as in "db:", falls back to defaultPort with host "db".
      if (StringUtils.hasText(portString)) {
        // A port that is not a number throws NumberFormatException.
        port = Integer.valueOf(portString);
        // 0 through 65535 pass; 65536 fails with IllegalArgumentException.
        Assert.isTrue(isValidPort(port), String.format("Port number out of range: %s", hostPortString));
      }
      // Unresolved, so no DNS lookup happens while building.
      ret.add(InetSocketAddress.createUnresolved(hostString, port));
    }
    return ret;
  }

  private static boolean isValidPort(int port) {
    return port >= 0 && port <= 65535;
  }

  /**
   * Creates new {@link ClientConfiguration} object using builder.
   *
   * @return new {@link ClientConfiguration}, never {@code null}.
   */
  public ClientConfiguration build() {
    // Basic auth is added only when both user name and password are set.
    if ((username != null) && (password != null)) {
      // The shared EMPTY instance cannot take new headers, so it is replaced first.
      if (HttpHeaders.EMPTY.equals(headers)) {
        headers = new HttpHeaders();
      }
      headers.setBasicAuth(username, password);
    }
    return new OpaqueClientConfiguration(hosts, headers, useSsl, sslContext, socketTimeout,
        connectTimeout, socketBufferSize);
  }
}
