/*
 * Builds TLS contexts for both legs of an intercepted connection. getRootCertificate loads a
 * self-signed root CA from a PKCS12 file in the configuration directory, or creates it there along
 * with a PEM copy. createServerContext and createDefaultServerContext collect host names and hand
 * them to serverContext. serverContext caches one context per name list and, on a miss, mints a
 * leaf certificate signed by that root. Every leaf shares one RSA key pair, and the static state
 * is guarded by the class lock.
 */
package com.xk72.proxy.ssl;

import com.xk72.charles.config.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * TLS contexts for both sides of an SSL proxied connection. Towards the client each host gets a
 * certificate minted on the fly and signed by the root CA, which is created on first use and kept
 * beside the settings file (ca.p12, and ca.pem for users to trust).
 */
public final class SSLContextFactory {
   private static final Logger logger = Logger.getLogger(SSLContextFactory.class.getName());
   /**
    * Protects both the stored root key and the in-memory leaf key stores; with a different value
    * an existing ca.p12 would no longer load.
    */
   private static final char[] PASSWORD = "xk72proxy".toCharArray();
   /**
    * Certificates start one day in the past, so a peer whose clock runs less than a day behind
    * still accepts them.
    */
   private static final long DAY = 24L * 60 * 60 * 1000;
   /**
    * Keyed by the names joined with commas in the given order, so the same names in another order
    * mint a separate context.
    */
   private static final Map<String, SSLContext> serverContexts = new ConcurrentHashMap<String, SSLContext>();
   private static PrivateKey caKey;
   private static X509Certificate caCert;
   /**
    * The ca.p12 path the cached root belongs to; a different current path means the configuration
    * directory changed.
    */
   private static File caFile;
   private static KeyPair leafKeys;
   private static SSLContext clientContext;

   private SSLContextFactory() {
   }

   public static File getRootCertificateFile() {
      return new File(Configuration.getDirectory(), "ca.pem");
   }

