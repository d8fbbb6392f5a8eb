/*
 * Validates an eight-digit unlock code by chaining digit-sum rules between neighbouring digit
 * positions and then a Luhn checksum over all eight digits; check stops at the first rule that
 * fails.
 */
package com.renranor.ivy.util;

public class UnlockCodeUtil {
  
  public static boolean checkLuhn(String cardNo) { 
     int nDigits = cardNo.length(); 

     int nSum = 0; 
     boolean isSecond = false; 
     // Walks from the rightmost digit and doubles every second one; a doubled digit above 9
     // contributes both of its digits, so 7 becomes 14 and adds 1 + 4 = 5.
     for (int i = nDigits - 1; i >= 0; i--) { 

           int d = Character.digit(cardNo.charAt(i), 10); 

           if (isSecond == true) 
               d = d * 2; 

           // We add two digits to handle 
           // cases that make two digits after 
           // doubling 
           nSum += d / 10; 
           nSum += d % 10; 

           isSecond = !isSecond; 
     } 
     return (nSum % 10 == 0); 
  } 
  
  public static boolean check(String enteredCode) {
    if (enteredCode == null || enteredCode.length() != 8) return false;
    
    if (!enteredCode.matches("[0-9]+")) {
      return false;
    }
    
    int one_a = Integer.valueOf(enteredCode.substring(0, 1));
    int one_b = Integer.valueOf(enteredCode.substring(1, 2));
    int two_a = Integer.valueOf(enteredCode.substring(2, 3));
    
    boolean isValid = false;
    
    isValid = (one_a + one_b == two_a ? true : false);
    
    if (!isValid) return isValid;
    
    int two_b = Integer.valueOf(enteredCode.substring(3, 4));
    int three_a = Integer.valueOf(enteredCode.substring(4, 5));
    int three_b = Integer.valueOf(enteredCode.substring(5, 6));
    
    isValid = (two_b + three_a == three_b ? true : false);

    if (!isValid) return isValid;
    
    int four_a = Integer.valueOf(enteredCode.substring(6, 7));

    // The sum is at most 18; when it has two digits the seventh digit must equal their sum, so 3
    // and 9 give 12 and require 1 + 2 = 3.
    if (three_b + two_a < 10) {
      isValid = (three_b + two_a == four_a ? true : false);
    }
    else {
      String threeBPlusTwoA = String.valueOf(two_a + three_b);
      isValid = ((Integer.valueOf(threeBPlusTwoA.substring(0, 1)) + Integer.valueOf(threeBPlusTwoA.substring(1, 2)) == four_a) ? true : false);
    }
    
    if (!isValid) return isValid;
    isValid = checkLuhn(enteredCode);
    return isValid;
  }
}
