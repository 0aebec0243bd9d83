/*
 * Subclasses supply sendSMS, while the deprecated static helper turns numbers into mail addresses
 * and sends them through MailSender.
 */
package obbemex.util;

public abstract class SMS {
	/**@deprecated*/
	public static boolean sendSMS_PH(String numbers, String message){
		String s = "";
		String[] tempArr = numbers.split(",");
		
		for(int i=0; i<tempArr.length; i++){
			// The first character is replaced by "+63"; e.g. "09171234567" becomes "+639171234567"
			// before the domain is appended.
			String temp = "+63"+tempArr[i].substring(1);
			s = s + temp + "@m2techtronix.com";
			if(tempArr[tempArr.length-1]!=tempArr[i]){
				s = s+",";
			}
		}
		return MailSender.send(message, null, s, "");
	}
	
	public abstract boolean sendSMS(String number, String message);
}
