/*
 * Holds two public token strings; toString prints each on a labeled line.
 */
package com.dalvelor.futurable.chat;

public class Tokens {
	public String idToken;
	public String refreshToken;
	
	public String toString() {
		return "id_token: " + idToken + "\n" +
				"refresh_token: " + refreshToken;
	}
}
