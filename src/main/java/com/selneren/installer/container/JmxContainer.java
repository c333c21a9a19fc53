package com.selneren.installer.container;

import com.selneren.common.ant.ProjectLauncher;
import com.selneren.common.exception.CommonException;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.StringUtils;
import com.selneren.installer.InstallerException;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServerConnection;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.NamingException;

/**
 * A container configured through JMX. Every helper opens a fresh connection, runs its operations
 * and closes it again, so no connection is kept between calls.
 */
public abstract class JmxContainer extends Container {
  /** Jmx manager for logging. */
  private static final Log log = Logging.getLog(JmxContainer.class);

  /** jmx credentials.*/
  protected String username;
  /** jmx credentials.*/
  protected String password;
  /** to find the Jmx server.*/
  protected String host;
  /** to find the Jmx server.*/
  protected String port;
  /** the instance to jmx to work with.*/
  protected String instance;

  /**
   * Container object with JMX for installation.
   * @param buildFile the build file to use for installation.
   * @param resourceId the id for selecting the strings.
   * @throws InstallerException the installation failed in a known fashion.
   */
  public JmxContainer(String buildFile, String resourceId) throws InstallerException {
    // Leaves host, port, instance and credentials null, and the overloads that take no connection
    // details then pass those nulls on.
    super(buildFile, resourceId);
  }

  /**
   * Creates the container using the given host type and port.
   *
   * @param host to use for JMX identification.
   * @param port the JMX port to use.
   * @param instance the server instance to use.
   * @param username to access the server.
   * @param password for the user to access.
   * @throws InstallerException the installation failed in a known fashion.
   */
  public JmxContainer(String host, String port, String instance, String username, String password)
      throws InstallerException {
    // No build file or resource id. The connection details stored below are what the shorter
    // helper overloads use.
    super(null, null);
    this.username = username;
    this.password = password;
    this.host = host;
    this.port = port;
    this.instance = instance;
  }

  /**
   * The application servers are configured through JMX, so a directory given as build file (the image's
   * <code>conf</code>) gives a project without a build file.
   */
  @Override
  protected ProjectLauncher getProjectLauncher(File build) throws CommonException {
    // A directory, such as the image's conf folder, yields a launcher without a build file.
    // Container's constructor still sets the base directory to the directory's parent.
    return build.isDirectory() ? new ProjectLauncher() : super.getProjectLauncher(build);
  }

  /**
   * communicates with JMX to perform what is specified in the operations.
   *
   * @param operations the operations that tell what do to the JMX beans.
   * @param host to use for JMX identification.
   * @param port the JMX port to use.
   * @param instance the server instance to use.
   * @param username to access the server.
   * @param password for the user to access.
   * @throws InstallerException the installation failed in a known fashion.
   */
  public void communicateViaJmx(Collection<JmxOperation> operations, String host, String port, String instance,
      String username, String password) throws InstallerException{
    // The subclass supplies the URL format through getJmxServiceUrl.
    communicateViaJmx(operations, getJmxServiceUrl(host, port, instance), host, port, instance, username, password);
  }

