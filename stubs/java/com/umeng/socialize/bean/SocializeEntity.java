// Stand-in for the Umeng social SDK's share entity; the app only names the type.
package com.umeng.socialize.bean;

public class SocializeEntity {

	SocializeEntity() {
	}
}
