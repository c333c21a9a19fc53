/*
 * Stand-in for a configuration or runtime MBean of a proprietary application server (WebLogic, Oracle AS,
 * SAP NetWeaver, WebSphere): its attributes are held in a map, its operations are functions working on the
 * stand-in's own state. AppServerStandIns builds the MBeans of each vendor from it.
 */
package stubs.appserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ReflectionException;

/**
 * Keeps attributes and operations in insertion-ordered maps guarded by the object's lock. Unlike
 * an application server's own MBean, invoke picks an operation by name alone and ignores the
 * signature argument, and getMBeanInfo describes every attribute as readable and writable, typed
 * by the class of its current value (String when null), and every operation as taking no
 * parameters.
 */
public class StandInMBean implements DynamicMBean {

    /** An operation of the MBean. */
    public interface Operation {
        Object invoke(Object[] params) throws Exception;
    }

    private final String description;
    private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
    private final Map<String, Operation> operations = new LinkedHashMap<String, Operation>();

    public StandInMBean(String description) {
        this.description = description;
    }

    public synchronized StandInMBean attribute(String name, Object value) {
        attributes.put(name, value);
        return this;
    }

    public synchronized StandInMBean operation(String name, Operation operation) {
        operations.put(name, operation);
        return this;
    }

    public synchronized Object get(String name) {
        return attributes.get(name);
    }

    public synchronized Object getAttribute(String name) throws AttributeNotFoundException {
        if (!attributes.containsKey(name)) throw new AttributeNotFoundException(name);
        return attributes.get(name);
    }

    public synchronized void setAttribute(Attribute attribute) throws AttributeNotFoundException {
        getAttribute(attribute.getName());
        attributes.put(attribute.getName(), attribute.getValue());
    }

    public synchronized AttributeList getAttributes(String[] names) {
        AttributeList list = new AttributeList();
        for (String name : names) {
            if (attributes.containsKey(name)) list.add(new Attribute(name, attributes.get(name)));
        }
        return list;
    }

    public synchronized AttributeList setAttributes(AttributeList list) {
        AttributeList set = new AttributeList();
        for (Attribute attribute : list.asList()) {
            if (attributes.containsKey(attribute.getName())) {
                attributes.put(attribute.getName(), attribute.getValue());
                set.add(attribute);
            }
        }
        return set;
    }

    public Object invoke(String name, Object[] params, String[] signature) throws MBeanException, ReflectionException {
        Operation operation;
        synchronized (this) {
            operation = operations.get(name);
        }
        if (operation == null) throw new ReflectionException(new NoSuchMethodException(name), "No operation " + name);
        try {
            synchronized (this) {
                return operation.invoke(params == null ? new Object[0] : params);
            }
        } catch (Exception e) {
            throw new MBeanException(new IllegalStateException(e.getMessage()), name + ": " + e.getMessage());
        }
    }

    public synchronized MBeanInfo getMBeanInfo() {
        List<MBeanAttributeInfo> attributeInfos = new ArrayList<MBeanAttributeInfo>();
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            Object value = entry.getValue();
            String type = value == null ? String.class.getName() : value.getClass().getName();
            attributeInfos.add(new MBeanAttributeInfo(entry.getKey(), type, entry.getKey(), true, true, false));
        }
        List<MBeanOperationInfo> operationInfos = new ArrayList<MBeanOperationInfo>();
        for (String name : operations.keySet()) {
            operationInfos.add(new MBeanOperationInfo(name, name, new MBeanParameterInfo[0], Object.class.getName(),
                MBeanOperationInfo.ACTION));
        }
        return new MBeanInfo(getClass().getName(), description,
            attributeInfos.toArray(new MBeanAttributeInfo[0]), null,
            operationInfos.toArray(new MBeanOperationInfo[0]), null);
    }
}
