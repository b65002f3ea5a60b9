/*
 * Holds a channel's name and stream URL in final fields and implements Parcelable, so instances
 * can travel in Android Bundles or Intents and be rebuilt through CREATOR.
 */
package com.mideria.stonetv;

import android.os.Parcel;
import android.os.Parcelable;

public class Canal implements Parcelable {
    private final String nome;
    private final String urlStream;

    public Canal(String nome, String urlStream) {
        this.nome = nome;
        this.urlStream = urlStream;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; swapping either order would
     * swap name and URL.
     */
    protected Canal(Parcel in) {
        nome = in.readString();
        urlStream = in.readString();
    }

    public String getNome() {
        return nome;
    }

    public String getUrlStream() {
        return urlStream;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nome);
        dest.writeString(urlStream);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Canal> CREATOR = new Creator<Canal>() {
        @Override
        public Canal createFromParcel(Parcel in) {
            return new Canal(in);
        }

        @Override
        public Canal[] newArray(int size) {
            return new Canal[size];
        }
    };
}
