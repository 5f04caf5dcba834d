// Stand-in for the LEGIC mobile SDK's manager (the SDK is served by no registry): a plain stand-in
// that lets the project's code run. Its "backend" is the map deployedFiles (registration token ->
// the neon files deployed to the device registered with it), which whoever plays the LEGIC backend
// fills; the device keeps its neon files in memory; a reader (a lock) in BLE range hears of the
// files activated for it, reads the default file, gets the LC messages this device sends and
// answers with its own, which reach the registered reader listeners.
package com.legic.mobile.sdk.api

import android.bluetooth.BluetoothManager
import android.content.Context
import com.legic.mobile.sdk.api.exception.LegicMobileSdkException
import com.legic.mobile.sdk.api.listener.LegicNeonFileEventListenerV2
import com.legic.mobile.sdk.api.listener.LegicReaderEventListenerV2
import com.legic.mobile.sdk.api.types.LcMessageMode
import com.legic.mobile.sdk.api.types.LegicMobileSdkFileAddressingMode
import com.legic.mobile.sdk.api.types.LegicNeonFile
import com.legic.mobile.sdk.api.types.LegicNeonFileDefaultMode
import com.legic.mobile.sdk.api.types.RfInterface
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class LegicMobileSdkManager private constructor(private var context: Context) {

    /** A reader (a lock) in BLE range of this device. */
    interface Reader {
        /** A file of this device was activated while the BLE interface is active. */
        fun fileActivated(manager: LegicMobileSdkManager)

        /** An LC message this device sends to the reader. */
        fun lcMessage(message: ByteArray, mode: LcMessageMode)
    }

    companion object {
        /** The backend: registration token -> neon files it deploys to the device registered with it. */
        val deployedFiles = ConcurrentHashMap<String, List<LegicNeonFile>>()

        private var instance: LegicMobileSdkManager? = null

        /**
         * One manager per app process. A new Application means a new process (each Robolectric test
         * has its own): the device's state starts afresh, while the listeners stay registered, as
         * the objects that registered them may outlive it in the same JVM.
         */
        @Synchronized
        fun getInstance(context: Context): LegicMobileSdkManager {
            val application = context.applicationContext ?: context
            instance?.let { if (it.context !== application) it.startProcess(application) }
            return instance ?: LegicMobileSdkManager(application).also { instance = it }
        }
    }

    val readerListeners = CopyOnWriteArrayList<LegicReaderEventListenerV2>()
    val fileListeners = CopyOnWriteArrayList<LegicNeonFileEventListenerV2>()

    /** The reader (lock) in BLE range, if any. */
    @Volatile
    var readerInRange: Reader? = null

    var lcProjectAddressingMode = false
    @Volatile
    var registrationToken: String? = null
        private set
    /** The neon files on this device, as of the last synchronization with the backend. */
    val neonFiles = CopyOnWriteArrayList<LegicNeonFile>()
    @Volatile
    var defaultFile: LegicNeonFile? = null
        private set
    val activeFiles: MutableSet<LegicNeonFile> = ConcurrentHashMap.newKeySet()
    private val activeRfInterfaces: MutableSet<RfInterface> = ConcurrentHashMap.newKeySet()

    val isRegisteredToBackend: Boolean
        get() = registrationToken != null

    private val bluetoothAdapter
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter

    private fun startProcess(application: Context) {
        context = application
        readerInRange = null
        lcProjectAddressingMode = false
        activeRfInterfaces.clear()
        unregisterFromBackend()
    }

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
        if (!deployedFiles.containsKey(token)) throw LegicMobileSdkException("Unknown registration token")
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
        val files = deployedFiles[token] ?: throw LegicMobileSdkException("Unknown registration token")
        val added = files.filter { it !in neonFiles }
        neonFiles.retainAll(files.toSet())
        neonFiles.addAllAbsent(files)
        activeFiles.retainAll(files.toSet())
        if (defaultFile !in files) defaultFile = null
        added.forEach { file -> fileListeners.forEach { it.backendFileChangedEvent(file) } }
    }

    fun setDefault(file: LegicNeonFile, mode: LegicNeonFileDefaultMode, isDefault: Boolean) {
        checkOnDevice(file)
        if (mode == LegicNeonFileDefaultMode.LC_PROJECT_DEFAULT && !lcProjectAddressingMode) {
            throw LegicMobileSdkException("Project addressing mode is off")
        }
        defaultFile = if (isDefault) file else defaultFile.takeIf { it != file }
    }

    /** Activates a file; a reader in range hears of it when the BLE interface is active. */
    fun activateFile(file: LegicNeonFile) {
        checkOnDevice(file)
        activeFiles.add(file)
        if (isRfInterfaceActive(RfInterface.BLE)) readerInRange?.fileActivated(this)
    }

    fun deactivateFile(file: LegicNeonFile?) {
        checkOnDevice(file)
        activeFiles.remove(file)
    }

    /** Sends an LC message to the reader in range over an active interface. */
    fun sendLcMessage(message: ByteArray, mode: LcMessageMode, rfInterface: RfInterface) {
        if (!isRfInterfaceActive(rfInterface)) throw LegicMobileSdkException("$rfInterface is not active")
        val reader = readerInRange ?: throw LegicMobileSdkException("No reader connected")
        reader.lcMessage(message, mode)
    }

    /**
     * The reader in range connects over BLE (the listeners hear of it) and finds the default file if
     * it is active (project addressing): returns that file, or null when there is none.
     */
    fun readerConnects(projectId: Long, readerType: Int): LegicNeonFile? {
        if (readerInRange == null || !isRfInterfaceActive(RfInterface.BLE)) return null
        readerListeners.forEach {
            it.readerConnectEvent(projectId, LegicMobileSdkFileAddressingMode.LC_PROJECT_ADDRESSING, readerType, RfInterface.BLE)
        }
        return defaultFile?.takeIf { it in activeFiles }
    }

    /** The reader in range reads an active file: the listeners hear of it. */
    fun readerReadsFile(file: LegicNeonFile) {
        if (file !in activeFiles || !isRfInterfaceActive(RfInterface.BLE)) return
        readerListeners.forEach { it.readerReadFileEvent(file, RfInterface.BLE) }
    }

    /** The reader in range sends an LC message to this device: the listeners receive it. */
    fun readerSendsLcMessage(message: ByteArray, mode: LcMessageMode) {
        if (readerInRange == null || !isRfInterfaceActive(RfInterface.BLE)) return
        readerListeners.forEach { it.readerLcMessageEvent(message, mode, RfInterface.BLE) }
    }

    private fun checkOnDevice(file: LegicNeonFile?) {
        if (file == null || file !in neonFiles) throw LegicMobileSdkException("File is not on this device")
    }
}
