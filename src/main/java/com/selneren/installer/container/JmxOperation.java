package com.selneren.installer.container;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;

import java.io.IOException;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/**
 * One operation on an MBean of a remote application server, run by
 * {@link JmxContainer#communicateViaJmx} on an open connection. The result of the
 * operation, if any, is kept and returned by {@link #getValue()}.
 */
public abstract class JmxOperation {
  private static final Log log = Logging.getLog(JmxOperation.class);

  /** the name of the mbean to work with. */
  protected String mBeanName;
  /** the result of the operation. */
  protected Object value;

  /**
   * Operation on the given mbean.
   *
   * @param mBeanName the object name of the mbean.
   */
  public JmxOperation(String mBeanName) {
    this.mBeanName = mBeanName;
  }

  /**
   * Performs the operation on the given connection.
   *
   * @param conn the connection to the mbean server.
   * @throws InstallerException if the operation failed.
   */
  public abstract void invoke(MBeanServerConnection conn) throws InstallerException;

  /**
   * Returns the result of the operation.
   *
   * @return the value read or returned by the mbean, null if none.
   */
  public Object getValue() {
    return value;
  }

  /**
   * Reads an attribute of the mbean into the value.
   *
   * @param conn the connection to the mbean server.
   * @param attribute the name of the attribute.
   * @throws InstallerException if the attribute could not be read.
   */
  protected void getAttribute(MBeanServerConnection conn, String attribute) throws InstallerException {
    try {
      value = conn.getAttribute(new ObjectName(mBeanName), attribute);
    } catch (JMException e) {
      throw failed("Could not read the attribute " + attribute + " of " + mBeanName, e);
    } catch (IOException e) {
      throw failed("Could not read the attribute " + attribute + " of " + mBeanName, e);
    }
  }

  /**
   * Sets an attribute of the mbean.
   *
   * @param conn the connection to the mbean server.
   * @param attribute the attribute with its new value.
   * @throws InstallerException if the attribute could not be set.
   */
  protected void setAttribute(MBeanServerConnection conn, Attribute attribute) throws InstallerException {
    try {
      conn.setAttribute(new ObjectName(mBeanName), attribute);
      value = attribute.getValue();
    } catch (JMException e) {
      throw failed("Could not set the attribute " + attribute.getName() + " of " + mBeanName, e);
    } catch (IOException e) {
      throw failed("Could not set the attribute " + attribute.getName() + " of " + mBeanName, e);
    }
  }

  /**
   * Sets attributes of the given mbean; the value becomes the list of the attributes that were set.
   *
   * @param conn the connection to the mbean server.
   * @param name the object name of the mbean.
   * @param attributes the attributes with their new values.
   * @throws InstallerException if the attributes could not be set.
   */
  protected void setAttributes(MBeanServerConnection conn, String name, AttributeList attributes)
      throws InstallerException {
    try {
      AttributeList set = conn.setAttributes(new ObjectName(name), attributes);
      if (set.size() != attributes.size()) {
        log.warn("Only " + set.size() + " of " + attributes.size() + " attributes were set on " + name);
      }
      value = set;
    } catch (JMException e) {
      throw failed("Could not set the attributes of " + name, e);
    } catch (IOException e) {
      throw failed("Could not set the attributes of " + name, e);
    }
  }

  /**
   * Invokes an operation of the mbean; the value becomes what it returns.
   *
   * @param conn the connection to the mbean server.
   * @param operation the name of the operation.
   * @param params the arguments of the operation.
   * @param signature the class names of the arguments.
   * @throws InstallerException if the operation failed.
   */
  protected void invokeProperty(MBeanServerConnection conn, String operation, Object[] params, String[] signature)
      throws InstallerException {
    try {
      value = conn.invoke(new ObjectName(mBeanName), operation, params, signature);
    } catch (JMException e) {
      throw failed("Could not invoke " + operation + " on " + mBeanName, e);
    } catch (IOException e) {
      throw failed("Could not invoke " + operation + " on " + mBeanName, e);
    }
  }

  private static InstallerException failed(String message, Exception e) {
    log.error(message, e);
    return new InstallerException(message, e.getMessage(), e);
  }
}
