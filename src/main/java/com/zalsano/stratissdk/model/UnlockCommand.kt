package com.zalsano.stratissdk.model

import android.os.Parcel
import android.os.Parcelable

/** Server authorized commands to be sent to a [Device] to execute an unlock
 *
 *  @property[seqNum] The transaction number for the unlock.
 *  @property[prefetch] If true, the server expects feedback on the success/failure of the command.
 *  @property[svrCmds] The commands for the device, as JSON Strings. Only the first item is used.
 */
class UnlockCommand(
    val seqNum: Int,
    val prefetch: Boolean,
    val svrCmds: Array<String>,

) : Parcelable
{
    // Server has wrapped the system to send commands to clients as serialized objects
    // inside of a runtime JSON format
    internal fun serverCommand(): ByteArray
    {
        // Only svrCmds[0] is spliced in raw, so it must already be valid JSON, and an empty array
        // throws here. For example, "[1,2]" gives {"svrCmds":[1,2]}.
        val json = "{\"svrCmds\":${svrCmds[0]}}"
        return json.toByteArray(Charsets.UTF_8)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int)
    {
        parcel.apply {
            writeInt(seqNum)
            // The flag is written as an int, 1 or 0, and the reader takes any nonzero value as
            // true.
            writeInt(if (prefetch) { 1 } else { 0 })
            writeStringArray(svrCmds)
        }
    }

    companion object CREATOR: Parcelable.Creator<UnlockCommand>
    {
        override fun createFromParcel(parcel: Parcel): UnlockCommand
        {
            // Reads must follow the write order: seqNum, the prefetch flag, then the commands.
            return UnlockCommand(
                parcel.readInt(),
                parcel.readInt() != 0,
                parcel.createStringArray() as Array<String>
            )
        }

        override fun newArray(size: Int): Array<UnlockCommand?>
        {
            return arrayOfNulls(size)
        }
    }
}
