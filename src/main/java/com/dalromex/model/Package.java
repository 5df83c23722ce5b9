/*
 * Parcelable value object for one package record, so a Package can be passed through Intents or
 * Bundles. writeToParcel and the Parcel constructor move the same eight fields in the same order.
 * CREATOR rebuilds instances on the receiving side.
 */
package com.dalromex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Package implements Parcelable{
	
	public int packageid;
	public String name;
	public int minutes;
	
	public String charge;
	public int country;
	public String productId;
	
	public String description;
	
	public int flag;

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(packageid);
		dest.writeString(name);
		dest.writeInt(minutes);
		dest.writeString(charge);
		dest.writeInt(country);
		dest.writeString(productId);
		dest.writeString(description);
		dest.writeInt(flag);
	}
	
	public Package() {
		
	}
	
	public Package(Parcel in){
		packageid = in.readInt();
		name = in.readString();
		minutes = in.readInt();
		charge = in.readString();
		country = in.readInt();
		productId = in.readString();
		description = in.readString();
		flag = in.readInt();
	}
	
	/**
	 * Android finds this static field by the name CREATOR when it unparcels a Package or a Package
	 * array.
	 */
	public static final Parcelable.Creator<Package> CREATOR = new MyCreator();

	public static class MyCreator implements Creator<Package> {

		@Override
		public Package createFromParcel(Parcel source) {
			return new Package(source);
		}

		@Override
		public Package[] newArray(int size) {
			return new Package[size];
		}

	}

}
