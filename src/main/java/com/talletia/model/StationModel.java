/*
 * Holds one station's location, description and pillar and bicycle counts, and lets a station pass
 * between Android components as a Parcel. writeToParcel and createFromParcel must visit the fields
 * in one shared order, because the Parcel holds only the values.
 */
package com.talletia.model;

import android.os.Parcel;
import android.os.Parcelable;

public class StationModel implements Parcelable{
	public int id;
	public String name;
	public String type;
	public String desc;
	public double lon;
	public double lat;
	public String status;
	public int BPillarCount;
	public int EmptyBPillarCount;
	public int UsefulBicycleCount;
	public StationModel(){};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here (lon before lat) is mirrored by createFromParcel, and any new field must
		// be appended in both places.
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(type);
		dest.writeString(desc);
		dest.writeDouble(lon);
		dest.writeDouble(lat);
		dest.writeString(status);
		dest.writeInt(BPillarCount);
		dest.writeInt(EmptyBPillarCount);
		dest.writeInt(UsefulBicycleCount);
	}
	
	public static final Creator<StationModel>
			CREATOR = new Creator<StationModel>() {
		
		@Override
		public StationModel createFromParcel(Parcel source) {
			StationModel model = new StationModel();
			model.id = source.readInt();
			model.name = source.readString();
			model.type = source.readString();
			model.desc = source.readString();
			model.lon = source.readDouble();
			model.lat = source.readDouble();
			model.status = source.readString();
			model.BPillarCount = source.readInt();
			model.EmptyBPillarCount = source.readInt();
			model.UsefulBicycleCount = source.readInt();
			return model;
		}

		@Override
		public StationModel[] newArray(int size) {
			return new StationModel[size];
		}
	};
}
