package com.renrilin.servlet;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.servlet.multipart.MultipartRequest;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A multipart servlet wrapper that wraps a {@link HttpServletRequest} with a {@link MultipartRequest} if the request type is
 * multipart/form-data. When the servlet is elected to handle a normal request, it passes the request through instead.
 * 
 * <p>
 * You should either extend this class and use {@link #doMultipart} to wrap a request, or embed this class into another
 * servlet and use the doMultipart method in a similar way. The upload path is /WEB-INF/uploads relative to the context,
 * and the maximum upload size is -1 unless configured. The configuration property is:
 * <ul>
 * <li>maxUploadSize: max size of upload in kilobytes
 * </ul>
 *
 */
public class MultipartServlet extends HttpServlet
{
   private static final long serialVersionUID = 8669727199461848326L;
   private static Logger log = LoggerFactory.getLogger(MultipartServlet.class.getName());
   
   // The servlets initial upload path
   String uploadPath = "";
   // The servlets initial maximum upload size
   int maxSize = -1;

   /** 
    * Sets the upload path and reads the maxUploadSize configuration property.
    */
   public void init(ServletConfig config) throws ServletException
   {
      log.debug("MultipartServlet initialized");
      // Resolved once at init against the context's location on disk.
      uploadPath = config.getServletContext().getRealPath("") + "/WEB-INF/uploads";
      try { 
         // The init parameter is in kilobytes, e.g. 2048 gives 2097152 bytes. A missing or
         // non-numeric value leaves -1. Values above 2097151 overflow int.
         maxSize = 1024 * Integer.parseInt(config.getInitParameter("maxUploadSize")); 
         } 
      catch (Throwable e) { }
   }

   /** 
    * Wraps a multipart request in a MultipartRequest using the servlet's 
    * current uploadPath and maxSize properties (which default to the 
    * initialized values). Other requests are returned unchanged.
    */
   public HttpServletRequest doMultipart(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
   {
      // wrap every request in a MultipartRequest if it is type multipart/form-data.
      HttpServletRequest request = req;
      log.trace("MultipartServlet", "doPost");
      String type = request.getHeader("Content-Type");
      // The prefix match is case-sensitive. Requests with other or missing Content-Type headers
      // are returned unwrapped.
      if(type != null && type.startsWith("multipart/form-data")) {
         log.trace("multipart");
         request = new MultipartRequest(request, uploadPath, maxSize);
      } else {
         log.trace("not multipart");
      }
      return request;
   }
    
   /** 
    * Gets the current initial upload path. 
    */
   public String getUploadPath() { return uploadPath; }
   
   /** 
    * Sets the initial upload path.
    */
   public void setUploadPath(String dir) {
      uploadPath = dir; 
      }

   /** 
    * Gets the current initial maximum upload size.
    */
   public int getMaxSize() { return maxSize; }
   
   /** 
    * Sets the initial maximum upload size.
    */
   public void setMaxSize(int maxSize) { 
      this.maxSize = maxSize; 
      }
}
