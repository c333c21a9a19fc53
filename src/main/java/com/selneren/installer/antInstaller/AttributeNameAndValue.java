package com.selneren.installer.antinstaller;

/**
 * The name and value of one attribute of an element in antinstall-config.xml.
 * See {@link AntInstallerUtils#addAttrList}: only attributes with a non-empty value are written.
 */
public class AttributeNameAndValue {

	private final String attrName;
	private final String attrValue;

	public AttributeNameAndValue(String name, String value) {
		this.attrName = name;
		this.attrValue = value;
	}

	public String getAttrName() {
		return attrName;
	}

	public String getAttrValue() {
		return attrValue;
	}
}
