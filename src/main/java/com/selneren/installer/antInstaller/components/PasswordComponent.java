/*
 * Emits one "password" element whose default value is always empty and whose regex enforces input
 * only when the metadata marks the field as required. The metadata must be set before elements are
 * built.
 */
package com.selneren.installer.antinstaller.components;

import com.selneren.installer.ComponentMetadata;
import com.selneren.installer.antinstaller.AntInstallerUtils;
import com.selneren.installer.antinstaller.AttributeNameAndValue;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class PasswordComponent implements GraphicalComponent {
	private String compType = "password";
	private ComponentMetadata component = null; 
	public List getAppropriateElements() {
		List attrList = new ArrayList();
		attrList.add(new AttributeNameAndValue("property",component.getName() ));
		attrList.add(new AttributeNameAndValue("displayText",component.getDisplayText() ));
		attrList.add(new AttributeNameAndValue("defaultValue", ""));
		// ".+" demands at least one character, while ".*" also accepts an empty password.
		if(component.isRequired()){
			attrList.add(new AttributeNameAndValue("regex", ".+"));
		}else{
			attrList.add(new AttributeNameAndValue("regex", ".*"));
		}
		// A null or blank comment is skipped, so no empty explanatory text is written.
		if(component.getComment() != null && !component.getComment().trim().equals("")) {
			attrList.add(new AttributeNameAndValue("explanatoryText", component.getComment()));
		}
		Element comp = new Element("password");
		AntInstallerUtils.addAttrList(comp, attrList);
		List outComponents = new ArrayList();
	    outComponents.add(comp);
		return outComponents;
	}

	public void setComponentMetaData(ComponentMetadata component) {
		this.component = component;
		
	}

	public String getComponentType() {	
		return compType;
	}

}
