package com.selneren.installer.antinstaller.components;

import com.selneren.installer.ComponentMetadata;
import com.selneren.installer.antinstaller.AntInstallerException;

import java.util.List;

/**
 * Models the handling of one type of graphical installer component.
 * Each implementation turns component metadata into the elements
 * that represent it.
 */
public interface GraphicalComponent {
	
	/**
	 * Set the meta data for the component.
	 * @param component the metadata to build elements from
	 */
	public void setComponentMetaData(ComponentMetadata component);
	
	/**
	 * Returns the list of elements that needs to be exported basing on the 
	 * the componentMetadata 
	 * @return the elements for this component
	 */
	public List getAppropriateElements() throws AntInstallerException;
	/**
	 * Returns the component type.
	 * @return the component type
	 */
	public String getComponentType();

}
