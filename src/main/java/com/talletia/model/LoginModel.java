/*
 * Groups a login token, user info and type strings; callers fill them.
 */
package com.talletia.model;

public class LoginModel {
	public String token;
	public UserInfoModel userinfo;
	public String type;
	public String typeId;
}
