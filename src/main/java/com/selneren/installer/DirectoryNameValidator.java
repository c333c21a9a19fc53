/*
 * Validates the install directory given as a SimpleQuestion answer. It must be present, contain no
 * ampersand, resolve to an existing absolute directory, and not lie under the installer image
 * directory. validate runs the ampersand check before the filesystem checks. Every rejection is a
 * UserVisibleException, and success returns true.
 */
package com.selneren.installer;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Validates that the target installation directory contains no ampersand and is not a
 * subdirectory of the installation image directory itself.
 *
 */
public class DirectoryNameValidator implements QuestionValidator
{
  private static Log log = Logging.getLog(DirectoryNameValidator.class);
  private InterviewQuestion currentQuestion;

  public DirectoryNameValidator(InterviewQuestion question)
  {
    currentQuestion = question;
  }

  protected boolean validateNoAmpersand(String directory) throws InstallerException {
      if(directory.indexOf("&") >= 0) {
          throw new UserVisibleException("The directory name cannot contain an ampersand.");
      }

      return true;
  }

  protected boolean validateNotChildOfInstallImage(String targetDirectory) throws InstallerException {
      File installerImageDir;
      try {
          // The image directory is the parent of the canonical working directory; for a working
          // directory of /opt/img/bin it is /opt/img.
          installerImageDir = (new File((String) System.getProperty("user.dir"))).getCanonicalFile().getParentFile();
      } catch(IOException e) {
        throw new UserVisibleException("Installation Image Directory is invalid?");
      }
      File installerTargetDir;
      try {
          // The canonical form resolves relative parts and symbolic links, so the ancestor test
          // below compares real paths.
          installerTargetDir = (new File(targetDirectory)).getCanonicalFile();
      } catch(IOException e) {
          throw new UserVisibleException("The install directory is not a valid directory.  Please specify a valid directory.");
      }

      // Whether each path is a directory is checked before whether it is absolute, first for the
      // image and then for the target.
      if(!installerImageDir.isDirectory()) {
          throw new UserVisibleException("The installer was not launched from a directory?");
      }

      if(!installerTargetDir.isDirectory()) {
          throw new UserVisibleException("The install directory is not a valid directory.  Please specify a valid directory.");
      }

      if(!installerImageDir.isAbsolute()) {
          throw new UserVisibleException("The installer was not launched from an absolute path?");
      }

      if(!installerTargetDir.isAbsolute()) {
          throw new UserVisibleException("The install directory is not an absolute path.  Please specify an absolute path.");
      }

      // Rejects the target when FileUtils.isAncestorDirectory reports the image directory as its
      // ancestor, which the message describes as a subdirectory of the install image.
      if(FileUtils.isAncestorDirectory(installerImageDir, installerTargetDir)) {
          throw new UserVisibleException("You cannot install the software in a subdirectory of the install image.");
      }

      return true;
  }

  public boolean validate() throws InstallerException
  {
    if (SimpleQuestion.class.isInstance(currentQuestion))
    {
      SimpleQuestion simpleQuestion = (SimpleQuestion) currentQuestion;
      String answer = simpleQuestion.getAnswer();

      // Only null is rejected here; an empty answer goes on to the directory checks.
      if (answer == null)
      {
        throw new UserVisibleException("Please enter an install directory.");
      } else {
          // Because the ampersand test runs first, an answer such as a&b is refused before any
          // filesystem access.
          validateNoAmpersand(answer);
          validateNotChildOfInstallImage(answer);
      }
    }
    else
    {
      throw new UserVisibleException("Exception raised when validating question",
         currentQuestion.getName() +
              " is not an instance of " + SimpleQuestion.class.getName());
    }
    return true;
  }
}
