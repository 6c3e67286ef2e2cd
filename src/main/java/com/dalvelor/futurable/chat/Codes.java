/*
 * Holds three public strings and prints them as labeled lines, one per field, through toString.
 */
package com.dalvelor.futurable.chat;

public class Codes {
	public String deviceCode;
	public String userCode;
	public String verificationUrl;
	
	public String toString() {
		return "device_code: " + deviceCode + "\n" +
				"user_code: " + userCode + "\n" +
				"verification_url: " + verificationUrl;
	}
}
