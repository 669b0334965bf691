/*
 * Carries the shown user's profile between components as a Parcelable, writing and reading its
 * five fields in one fixed order.
 */
package com.talletia.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user as the app shows it: uid -1 means nobody is logged in; gender 1 is male, 2 female.
 */
public class UserInfoModel implements Parcelable {
	/**
	 * A new object starts as the logged-out user; the Parcel constructor overwrites this with the
	 * stored value.
	 */
	public int uid = -1;
	public String name;
	public String avatar_url;
	public int gender;
	public int ride_mile;

	public UserInfoModel() {
		super();
	}

	private UserInfoModel(Parcel source) {
		uid = source.readInt();
		name = source.readString();
		avatar_url = source.readString();
		gender = source.readInt();
		ride_mile = source.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(uid);
		dest.writeString(name);
		dest.writeString(avatar_url);
		dest.writeInt(gender);
		dest.writeInt(ride_mile);
	}

	public static final Parcelable.Creator<UserInfoModel> CREATOR = new Parcelable.Creator<UserInfoModel>() {
		@Override
		public UserInfoModel createFromParcel(Parcel source) {
			return new UserInfoModel(source);
		}

		@Override
		public UserInfoModel[] newArray(int size) {
			return new UserInfoModel[size];
		}
	};
}
