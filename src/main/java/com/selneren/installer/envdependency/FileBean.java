package com.selneren.installer.envdependency;

import com.selneren.installer.InstallerException;

import java.io.File;

/**
 * Bean to store the file name and path and check whether the file exists
 * (the path defaults to the current directory).
 * checkInfo method returns the checked file as a String 
 */
public class FileBean implements DependencyCheck
{
	private String fileName;
	private String filePath;
	
	/**
	 * A null name is rejected, but an empty name is accepted.
	 */
	public FileBean(String name) throws InstallerException
	{
		if(name==null)
			throw new InstallerException("Required attribute 'fileName' is null.");
		setFileName(name);
	}

	public boolean verify(DependencyInfo info)
	{
		// A blank path defaults to the working directory and is stored back, so getFilePath
		// returns "." after the first verify.
		if(filePath == null || filePath.trim().equals(""))
			filePath  =".";
		return new File(filePath, fileName).exists();
	}
	
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath()
	{
		return filePath;
	}
	
	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}
	
	public String checkInfo()
	{
		// Applies the same "." default for display, but without storing it.
		return "file "+new File(((filePath!=null && !filePath.trim().equals(""))?filePath:"."), fileName);
	}
}
