// Stand-in for the RongCloud IM SDK: in-process replacement, not the real SDK.
package io.rong.imlib.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Content of a message. Subclasses encode themselves with encode() and have a public (byte[])
 * constructor that decodes it; the peer gets a decoded copy.
 */
public abstract class MessageContent implements Parcelable {

    public abstract byte[] encode();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(encode());
    }
}
