/*
 * Counts failed logins per lowercased username and reports a name as locked once the count reaches
 * the retry limit and the lockout period since the failure that reached it has not yet passed. A
 * record is created on the first failure and dropped on a successful login. The limits come from
 * the second constructor or, when its fields are null, from system properties read at each check,
 * with defaults of ten retries and ten minutes. The methods that touch records are synchronized on
 * the monitor instance.
 */
package com.renrilin.security;

import com.renrilin.utils.SystemProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Locks out a username for a while after too many failed login attempts.
 */
public class LoginAttemptMonitor
{
   /**
    * Null in all three fields means each value is read from a system property every time it is
    * needed.
    */
   private final Boolean                enabled;
   private final Integer                maxRetries;
   private final Integer                lockoutTimeInMinutes;

   public static final int              DEFAULT_LOCKOUT_TIME = 10;
   public static final int              DEFAULT_MAX_RETRIES  = 10;

   /**
    * Constructor; settings are read from system properties.
    */
   public LoginAttemptMonitor()
   {
      this.enabled = null;
      this.maxRetries = null;
      this.lockoutTimeInMinutes = null;
   }

   /**
    * Constructor with fixed settings; the monitor is always enabled.
    */
   public LoginAttemptMonitor(int retries, int lockoutTimeInMinutes)
   {
      this.enabled = true;
      this.maxRetries = retries;
      this.lockoutTimeInMinutes = lockoutTimeInMinutes;
   }

   private final Map<String, UsernameManager> map = new HashMap<String, UsernameManager>();

   public synchronized void loginFailed(String username)
   {
      // Failures are counted even when the monitor is switched off, since only isDisabled consults
      // the switch. A null username throws NullPointerException.
      username = username.toLowerCase();
      UsernameManager m = map.get(username);
      if (m == null) {
         m = new UsernameManager(maxRetries, lockoutTimeInMinutes);
         m.username = username;
         map.put(username, m);
      }
      m.loginFailed();
   }

   public synchronized void loginSucceeded(String username)
   {
      username = username.toLowerCase();
      UsernameManager m = map.get(username);
      if (m == null)
         return;
      m.loginSucceeded();
      // The record is removed even when it was still locked and the reset was skipped, so the next
      // failure starts a new count.
      map.remove(username);
   }

   public synchronized boolean isDisabled(String username)
   {
      if (!isMonitorEnabled())
         return false;
      username = username.toLowerCase();
      UsernameManager m = map.get(username);
      if (m == null)
         return false;
      return m.isDisabled();
   }
   
   public boolean isMonitorEnabled() {
      if (this.enabled != null) {
         return this.enabled;
      }
      
      return SystemProperties.getOptionalBoolean("c42.loginAttemptMonitor.enabled", true);
   }

   private static class UsernameManager
   {
      private String            username;
      private int               failedLoginAttempts = 0;
      private long              lastFailedLogin     = 0;
      private final Integer maxRetries;
      private final Integer lockoutTimeInMinutes;

      UsernameManager(Integer maxRetries, Integer lockoutTimeInMinutes) {
         this.maxRetries = maxRetries;
         this.lockoutTimeInMinutes = lockoutTimeInMinutes;
      }

      boolean isDisabled()
      {
         assert (failedLoginAttempts <= getMaxRetries());
         // With three retries and a one-minute lockout, the third failure sets the timestamp and
         // the name stays locked for 60000 ms. The first check after that resets the counters and
         // reports unlocked. A negative lockout time locks indefinitely.
         if (failedLoginAttempts >= getMaxRetries()) {
            long millisToDisable = getLockoutTimeInMinutes()*60000L;
            if (millisToDisable < 0)
               return true;
            if (System.currentTimeMillis() < lastFailedLogin + millisToDisable) {
               return true;
            }

            reset();
         }
         return false;
      }

      void loginFailed()
      {
         // Calling isDisabled first clears an expired lock, so a failure after expiry counts as
         // the first of a new round. Failures during a lock are ignored and do not extend it.
         if (!isDisabled() && failedLoginAttempts < getMaxRetries()) {
            failedLoginAttempts += 1;

            // The timestamp is set only on the failure that reaches the limit, so the lockout runs
            // from that moment.
            if (failedLoginAttempts == getMaxRetries()) {
               // disable logins
               lastFailedLogin = System.currentTimeMillis();
            }
         }
      }

      void loginSucceeded()
      {
         if (!isDisabled())
            reset();
      }

      synchronized void reset()
      {
         failedLoginAttempts = 0;
         lastFailedLogin = 0;
      }
      
      
      int getMaxRetries() {
         if (maxRetries != null) {
            return maxRetries;
         }
         
         return SystemProperties.getOptionalInt("c42.loginAttemptMonitor.maxRetries", LoginAttemptMonitor.DEFAULT_MAX_RETRIES);
      }
      
      int getLockoutTimeInMinutes() {
         if (lockoutTimeInMinutes != null) {
            return lockoutTimeInMinutes;
         }
         
         return SystemProperties.getOptionalInt("c42.loginAttemptMonitor.lockoutTimeInMinutes", LoginAttemptMonitor.DEFAULT_LOCKOUT_TIME);
      }

      @Override
      public String toString()
      {
         return "UsernameManager [username: " + username + ", failedLoginAttempts: " + failedLoginAttempts
            + ", maxFailuresAllowed: " + getMaxRetries() + "]";
      }

   }

   public static void main(String[] args) throws Exception
   {
      // Exercises a record directly with three retries and a one-minute lockout, sleeping 61
      // seconds to pass each lockout; it prints only when a check gives the wrong result.
      UsernameManager em = new UsernameManager(3, 1);
      em.loginFailed();
      if (em.isDisabled())
         System.out.println("Error, blocked after only 1 try (1)");
      em.loginFailed();
      if (em.isDisabled())
         System.out.println("Error, blocked after only 2 tries (1)");
      em.loginFailed();
      if (!em.isDisabled())
         System.out.println("Error, not blocked after 3 tries (1)");
      em.loginFailed();
      if (!em.isDisabled())
         System.out.println("Error, not blocked after 4 tries (1)");
      Thread.sleep(61000);
      if (em.isDisabled())
         System.out.println("Error, blocked after sleeping appropriate amount of time.");

      em.loginFailed();
      if (em.isDisabled())
         System.out.println("Error, blocked after only 1 try (2)");
      em.loginFailed();
      if (em.isDisabled())
         System.out.println("Error, blocked after only 2 tries (2)");
      em.loginFailed();
      if (!em.isDisabled())
         System.out.println("Error, not blocked after 3 tries (2) ");
      Thread.sleep(61000);
      em.loginSucceeded();
      if (em.isDisabled())
         System.out.println("Error, blocked after successful login");
      System.out.println("No error messages is a good thing!");
   }
}
