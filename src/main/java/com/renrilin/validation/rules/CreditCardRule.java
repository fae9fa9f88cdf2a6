package com.renrilin.validation.rules;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CreditCardRule {
	private static final Logger log = LoggerFactory.getLogger(CreditCardRule.class.getName());

	public static final String EXPIRATION_SHORT_PATTERN = "MMyy";
	public static final String EXPIRATION_LONG_PATTERN = "MMyyyy";

	/**
	 * Luhn check:
	 *  Reverse the order of the digits in the number.
	 *	Take the first, third, ... and every other odd digit in the reversed digits and sum them to form the partial sum s1
	 *  Taking the second, fourth ... and every other even digit in the reversed digits:
	 *			Multiply each digit by two and sum the digits if the answer is greater than nine to form partial sums for the even digits
	 *			Sum the partial sums of the even digits to form s2
	 *	If s1 + s2 ends in zero then the original number is in the form of a valid credit card or SIN.
	 * @param number
	 * @return
	 */
	public static boolean isValidNumber(String number) {
		// Worked example "4242": the doubled digits are 4 and 4, giving 8+8=16; the others give
		// 2+2=4; 16+4=20 ends in 0, so it is valid.
		boolean valid = true;
		int originalSum = 0;
		int checkSum = 0;

		try {

	        // get the even numbers
	        ArrayList checkNumbers = new ArrayList();
	        // A null number throws NullPointerException, which is not caught.
	        int cardLength = number.length();
	        for (int i = (cardLength-2); i>=0; i-=2){
	        	// Each character must be a digit. A space, dash or sign makes parseInt throw, and
	        	// the number is rejected.
	        	checkNumbers.add(new Integer(Integer.parseInt(""+number.charAt(i))*2));
	        }

	        checkSum = 0;
	        for (int iCount=0; iCount<=checkNumbers.size()-1; iCount++){
	        	int count = 0;
	            Integer currentNumber = (Integer)checkNumbers.get(iCount);
	            // A doubled digit is 0..18, so summing its two digits gives e.g. 16 -> 1+6 = 7.
	            if (currentNumber.intValue() > 9){
	                int _numLength = currentNumber.toString().length();
	                for (int x = 0; x<_numLength; x++){
	                    count += Integer.parseInt(""+currentNumber.toString().charAt(x));
	                }
	            } else {
	                count = currentNumber.intValue();
	            }
	            checkSum += count;
	        }
	        
	        // get real number sum
	        originalSum = 0;
	      // Undoubled digits start from the rightmost one, the check digit.
	      for (int y = cardLength-1; y>=0; y-=2){
	          originalSum += Integer.parseInt(""+number.charAt(y));
	      }
		} catch (NumberFormatException e){
			valid = false;
		}

      // An empty string has both sums 0 and so passes this check.
      if ((originalSum + checkSum)%10 != 0) {
    	  valid = false;
      }

      return valid;
	}
	
	/**
	 * is the expiration valid? i.e. > today?
	 * @param exp
	 * @return
	 */
	public static boolean isValidExpiration(String exp, String pattern){
		boolean valid = true;

		// make sure is valid format
		try {
			Date d = Time.parseDateFromString(pattern, exp);
			
			Calendar expDate = Calendar.getInstance();
			expDate.setTime(d);

			// set it to the last day of the month
			int lastDayOfMonth = expDate.getActualMaximum(Calendar.DAY_OF_MONTH);
			// Only month and year are given, so the card counts as valid through the last day of
			// that month.
			expDate.set(Calendar.DAY_OF_MONTH, lastDayOfMonth);

			// set to end of day on day of exp
			d = Time.getEndOfDayDatePart(expDate.getTime(), false);
			expDate.setTime(d);

			Date now = Time.getNow();			
			// Valid only while now is strictly before the end of the expiry day.
			if (now.before(expDate.getTime())){
				valid = true;
			} else {
				valid = false;
			}
		} catch (ParseException e){
			// error parsing
			log.trace("Invalid expiration format, must be " + pattern + " ("+exp+"). " + e.getMessage());
			valid = false;
		}

		return valid;
	}
}
