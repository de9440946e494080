/*
 * Carries one package's seven text fields, from title to confirmation, and flattens them into a
 * Parcel and back so a list of packages can pass through a Bundle or saved state. writeToParcel
 * and the Parcel constructor must handle the fields in the same order, because a Parcel keeps no
 * field names.
 */
package com.daltavio.flashzone.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One Wi-Fi package offered in the shop; Parcelable so the list survives recreation.
 */
public class PackageModel implements Parcelable {

    private String title;
    private String description;
    private String period;
    private String quota;
    private String price;
    private String ussdKeyword;
    private String confirmation;

    public PackageModel() {
    }

    /**
     * Reads back in exactly the order writeToParcel wrote; adding or moving a field means changing
     * both, or every later field lands in the wrong slot.
     */
    protected PackageModel(Parcel in) {
        title = in.readString();
        description = in.readString();
        period = in.readString();
        quota = in.readString();
        price = in.readString();
        ussdKeyword = in.readString();
        confirmation = in.readString();
    }

    /**
     * The framework finds this through the public static CREATOR field when unparceling, so its
     * name and modifiers have to stay.
     */
    public static final Creator<PackageModel> CREATOR = new Creator<PackageModel>() {
        @Override
        public PackageModel createFromParcel(Parcel in) {
            return new PackageModel(in);
        }

        @Override
        public PackageModel[] newArray(int size) {
            return new PackageModel[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because only strings are written, no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null field is written and read back as null by writeString and readString, so unset
        // fields survive the round trip.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(period);
        dest.writeString(quota);
        dest.writeString(price);
        dest.writeString(ussdKeyword);
        dest.writeString(confirmation);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getQuota() {
        return quota;
    }

    public void setQuota(String quota) {
        this.quota = quota;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getUssdKeyword() {
        return ussdKeyword;
    }

    public void setUssdKeyword(String ussdKeyword) {
        this.ussdKeyword = ussdKeyword;
    }

    public String getConfirmation() {
        return confirmation;
    }

    public void setConfirmation(String confirmation) {
        this.confirmation = confirmation;
    }
}
