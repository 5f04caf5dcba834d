package com.zalsano.stratissdk.model

import android.os.Parcel
import android.os.Parcelable

/** The status response of an action performed by the SDK.
 *
 * @property statusCode Corresponding status code.
 * @property statusMessage A message to describe the status code.
 */
class StratisResponse internal constructor(val statusCode: Int, val statusMessage: String?) : Parcelable
{
    /** Whether the action was successful. */
    internal val isSuccess: Boolean get()
    {
        // Zero is the only success code; any other value, negative included, counts as failure.
        return statusCode == 0
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int)
    {
        // The fields go in as status code, then message. createFromParcel must read them back in
        // that same order.
        parcel.apply {
            writeInt(statusCode)
            writeString(statusMessage)
        }
    }

    companion object CREATOR : Parcelable.Creator<StratisResponse>
    {
        override fun createFromParcel(parcel: Parcel): StratisResponse
        {
            return StratisResponse(parcel.readInt(), parcel.readString())
        }

        override fun newArray(size: Int): Array<StratisResponse?>
        {
            return arrayOfNulls(size)
        }
    }
}
