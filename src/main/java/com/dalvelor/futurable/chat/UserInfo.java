/*
 * Holds an id and password; toString prints both on labeled lines.
 */
package com.dalvelor.futurable.chat;

public class UserInfo {
	public String id;
	public String password;
	
	public String toString() {
		return "id: " + id + "\n" +
				"password: " + password;
	}
}
