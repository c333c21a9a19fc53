/*
 * Contract for instruction parts: flags Ant or database kind, exposes children.
 */
package com.selneren.installer;

import java.util.List;

import org.jdom.output.XMLOutputter;

public interface InstructionComponent {
	public boolean isAntComponent();
	public boolean isDbComponent();
	public List getChildren();
	String getChildren(XMLOutputter xml);
}
