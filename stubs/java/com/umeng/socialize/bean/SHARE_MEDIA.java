// Stand-in for the Umeng social SDK's share targets; the app names none.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
}
