/*
 * Holds every group of settings and moves them to and from an XML file with XStream. getFile picks
 * the path, load reads it or returns defaults when the file is absent, and save writes the whole
 * tree back after creating the folder. Each getter replaces a null group with a new default, so
 * callers never receive null.
 */
package com.xk72.charles.config;

import com.thoughtworks.xstream.XStream;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * The root of all settings, kept as XML in one file: the system property xk72.config names it,
 * else ~/.xk72proxy/config.xml. The root CA lives in the same folder.
 */
public class Configuration {
   public static final String FILE_PROPERTY = "xk72.config";

   private ProxyConfiguration proxyConfiguration = new ProxyConfiguration();

   public ProxyConfiguration getProxyConfiguration() {
      // Replaced with a default when null, so callers can use the result without a check.
      if (proxyConfiguration == null)
         proxyConfiguration = new ProxyConfiguration();
      return proxyConfiguration;
   }

   private UserInterfaceConfiguration userInterfaceConfiguration = new UserInterfaceConfiguration();
   private ProtobufConfiguration protobufConfiguration = new ProtobufConfiguration();

   public UserInterfaceConfiguration getUserInterfaceConfiguration() {
      if (userInterfaceConfiguration == null)
         userInterfaceConfiguration = new UserInterfaceConfiguration();
      return userInterfaceConfiguration;
   }

   public ProtobufConfiguration getProtobufConfiguration() {
      if (protobufConfiguration == null)
         protobufConfiguration = new ProtobufConfiguration();
      return protobufConfiguration;
   }

   private TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration viewerMappings = new TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration();

   public TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration getViewerMappingConfiguration() {
      if (viewerMappings == null)
         viewerMappings = new TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration();
      return viewerMappings;
   }

   public static File getFile() {
      String name = System.getProperty(FILE_PROPERTY);
      // Without the property the path is <user.home>/.xk72proxy/config.xml.
      return name != null ? new File(name) : new File(new File(System.getProperty("user.home"), ".xk72proxy"), "config.xml");
   }

   /**
    * The folder of the settings file, created if missing.
    */
   public static File getDirectory() {
      // getAbsoluteFile gives a bare name such as config.xml a parent, the working folder, instead
      // of null.
      File dir = getFile().getAbsoluteFile().getParentFile();
      dir.mkdirs();
      return dir;
   }

   private static XStream xstream() {
      XStream x = new XStream();
      // Only classes under com.xk72 are added to the types XStream may build from XML.
      x.allowTypesByWildcard(new String[] { "com.xk72.**" });
      x.alias("configuration", Configuration.class);
      // Elements with no matching field are skipped rather than failing the whole load.
      x.ignoreUnknownElements();
      x.processAnnotations(Configuration.class);
      return x;
   }

   /**
    * Reads the settings file, or gives the defaults when there is none.
    */
   public static Configuration load() throws IOException {
      File file = getFile();
      if (!file.exists())
         return new Configuration();
      try (InputStream in = Files.newInputStream(file.toPath())) {
         return (Configuration) xstream().fromXML(in);
      } catch (RuntimeException e) {
         // XStream errors arrive as runtime exceptions; wrapping them lets callers handle a single
         // IOException type.
         throw new IOException("Cannot read settings " + file + ": " + e.getMessage(), e);
      }
   }

   public void save() throws IOException {
      // Called for its side effect, because the folder must exist before the output stream opens
      // the file.
      getDirectory();
      try (OutputStream out = Files.newOutputStream(getFile().toPath())) {
         xstream().toXML(this, out);
      }
   }
}
