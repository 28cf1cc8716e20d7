/*
 * Carries one contact's name, phone and email, exposed to Gson and passed between Android
 * components as a Parcelable.
 */
package io.zalderel.droid.beacon.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class ShareContact implements Parcelable {

    @Expose
    public String email;

    @Expose
    public String name;

    @Expose
    public String phone;


    public static final Creator CREATOR = new Creator() {
        @Override
        public ShareContact createFromParcel(Parcel source) {
            return new ShareContact(source);
        }

        @Override
        public ShareContact[] newArray(int size) {
            return new ShareContact[size];
        }
    };

    public ShareContact(){

    }

    /**
     * Reads the three strings written by writeToParcel into an array of length 3 in the order
     * name, phone, email, so this constructor and writeToParcel must change together.
     */
    public ShareContact(Parcel source){
        String[] data = new String[3];
        source.readStringArray(data);
        this.name = data[0];
        this.phone = data[1];
        this.email = data[2];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null fields are written as null entries in the array, so they come back as null.
        dest.writeStringArray(new String[] { name, phone, email });
    }
}