  /**
   * communicates with JMX to perform what is specified in the operations.
   *
   * @param operations the operations that tell what do to the JMX beans.
   * @param url the url used for connecting to the remote application server.
   * @param host to use for JMX identification.
   * @param port the JMX port to use.
   * @param instance the server instance to use.
   * @param username to access the server.
   * @param password for the user to access.
   * @throws InstallerException the installation failed in a known fashion.
   */
  public void communicateViaJmx(Collection<JmxOperation> operations, String url, String host, String port,
      String instance, String username, String password) throws InstallerException {
    JMXConnector jmxc = null;
    try {
      // Add the username and password into environment
      Hashtable<String, Object> env = getJmxEnvironment(host, port, instance, username, password);

      // A malformed URL fails here, before any connector exists, so the finally block has nothing
      // to close.
      JMXServiceURL jmxUrl = new JMXServiceURL(url);
      jmxc = getJMXConnector(jmxUrl, env);
      // The factory creates the connector unconnected. connect uses the environment given at
      // creation, which carries the credentials.
      jmxc.connect();
      // Operations run in order on one connection. The first failure stops the rest, and earlier
      // ones are not undone.
      for (JmxOperation jmxOperation : operations) {
        jmxOperation.invoke(jmxc.getMBeanServerConnection());
      }
    } catch (MalformedURLException mue) {
      throw new InstallerException("Exception found while communicating via JMX: ", mue.getMessage(), mue);
    } catch (IOException ioe) {
      throw new InstallerException("JMXConnector has thrown an IO Exception: ", ioe.getMessage(), ioe);
    } catch (RuntimeException re) {
      // A NamingException cause is reported as bad credentials and anything else as a connection
      // failure. Both keep the runtime exception as the cause.
      Throwable causeExc = re.getCause();
      if (NamingException.class.isInstance(causeExc)) {
        throw new InstallerException("Could not authenticate the user name and password. " +
            "Please enter a valid host name, admin user name, and admin user password.", causeExc.getMessage(), re);
      } else {
        throw new InstallerException("Could not connect to the Application Server using the provided information. " +
            re.getMessage(), re);
      }
    } finally {
      // A close failure is only logged, so it never replaces an exception already thrown or turns
      // a success into a failure.
      if (jmxc != null) {
        try {
          jmxc.close();
        } catch (IOException ex) {
          log.warn("An IOException was encountered while closing the JMXConnector");
        }
      }
    }
  }

  /**
   * For testing to simulate connector.
   * @param jmxUrl
   * @param env
   * @return the JMX connector for the given URL.
   * @throws IOException
   */
  protected JMXConnector getJMXConnector(JMXServiceURL jmxUrl, Hashtable<String, Object> env) throws IOException {
    // Overridable so tests can supply a connector without a real server.
    return JMXConnectorFactory.newJMXConnector(jmxUrl, env);
  }

  /**
   * Gets the value of the specified object on the mbean server.
   *
   * @param mBeanName the name of the bean to access.
   * @param attribute the name of the attribute.
   * @return the Object representing the attribute value.
   * @throws InstallerException if the value could not be obtained from the application server.
   */
  public Object getMBeanAttributeObject(final String mBeanName, final String attribute, String host, String port,
      String instance, String username, String password) throws InstallerException {
    // The anonymous operation keeps the value it read, and the value is fetched after the
    // connection has been closed.
    JmxOperation jmx = new JmxOperation(mBeanName) {
      @Override
      public void invoke(MBeanServerConnection conn) throws InstallerException {
        getAttribute(conn, attribute);
      }
    };
    ArrayList<JmxOperation> operations = new ArrayList<JmxOperation>(1);
    operations.add(jmx);
    communicateViaJmx(operations, host, port, instance, username, password);
    // Null when the attribute's value is null.
    return jmx.getValue() != null ? jmx.getValue() : null;
  }

  /**
   * Sets the specified attribute with the given value into the mbean.
   * This requires the basic variables (username, password, etc.).
   *
   * @param mBeanName the name of the bean to access.
   * @param attribute the attribute to set.
   * @throws InstallerException if the JMX communication with the application server failed.
   */
  public void setMBeanAttribute(final String mBeanName, final Attribute attribute) throws InstallerException {
    // Uses the connection details stored by the five-argument constructor.
    setMBeanAttribute(mBeanName, attribute, host, port, instance, username, password);
  }

