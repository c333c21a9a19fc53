/*
 * Stand-in for AntInstaller (org.tp23.antinstaller): the installer read from antinstall-config.xml.
 */
package org.tp23.antinstaller;

import java.util.List;

import org.jdom.Element;
import org.tp23.antinstaller.input.ResultContainer;

/**
 * The root <code>installer</code> element of the configuration, its pages and the answers given so far.
 */
public class Installer {

	private final Element root;
	private final ResultContainer resultContainer = new ResultContainer();

	public Installer(Element root) {
		this.root = root;
	}

	/** @return an attribute of the <code>installer</code> element, or null */
	public String getAttribute(String name) {
		return root.getAttributeValue(name);
	}

	@SuppressWarnings("unchecked")
	public List<Element> getPages() {
		return root.getChildren("page");
	}

	public ResultContainer getResultContainer() {
		return resultContainer;
	}
}
