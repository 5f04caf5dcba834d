// Stand-in for the LEGIC mobile SDK's event listeners (the SDK is served by no registry): a plain
// stand-in that lets the project's code run, with the callbacks the project implements.
package com.legic.mobile.sdk.api.listener

import com.legic.mobile.sdk.api.types.LcMessageMode
import com.legic.mobile.sdk.api.types.LegicMobileSdkFileAddressingMode
import com.legic.mobile.sdk.api.types.LegicMobileSdkStatus
import com.legic.mobile.sdk.api.types.LegicNeonFile
import com.legic.mobile.sdk.api.types.LegicNeonSubFile
import com.legic.mobile.sdk.api.types.RfInterface

/** Backend events about the neon files of this device. */
interface LegicNeonFileEventListenerV2 {
    fun backendFileChangedEvent(file: LegicNeonFile)
    fun backendRequestAddFileDoneEvent(sdkStatus: LegicMobileSdkStatus) {}
    fun backendRequestRemoveFileDoneEvent(sdkStatus: LegicMobileSdkStatus) {}
}

/** Events from a reader (a lock) talking to this device. */
interface LegicReaderEventListenerV2 {
    fun readerAddedLcMessageEvent(messageCount: Int, rfInterface: RfInterface)
    fun readerLcMessageEvent(data: ByteArray, lcMessageMode: LcMessageMode, rfInterface: RfInterface)
    fun readerLcMessagePollingEvent(lcMessageMode: LcMessageMode, rfInterface: RfInterface)
    fun readerConnectEvent(identifier: Long, mode: LegicMobileSdkFileAddressingMode, readerType: Int, rfInterface: RfInterface)
    fun readerReadFileEvent(file: LegicNeonFile, rfInterface: RfInterface)
    fun readerWriteFileEvent(file: LegicNeonFile, rfInterface: RfInterface)
    fun readerReadSubFileEvent(legicNeonSubFile: LegicNeonSubFile, legicNeonFile: LegicNeonFile, rfInterface: RfInterface)
    fun readerWriteSubFileEvent(legicNeonSubFile: LegicNeonSubFile, legicNeonFile: LegicNeonFile, rfInterface: RfInterface)
}