  /**
   * Sets the specified attribute with the given value into the mbean.
   *
   * @param mBeanName the name of the bean to access.
   * @param attribute the attribute to set.
   * @param host the hostname of the app server communicating with.
   * @param port the port the app server is running on.
   * @throws InstallerException if the JMX communication with the application server failed.
   */
  public void setMBeanAttribute(final String mBeanName, final Attribute attribute, String host, String port,
      String instance, String username, String password) throws InstallerException {
    JmxOperation jmx = new JmxOperation(mBeanName) {
      @Override
      public void invoke(MBeanServerConnection conn) throws InstallerException {
        setAttribute(conn, attribute);
      }
    };
    ArrayList<JmxOperation> operations = new ArrayList<JmxOperation>(1);
    operations.add(jmx);
    communicateViaJmx(operations, host, port, instance, username, password);
  }

  /**
   * Sets the specified attributes with the given values into the mbean.
   * This requires the basic variables (username, password, etc.).
   *
   * @param mBeanName the name of the bean to access.
   * @param attributes the attributes to set.
   * @throws InstallerException if the JMX communication with the application server failed.
   */
  public void setMBeanAttributes(final String mBeanName, final AttributeList attributes) throws InstallerException {
    JmxOperation jmx = new JmxOperation(mBeanName) {
      @Override
      public void invoke(MBeanServerConnection conn) throws InstallerException {
        setAttributes(conn, mBeanName, attributes);
      }
    };
    ArrayList<JmxOperation> operations = new ArrayList<JmxOperation>(1);
    operations.add(jmx);
    communicateViaJmx(operations, host, port, instance, username, password);
  }

  /**
   * Gets the value of the specified attribute on the MBean Server as a string.
   * This requires only the basic variables (username, password, etc.).
   *
   * @param mBeanName the name of the bean to access.
   * @param attribute the name of the attribute.
   * @return the String representing the attribute value.
   * @throws InstallerException if the value could not be obtained from the application server.
   */
  public String getMBeanAttribute(String mBeanName, String attribute) throws InstallerException {
    Object ob = getMBeanAttributeObject(mBeanName, attribute, host, port, instance, username, password);
    // Converted with toString, so a numeric attribute comes back as its decimal text, and null
    // stays null.
    return ob != null ? ob.toString() : null;
  }

  /**
   * Gets the MBeanObject, and invokes the given property on the mbean, and returns the return value
   * of the invoked method as a string.
   *
   * @param mBeanName the name of the bean to access.
   * @param property the property that we want to get in the mbean.
   * @param params the objects which the method will invoke.
   * @param signature types for the mbean method.
   * @param host the hostname of the app server communicating with.
   * @param port the port the app server is running on.
   * @return the String representing the attribute value.
   * @throws InstallerException if the value could not be obtained from the application server.
   */
  public String getMBeanProperty(String mBeanName, String property, Object[] params, String[] signature, String host, String port,
      String instance, String username, String password) throws InstallerException {
    Object object = getMBeanObject(mBeanName, property, params, signature, host, port, instance, username, password);
    return object != null ? object.toString() : null;
  }

  /**
   * Gets the MBeanObject, and invokes the given property on the mbean, and returns the return value
   * of the invoked method as a string.  This requires the basic variables (username, password, etc.).
   *
   * @param mBeanName the name of the bean to access.
   * @param property the property that we want to get in the mbean.
   * @param params the objects which the method will invoke.
   * @param signature types for the mbean method.
   * @return the String representing the attribute value.
   * @throws InstallerException if the value could not be obtained from the application server.
   */
  public String getMBeanProperty(final String mBeanName, String property, Object[] params, String[] signature)
      throws InstallerException {
    return getMBeanProperty(mBeanName, property, params, signature, host, port, instance, username, password);
  }