   /**
    * The root CA, loaded from beside the settings or created there.
    */
   public static synchronized X509Certificate getRootCertificate() throws Exception {
      File p12 = new File(Configuration.getDirectory(), "ca.p12");
      // The cached root is reused only while the configuration directory still resolves to the
      // same file.
      if (caCert != null && p12.equals(caFile))
         return caCert;
      // the settings moved: use the root CA beside them
      serverContexts.clear();
      caFile = p12;
      KeyStore ks = KeyStore.getInstance("PKCS12");
      if (p12.exists()) {
         try (InputStream in = new FileInputStream(p12)) {
            ks.load(in, PASSWORD);
         }
         // Reads back the entry that the creation branch stores under alias ca, using the same
         // password.
         caKey = (PrivateKey) ks.getKey("ca", PASSWORD);
         caCert = (X509Certificate) ks.getCertificate("ca");
      } else {
         KeyPair kp = newKeyPair();
         // The creation time in milliseconds makes each newly created root's name distinct.
         X500Name name = new X500Name("CN=xk72 proxy root CA " + new Date().getTime() + ", O=xk72 proxy");
         // Issuer and subject are the same name, which makes the certificate self-signed; it is
         // valid from a day ago for 3650 days.
         X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, serial(), new Date(System.currentTimeMillis() - DAY),
               new Date(System.currentTimeMillis() + 3650 * DAY), name, kp.getPublic());
         // Critical CA constraint, and key usage limited to signing certificates and CRLs, so the
         // root acts only as an issuer.
         b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
         b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
         b.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(kp.getPublic()));
         caKey = kp.getPrivate();
         caCert = sign(b, caKey);
         ks.load(null, null);
         ks.setKeyEntry("ca", caKey, PASSWORD, new Certificate[] { caCert });
         try (OutputStream out = new FileOutputStream(p12)) {
            ks.store(out, PASSWORD);
         }
         // Base64 of the DER encoding in 64-character lines between the standard markers; this is
         // the file users import to trust the root.
         String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(caCert.getEncoded()) + "\n-----END CERTIFICATE-----\n";
         try (OutputStream out = new FileOutputStream(getRootCertificateFile())) {
            out.write(pem.getBytes(StandardCharsets.US_ASCII));
         }
         logger.info("Created root certificate " + getRootCertificateFile());
      }
      return caCert;
   }

   private static KeyPair newKeyPair() throws Exception {
      KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
      g.initialize(2048);
      return g.generateKeyPair();
   }

   private static BigInteger serial() {
      // A random non-negative value below 2^64, plus one, so the serial is never zero.
      return new BigInteger(64, new SecureRandom()).abs().add(BigInteger.ONE);
   }

   private static X509Certificate sign(X509v3CertificateBuilder b, PrivateKey key) throws Exception {
      return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)));
   }

   /**
    * Trusts every server: the handshake listener judges the origin's certificate.
    */
   public static synchronized SSLContext createClientContext(String host, int port) throws Exception {
      // Built once under the class lock and returned to every later caller.
      if (clientContext == null) {
         SSLContext c = SSLContext.getInstance("TLS");
         // This trust manager accepts every chain, so the handshake does not fail on the origin's
         // certificate; HandshakeListener reports trust separately.
         c.init(null, new TrustManager[] { new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
               return new X509Certificate[0];
            }
         } }, null);
         clientContext = c;
      }
      return clientContext;
   }

   /**
    * A context serving a certificate for the host and the names in the origin's certificate.
    */
   public static SSLContext createServerContext(X509Certificate upstream, String host) {
      // Insertion order keeps the requested host first, so mint uses it as the leaf's CN;
      // duplicate names collapse.
      Set<String> names = new LinkedHashSet<String>();
      if (host != null)
         names.add(host);
      try {
         Collection<List<?>> sans = upstream.getSubjectAlternativeNames();
         // Each entry is a list of type and value; only values given as strings are kept.
         if (sans != null)
            for (List<?> san : sans)
               if (san.get(1) instanceof String)
                  names.add((String) san.get(1));
      } catch (CertificateParsingException e) {
         // use the host alone
      }
      // The subject CN becomes the only name only when there is no host and no string alternative
      // name.
      if (names.isEmpty())
         names.add(commonName(upstream.getSubjectX500Principal()));
      return serverContext(new ArrayList<String>(names));
   }

   public static SSLContext createDefaultServerContext(String host) {
      List<String> names = new ArrayList<String>();
      // A null host falls back to localhost, which is then also the cache key.
      names.add(host != null ? host : "localhost");
      return serverContext(names);
   }

   private static String commonName(X500Principal p) {
      // Example: "CN=api.test,O=Org" yields api.test; a name with no CN part yields localhost.
      for (String part : p.getName().split(","))
         if (part.trim().startsWith("CN="))
            return part.trim().substring(3);
      return "localhost";
   }

   /** Under the class lock, as getRootCertificate clears the map: a bin lock taken first would deadlock. */
   private static synchronized SSLContext serverContext(List<String> names) {
      // Example: names [api.test, *.test] use key "api.test,*.test"; a second call with that list
      // returns the cached context without minting.
      return serverContexts.computeIfAbsent(String.join(",", names), k -> {
         try {
            return mint(names);
         } catch (Exception e) {
            // computeIfAbsent's function cannot throw checked exceptions, so they are wrapped;
            // nothing is stored for the key when minting fails.
            throw new IllegalStateException("Cannot create certificate for " + names, e);
         }
      });
   }

   private static SSLContext mint(List<String> names) throws Exception {
      // Runs while serverContext holds the class lock, so the root and caKey cannot change before
      // the signing below.
      X509Certificate ca = getRootCertificate();
      KeyPair keys;
      // Re-enters the class lock; the first leaf creates the key pair and every later leaf reuses
      // it.
      synchronized (SSLContextFactory.class) {
         if (leafKeys == null)
            leafKeys = newKeyPair();
         keys = leafKeys;
      }
      GeneralName[] alt = new GeneralName[names.size()];
      for (int i = 0; i < alt.length; i++)
         alt[i] = new GeneralName(isAddress(names.get(i)) ? GeneralName.iPAddress : GeneralName.dNSName, names.get(i));
      // The first name, with commas removed, becomes the CN; the leaf is valid from a day back to
      // 365 days ahead.
      X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(ca, serial(), new Date(System.currentTimeMillis() - DAY),
            new Date(System.currentTimeMillis() + 365 * DAY), new X500Principal("CN=" + names.get(0).replace(",", "") + ", O=xk72 proxy"), keys.getPublic());
      b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(alt));
      b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
      b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
      b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
      b.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(ca));
      // Signed with the root's key; the key entry's chain holds the leaf and then the root, so
      // clients also receive the issuer.
      X509Certificate leaf = sign(b, caKey);
      KeyStore ks = KeyStore.getInstance("PKCS12");
      ks.load(null, null);
      ks.setKeyEntry("leaf", keys.getPrivate(), PASSWORD, new Certificate[] { leaf, ca });
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(ks, PASSWORD);
      SSLContext c = SSLContext.getInstance("TLS");
      // Only key managers are supplied; the nulls select the platform's default trust managers and
      // random source.
      c.init(kmf.getKeyManagers(), null, null);
      return c;
   }

   private static boolean isAddress(String name) {
      return name.matches("[0-9.]+") || name.contains(":");
   }

}
