package com.selneren.installer.ant;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.codec.binary.Base64;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class SAPSystemLandscapeRegistration extends Task {

   /**
    * Host itself
    */
   private String host;

   /**
    * IP port
    */
   private String port;

   /**
    * User name
    */
   private String uname;

   /**
    * Password
    */
   private String pword;


   /**
    * Filename
    */
   private String file;


   /**
    * Method to register landscapes
    * This task invokes the SLD Web API
    */
   @Override
   public void execute() throws BuildException {

      try {
         URL url = new URL("https://"+host+":"+port+"/sld/ds");
         String userPass = uname+":"+pword;
         File xml = new File(file);
         FileInputStream in = new FileInputStream(xml);
         String login = new String(Base64.encodeBase64(userPass.getBytes("utf-8")));
         HttpURLConnection con = (HttpURLConnection) url.openConnection();

         con.setRequestMethod("POST");
         con.setRequestProperty("Content-Length", Long.toString(xml.length()));
         con.setRequestProperty("Authorization", "Basic " + login);
         con.setRequestProperty("dsxmlversion", "2.0");
         con.setRequestProperty("UserAgent", "SLD Data Supplier sldreg");
         con.setDoOutput(true);
         con.setDoInput(true);
         con.connect();

         OutputStream out = con.getOutputStream();

         int b;
         while((b = in.read()) != -1) {
            out.write(b);
         }
         out.close();
         in.close();

         System.out.println("Retcode:"+con.getResponseCode());
         if (con.getResponseCode() != 200)
         {
            throw new BuildException("Registration failed with return code [" + con.getResponseCode()+"] ["+con.getResponseMessage()+"]");
         }

         con.disconnect();

      } catch (Exception e) {
         throw new BuildException("Something bad happenned.", e);

      }

   }


   /**
    * Method sets the host variable
    *
    * @param newHost String
    */
   public void setHost(String newHost) {
      this.host = newHost;
   }

   /**
    * Method sets the port variable
    *
    * @param newPort String
    */
   public void setPort(String newPort) {
      this.port = newPort;
   }

   /**
    * Method sets the username variable
    *
    * @param newUname String
    */
   public void setUsername(String newUname) {
      this.uname = newUname;
   }

   /**
    * Method sets the password variable
    *
    * @param newPword String
    */
   public void setPassword(String newPword) {
      this.pword = newPword;
   }


   /**
    * Method sets the file variable
    *
    * @param newFile String
    */
   public void setRegistrationFile(String newFile) {
      this.file = newFile;
   }

}