  /**
   * Gets the MBeanObject, and invokes the given property on the mbean, and returns the return value
   * of the invoked method.
   *
   * @param mBeanName the name of the bean to access.
   * @param property the property that we want to get in the mbean.
   * @param params the objects which the method will invoke.
   * @param signature types for the mbean method.
   * @param host the hostname of the app server communicating with.
   * @param port the port the app server is running on.
   * @return the Object representing the attribute value.
   * @throws InstallerException if the value could not be obtained from the application server.
   */
  public Object getMBeanObject(String mBeanName, String property, Object[] params, String[] signature, String host, String port,
      String instance, String username, String password) throws InstallerException {
    JmxOperation jmx = new JmxOperation(mBeanName) {
      @Override
      public void invoke(MBeanServerConnection conn) throws InstallerException {
        // property, params and signature are captured by the anonymous class, so they must stay
        // effectively final.
        invokeProperty(conn, property, params, signature);
      }
    };

    ArrayList<JmxOperation> operations = new ArrayList<JmxOperation>(1);
    operations.add(jmx);
    communicateViaJmx(operations, host, port, instance, username, password);
    // Read after the connection is closed, and may be null.
    return jmx.getValue();
  }

  /**
   * Gets the MBeanObject, and invokes the given property on the mbean, and returns the return value
   * of the invoked method as an object. This requires the basic variables (username, password, etc.).
   *
   * @param mBeanName the name of the bean to access.
   * @param property the property that we want to get in the mbean.
   * @param params the objects which the method will invoke.
   * @param signature types for the mbean method.
   * @return the Object representing the attribute value.
   * @throws InstallerException if the value could not be obtained from the application server.
   */
  public Object getMBeanObject(final String mBeanName, String property, Object[] params, String[] signature)
      throws InstallerException {
    return getMBeanObject(mBeanName, property, params, signature, host, port, instance, username, password);
  }

  /**
   * Deploys the archive named by {@link Container#EAR_FULL_PATH} through an MBean operation whose String arguments
   * are the archive's path, its deployment name ({@link Container#DEPLOYMENT_NAME_OVERRIDE}, else from the file name)
   * and the given extra arguments. In testing mode nothing is deployed.
   */
  protected void deployArchive(Properties userProps, boolean testingMode, String mBeanName, String operation,
      String... extra) throws InstallerException {
    String path = userProps.getProperty(EAR_FULL_PATH);
    // Checked before the testing-mode branch, so a missing archive path fails even in testing
    // mode.
    if (StringUtils.isNullOrEmpty(path)) throw new InstallerException("No archive to deploy (" + EAR_FULL_PATH + ")");
    // The override wins whenever the key is present, even with an empty value. Otherwise
    // "/tmp/app-ear.ear" deploys as "app".
    String name = userProps.getProperty(DEPLOYMENT_NAME_OVERRIDE, getDeploymentNameFromFilename(new File(path).getName()));
    if (testingMode) {
      log.info("testing mode, " + path + " is not deployed as " + name);
      return;
    }
    // Arguments go in the order path, name, then the extras, and every one is declared as
    // java.lang.String in the signature.
    List<String> args = new ArrayList<String>(Arrays.asList(path, name));
    args.addAll(Arrays.asList(extra));
    String[] signature = new String[args.size()];
    Arrays.fill(signature, String.class.getName());
    getMBeanObject(mBeanName, operation, args.toArray(), signature);
  }

  /**
   * Removes the deployment named by {@link Container#EAR_NAME} through an MBean operation taking its name;
   * a failure is logged. In testing mode nothing is removed.
   */
  protected void undeployArchive(Properties props, boolean testingMode, String mBeanName, String operation) {
    // EAR_NAME holds a file name, so the extension and "-ear" are stripped to get the deployment
    // name. A missing key gives null, and nothing is undeployed.
    String name = getDeploymentNameFromFilename(props.getProperty(EAR_NAME));
    if (testingMode || StringUtils.isNullOrEmpty(name)) {
      log.info("not undeployed: " + name);
      return;
    }
    try {
      getMBeanObject(mBeanName, operation, new Object[] {name}, new String[] {String.class.getName()});
    } catch (InstallerException e) {
      // Undeploy never throws: a failed removal is only logged and the caller carries on.
      log.warn("Could not undeploy " + name, e);
    }
  }

