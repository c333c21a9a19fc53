/*
 * Turns one component's metadata into a separate "checkbox" element for each option, each bound to
 * its own property. setComponentMetaData must be called before getAppropriateElements, which reads
 * every list from the stored component.
 */
package com.selneren.installer.antinstaller.components;

import com.selneren.installer.ComponentMetadata;
import com.selneren.installer.antinstaller.AntInstallerException;
import com.selneren.installer.antinstaller.AntInstallerUtils;
import com.selneren.installer.antinstaller.AttributeNameAndValue;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class CheckBoxComponent implements GraphicalComponent {
	private String compType = "checkbox";
	private ComponentMetadata component = null;

	/**
	 * Walks the option values and display texts in parallel by index, so the display text list
	 * needs at least as many entries as the options list.
	 */
	public List<Element> getAppropriateElements() throws AntInstallerException {

		List<Element> outComponents = new ArrayList<Element>();
		int totalSize = component.getOptionsList().size();
		List<String> optionList = component.getOptionsList();
		List<String> optionTextList = component.getOptionsDisplayTextList();
		List<String> defaultValuesList = component.getDefaultValuesList();
		for (int i = 0; i < totalSize; i++) {
			String option = optionList.get(i);
			String optionText = optionTextList.get(i);
			List<AttributeNameAndValue> attrList = new ArrayList<AttributeNameAndValue>();
			// The property is the component name and the option value joined by a dot, e.g. name
			// "features" and option "docs" give "features.docs".
			attrList.add(new AttributeNameAndValue("property", component.getName()
					+ "." + option));
			attrList.add(new AttributeNameAndValue("displayText", optionText));
			
			String defaultValue = null;
			// An option named in the default values list starts as "yes". Other options, or all of
			// them when that list is null, use the component's single default value.
			if (defaultValuesList != null && defaultValuesList.contains(option) ) {
				defaultValue = "yes";
			} else {
				defaultValue = component.getDefaultValue();
			}
			attrList.add(new AttributeNameAndValue("defaultValue", defaultValue));

			Element textComp = new Element("checkbox");
			AntInstallerUtils.addAttrList(textComp, attrList);
			outComponents.add(textComp);
		}

		return outComponents;
	}

	public void setComponentMetaData(ComponentMetadata component) {
		this.component = component;
	}

	public String getComponentType() {
		return compType;
	}

}
