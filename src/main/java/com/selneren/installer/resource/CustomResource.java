package com.selneren.installer.resource;

import com.selneren.installer.ComponentMetadata;
import com.selneren.installer.InstallerException;

import java.util.List;

/**
 * A resource whose components are declared by the module script itself, with
 * {@code <component>} elements under {@code <CustomResource>}.
 */
public class CustomResource extends Resource {

	public static final String TYPE = "CustomResource";

	public CustomResource() {
		super.setType(TYPE);
		super.setSequenceNumber(ResourceSequenceHandler.getSequence(TYPE));
	}

	/**
	 * Sets the components declared in the module script.
	 *
	 * @param components metadata of each component
	 */
	public void setComponents(List<ComponentMetadata> components) {
		setListOfComponents(components);
	}

	public boolean validate() throws InstallerException {
		return true;
	}
}
