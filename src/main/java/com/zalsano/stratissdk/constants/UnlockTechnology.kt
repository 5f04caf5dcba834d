/*
 * Lists unlock methods with display labels and makes them Parcelable by writing only the constant
 * name.
 */
package com.zalsano.stratissdk.constants

import android.os.Parcel
import android.os.Parcelable

enum class UnlockTechnology(val technology: String): Parcelable {
    ENGAGE_BLE("ENGAGE (BLE)"),
    DORMAKABA_BLE("DormaKaba (BLE)"),
    BRIVO_ONLINE("Brivo (Online)"),
    BRIVO_BLE("Brivo (BLE)"),
    SALTO_BLE("Salto (BLE)"),
    CHIRP("chirp_unlock_technology");

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writes the constant name rather than the technology label; createFromParcel turns that
        // name back into the constant.
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UnlockTechnology> {
        override fun createFromParcel(parcel: Parcel): UnlockTechnology {
            // enumValueOf throws IllegalArgumentException for a name that matches no constant, and
            // !! throws when the string read is null.
            return enumValueOf(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<UnlockTechnology?> {
            return arrayOfNulls(size)
        }
    }
}