  /**
   * Reads a system property of the server's JVM through its platform runtime MBean.
   *
   * @param name the property name.
   * @return the value.
   * @throws InstallerException the server could not be reached or has no such property.
   */
  protected String getJvmSystemProperty(String name) throws InstallerException {
    // The platform runtime MBean exposes SystemProperties as TabularData indexed by property name,
    // with "key" and "value" items in each row.
    Object props = getMBeanAttributeObject("java.lang:type=Runtime", "SystemProperties", host, port, instance,
        username, password);
    if (props instanceof TabularData) {
      // Null when the server's JVM has no such property.
      CompositeData row = ((TabularData) props).get(new Object[] {name});
      if (row != null) return (String) row.get("value");
    }
    // Also reached when the attribute is null or not TabularData.
    throw new InstallerException("The application server did not return the system property " + name);
  }

  /**
   * @return the Java home of the server's JVM.
   * @throws InstallerException the server could not be reached.
   */
  @Override
  public String getJdkHome() throws InstallerException {
    return getJvmSystemProperty("java.home");
  }

  /**
   * @return the Java version of the server's JVM.
   * @throws InstallerException the server could not be reached.
   */
  @Override
  public String getJdkVersion() throws InstallerException {
    return getJvmSystemProperty("java.version");
  }

  /**
   * @return the physical memory of the server's host, in bytes, through the platform operating system MBean.
   * @throws InstallerException the server could not be reached.
   */
  public String getPhysicalMemory() throws InstallerException {
    // Returned as the attribute's text form, a byte count such as "17179869184" for 16 GiB. Null
    // if the server reports no value.
    return getMBeanAttribute("java.lang:type=OperatingSystem", "TotalPhysicalMemorySize");
  }

  /**
   * Returns the alias to use for SSL communication with the remote application server.
   *
   * @return the alias to use for SSL communication with the remote application server.
   */
  protected String getPrivateKeyAlias() {
    // Null when the system property is unset.
    return System.getProperty("markview.ssl.alias");
  }

  /**
   * Returns the keystore to use for SSL communication with the remote application server.
   *
   * @return the keystore to use for SSL communication with the remote application server.
   */
  protected String getIdentityKeystore() {
    return System.getProperty("javax.net.ssl.keyStore");

  }

  /**
   * Returns the identity keystore password to use for SSL communication with the remote application server.
   *
   * @return the identity keystore password to use for SSL communication with the remote application server.
   */
  protected String getIdentityKeystorePassphrase() {
    return System.getProperty("javax.net.ssl.keyStorePassword");
  }

  /**
   * Returns the private key passphrase to use for SSL communication with the remote application server.
   *
   * @return the private key passphrase for the identity keystore to use for SSL communication with the remote
   *         application server.
   */
  protected String getPrivateKeyPassphrase() {
    String pass = System.getProperty("markview.ssl.keyPrivateKeyPassword");
    // An unset or empty private-key password falls back to the identity keystore password, so a
    // key that shares the keystore's password needs no separate setting.
    if (pass == null || pass.isEmpty()) pass = System.getProperty("javax.net.ssl.keyStorePassword");
    return pass;
  }

  /**
   * Returns the trust keystore to use for SSL communication with the remote application server.
   *
   * @return the trust keystore to use for SSL communication with the remote application server.
   */
  protected String getTrustKeystore() {
    return System.getProperty("javax.net.ssl.trustStore");
  }

  /**
   * Returns the trust keystore password to use for SSL communication with the remote application server.
   *
   * @return the trust keystore password to use for SSL communication with the remote application server.
   */
  protected String getTrustKeystorePassphrase() {
    return System.getProperty("javax.net.ssl.trustStorePassword");
  }

  /**
   * Returns the protocol used to communicate with jboss.
   *
   * @return the protocol used to communicate with jboss.
   */
  protected static String getJBossProtocol() {
    // Null when the system property is unset.
    return System.getProperty("markview.jboss.protocol");
  }

}
