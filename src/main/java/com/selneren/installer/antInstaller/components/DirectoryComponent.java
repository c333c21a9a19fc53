/*
 * Reuses FileComponent's builder, switching it to a creatable "directory" element through
 * isDirectory.
 */
package com.selneren.installer.antinstaller.components;

public class DirectoryComponent extends FileComponent {

	public boolean isDirectory() {
		return true;
	}
}
