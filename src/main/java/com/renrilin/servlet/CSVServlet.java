package com.renrilin.servlet;

import com.renrilin.csv.ICSVGenerator;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.session.SessionManager;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <pre>
 * Servlet that will generate scenario data as CSV for the purpose of making an Excel file that links to the correct source of data. 
 * Data is passed in using a key-value map that is generated from the query parameters.
 * </pre>
 */
public class CSVServlet extends HttpServlet
{
   private static final long         serialVersionUID    = 1L;
   private static final Logger       log                 = LoggerFactory.getLogger(CSVServlet.class.getName());
   /**
    * One shared instance validates the sessions of all requests.
    */
   private static SessionManager     sessionManager      = SessionManager.getInstance();

   private static final String       SESSION_ID_PARAM    = "sessionId";

   private static final String       MIME_TYPE_EXCEL     = "application/excel";
   private static final String       REQUEST_GENERATOR_PARAM = "name";
   

   /*
    * (non-Javadoc)
    * 
    * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
    *      javax.servlet.http.HttpServletResponse)
    */
   public void doGet(HttpServletRequest req, HttpServletResponse resp)
   {
      processRequest(req, resp);
   }

   /*
    * (non-Javadoc)
    * 
    * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest,
    *      javax.servlet.http.HttpServletResponse)
    */
   public void doPost(HttpServletRequest req, HttpServletResponse resp)
   {
      processRequest(req, resp);
   }

   public void processRequest(HttpServletRequest req, HttpServletResponse resp)
   {
      // Requests without a valid sessionId parameter get a short text body and no CSV.
      if (!isAuthorized(req)) {
         try {
            log.warn("Unauthorized access of CSV Servlet");
            resp.getOutputStream().print("Unauthorized Request");
         }
         catch (Exception e) {
            log.error("Error writing to output stream: " + e);
         }
      } else {

         try {
            // The "name" parameter selects the property "c42.csvgenerator.<name>". A missing
            // parameter looks up "c42.csvgenerator.null".
            ICSVGenerator csvGenerator = getCSVGeneratorFromProperty("c42.csvgenerator." + 
                req.getParameter(REQUEST_GENERATOR_PARAM));
            Map newParamMap = new HashMap();
            //get keys corresponding to each parameter in the request
            String[] parameterKeys = csvGenerator.getParameterKeys();
            //adding requested parameters to a new map with correct keys
            for (String param : parameterKeys) {
               // Only the keys the generator declares are copied. Parameters absent from the
               // request are stored as null.
               newParamMap.put(param, req.getParameter(param));
            }
            String data = "";
            data = csvGenerator.generate(newParamMap);
            // Empty or missing output gets a text message instead of an empty attachment.
            if (LangUtils.hasValue(data)) {
               // set content attributes for the response
               resp.setContentType(MIME_TYPE_EXCEL);
               resp.setHeader("Content-Disposition", "attachment; filename=chartdata.csv");
               resp.setContentLength(data.length());

               // write output csv data to the response
               try {
                  ServletOutputStream out = resp.getOutputStream();
                  out.print(data);
               }
               catch (Exception e) {
                  log.error("Error writing to output stream: " + e);
               }
            } else {
               resp.getOutputStream().print("No CSV data exported");
            }
         }
      catch (Exception ece) {
         // Failures from generator lookup, instantiation and generation all end here with one
         // fixed message.
         try {
            log.error("Exception occured in CSV export: " + ece);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getOutputStream().print("Exception occured in CSV export");
         }
         catch (IOException e) {
            log.error("Error writing to output stream: " + e);
         }
         }
      }
   }
   
   /**
    * Based on the propertyName instantiate the ICSVGenerator
    * @param propertyName
    * @return the generator named by the property
    */
   public ICSVGenerator getCSVGeneratorFromProperty(String propertyName)
   {
      String classname = null;
      if (propertyName != null) {
         classname = SystemProperties.getOptional(propertyName);
      }
      if (classname == null) {
         throw new RuntimeException("Missing property! - propertyName=" + propertyName);
      }
      ICSVGenerator csvGenerator = null;
      try {
         csvGenerator = (ICSVGenerator)Class.forName(classname).newInstance();
         return csvGenerator;
      }
      catch (Throwable t) {
         DebugRuntimeException ee = new DebugRuntimeException("Error instantiating ICSVGenerator", t);
         ee.addObjects(new Object[] { "classname=" + classname });
         throw ee;
      }
   }


   private boolean isAuthorized(HttpServletRequest req)
   {
      String sessionId = req.getParameter(SESSION_ID_PARAM);
      // A missing sessionId is rejected without asking the session manager.
      if (sessionId == null) {
         return false;
      }

      return sessionManager.isValid(sessionId);
   }
}
