// Stand-in for Google Play services (auth credentials): a stored sign-in. Written from this project's
// callers; only the members they call.
package com.google.android.gms.auth.api.credentials;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Equality is by identity here, while the real Credential compares its fields.
 */
public class Credential implements Parcelable {
    public static final String EXTRA_KEY = "credential";

    private final String id;
    private final String name;
    private final String password;

    /**
     * The id is not checked here; Play services rejects a null or blank id.
     */
    Credential(String id, String name, String password) {
        this.id = id;
        this.name = name;
        this.password = password;
    }

    /** Id (the login). */
    public String getId() {
        return id;
    }

    /** Display name. */
    public String getName() {
        return name;
    }

    /** Password, or null. */
    public String getPassword() {
        return password;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(name);
        out.writeString(password);
    }

    public static final Creator<Credential> CREATOR = new Creator<Credential>() {
        @Override
        public Credential createFromParcel(Parcel in) {
            return new Credential(in.readString(), in.readString(), in.readString());
        }

        @Override
        public Credential[] newArray(int size) {
            return new Credential[size];
        }
    };

    public static class Builder {
        private final String id;
        private String name;
        private String password;

        public Builder(String id) {
            this.id = id;
        }

        /** Name. */
        public Builder b(String name) {
            this.name = name;
            return this;
        }

        /** Password. */
        public Builder c(String password) {
            this.password = password;
            return this;
        }

        public Credential build() {
            return new Credential(id, name, password);
        }
    }
}
