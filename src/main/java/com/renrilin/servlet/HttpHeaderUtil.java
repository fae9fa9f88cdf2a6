package com.renrilin.servlet;

import javax.servlet.http.HttpServletRequest;

/**
 * Util functions for HTTP headers
 * 
 */
public class HttpHeaderUtil
{

   // Constants for HTTP Header
   public static interface Header {
      /**
       * Constants for identifying the requests come through C42 load balance.
       */
      public static String       C42LoadBalanceKey   = "C42-X-Forwarded";
      /**
       * Matched ignoring case, so "true" also counts.
       */
      public static String       C42LoadBalanceValue = "TRUE";

      /**
       * Constants for identifying the x-forwarded request are forward in SSL protocol (offloaded)
       */
      public static String       SSLOffloadingKey    = "X-Forwarded-Proto";
      public static String       SSLOffloadingValue  = "HTTPS";
   };

   /**
    * Check the c42 forwarded header to see if this http request was forwarded by the load balancer.
    * 
    * @param request
    * @return True if it is forwarded, otherwise return false.
    */
   public static boolean isForwarded(HttpServletRequest request)
   {
      // equalsIgnoreCase returns false for a null argument, so a missing header means not
      // forwarded.
      boolean forwarded = Header.C42LoadBalanceValue.equalsIgnoreCase(request.getHeader(Header.C42LoadBalanceKey));
      return forwarded;
   }

   /**
    * 
    * Check the request has been forwarded from HTTPS -> HTTP, i.e. the load balancer forwarded a secure
    * connection to the server as an HTTP connection (offloading).
    * 
    * @param request
    * @return True if the request is forwarded from HTTPS connection, otherwise return false.
    */
   public static boolean isSslOffloaded(HttpServletRequest request)
   {
      // X-Forwarded-Proto counts only when the load balancer marker header is also present. Either
      // header alone gives false.
      boolean ssl = (Header.SSLOffloadingValue.equalsIgnoreCase(request.getHeader(Header.SSLOffloadingKey)) && isForwarded(request));
      return ssl;
   }
}
