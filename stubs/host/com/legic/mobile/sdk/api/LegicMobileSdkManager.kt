// Stand-in for the LEGIC mobile SDK's manager (the SDK is served by no registry): a plain stand-in
// that lets the project's code run. Its "backend" is the map deployedFiles (registration token ->
// the neon files deployed to the device registered with it); the device keeps its neon files in
// memory; readers (locks) reach the registered listeners and get LC messages through
// readerInRange.
package com.legic.mobile.sdk.api

import android.bluetooth.BluetoothManager
import android.content.Context
import com.legic.mobile.sdk.api.exception.LegicMobileSdkException
import com.legic.mobile.sdk.api.listener.LegicNeonFileEventListenerV2
import com.legic.mobile.sdk.api.listener.LegicReaderEventListenerV2
import com.legic.mobile.sdk.api.types.LcMessageMode
import com.legic.mobile.sdk.api.types.LegicNeonFile
import com.legic.mobile.sdk.api.types.LegicNeonFileDefaultMode
import com.legic.mobile.sdk.api.types.RfInterface

class LegicMobileSdkManager private constructor(private val context: Context) {

    companion object {
        /** The backend: registration token -> neon files it deploys to the device registered with it. */
        val deployedFiles = HashMap<String, MutableList<LegicNeonFile>>()

        private var instance: LegicMobileSdkManager? = null

        @Synchronized
        fun getInstance(context: Context): LegicMobileSdkManager =
            instance ?: LegicMobileSdkManager(context.applicationContext ?: context).also { instance = it }
    }

    val readerListeners = mutableListOf<LegicReaderEventListenerV2>()
    val fileListeners = mutableListOf<LegicNeonFileEventListenerV2>()

    /** The reader (lock) in range: it receives the LC messages sent to it. */
    var readerInRange: ((ByteArray, LcMessageMode, RfInterface) -> Unit)? = null

    var lcProjectAddressingMode = false
    var registrationToken: String? = null
        private set
    /** The neon files on this device, as of the last synchronization with the backend. */
    val neonFiles = mutableListOf<LegicNeonFile>()
    var defaultFile: LegicNeonFile? = null
        private set
    val activeFiles = mutableSetOf<LegicNeonFile>()
    private val activeRfInterfaces = mutableSetOf<RfInterface>()

    val isRegisteredToBackend: Boolean
        get() = registrationToken != null

    private val bluetoothAdapter
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter

    fun registerForReaderEvents(listener: LegicReaderEventListenerV2) {
        if (listener !in readerListeners) readerListeners.add(listener)
    }

    fun registerForFileEvents(listener: LegicNeonFileEventListenerV2) {
        if (listener !in fileListeners) fileListeners.add(listener)
    }

    fun isRfInterfaceSupported(rfInterface: RfInterface): Boolean = bluetoothAdapter != null

    fun isRfInterfaceActive(rfInterface: RfInterface): Boolean =
        rfInterface in activeRfInterfaces && bluetoothAdapter?.isEnabled == true

    fun activateRfInterface(rfInterface: RfInterface) {
        if (bluetoothAdapter?.isEnabled != true) throw LegicMobileSdkException("Bluetooth is off")
        activeRfInterfaces.add(rfInterface)
    }

    /** Registers this device with the backend under a registration token the backend knows. */
    fun registerToBackend(token: String) {
        if (token !in deployedFiles) throw LegicMobileSdkException("Unknown registration token")
        registrationToken = token
    }

    fun unregisterFromBackend() {
        registrationToken = null
        neonFiles.clear()
        activeFiles.clear()
        defaultFile = null
    }

    /** Takes the files the backend deploys to this device; each new or changed file is announced. */
    fun synchronizeWithBackend() {
        val token = registrationToken ?: throw LegicMobileSdkException("Device not registered")
        val files = deployedFiles[token].orEmpty().toList()
        val added = files.filter { it !in neonFiles }
        neonFiles.clear()
        neonFiles.addAll(files)
        activeFiles.retainAll(files.toSet())
        if (defaultFile !in files) defaultFile = null
        added.forEach { file -> fileListeners.toList().forEach { it.backendFileChangedEvent(file) } }
    }

    fun setDefault(file: LegicNeonFile, mode: LegicNeonFileDefaultMode, isDefault: Boolean) {
        checkOnDevice(file)
        if (mode == LegicNeonFileDefaultMode.LC_PROJECT_DEFAULT && !lcProjectAddressingMode) {
            throw LegicMobileSdkException("Project addressing mode is off")
        }
        defaultFile = if (isDefault) file else defaultFile.takeIf { it != file }
    }

    fun activateFile(file: LegicNeonFile) {
        checkOnDevice(file)
        activeFiles.add(file)
    }

    fun deactivateFile(file: LegicNeonFile?) {
        checkOnDevice(file)
        activeFiles.remove(file)
    }

    /** Sends an LC message to the reader in range over an active interface. */
    fun sendLcMessage(message: ByteArray, mode: LcMessageMode, rfInterface: RfInterface) {
        if (!isRfInterfaceActive(rfInterface)) throw LegicMobileSdkException("$rfInterface is not active")
        val reader = readerInRange ?: throw LegicMobileSdkException("No reader connected")
        reader(message, mode, rfInterface)
    }

    private fun checkOnDevice(file: LegicNeonFile?) {
        if (file == null || file !in neonFiles) throw LegicMobileSdkException("File is not on this device")
    }
}
