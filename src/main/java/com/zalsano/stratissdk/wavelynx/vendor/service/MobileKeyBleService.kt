/*
 * Runs an Android service that scans for BLE readers, connects to one and sends the stored mobile
 * credential through a reader transaction. onCreate loads the credentials and binds the controller
 * with the inner listener, and the controller then drives the listener's callbacks. On connect the
 * access payload starts, and each notification feeds the reader's packet into WlTransaction and
 * writes the next packet back. A failed access payload falls back to the keyset payload, and a
 * completed keyset is followed by one more access pass before the reader is released.
 */
package com.zalsano.stratissdk.wavelynx.vendor.service

import android.app.Service
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.zalsano.stratissdk.wavelynx.vendor.userdatastore.Credential
import com.zalsano.stratissdk.wavelynx.vendor.userdatastore.ReadRange
import com.zalsano.stratissdk.wavelynx.vendor.utilities.CredentialLatch
import com.zalsano.stratissdk.wavelynx.vendor.utilities.CredentialLatchType
import com.zalsano.stratissdk.wavelynx.vendor.utilities.MobileKeyServiceEventDelegate
import com.zalsano.stratissdk.wavelynx.vendor.utilities.MobileKeyServiceEventType
import com.zalsano.stratissdk.wavelynx.vendor.utilities.toHexString
import com.galvavel.leafble.WlBluetoothController
import com.galvavel.leafble.WlBluetoothEventListener
import com.galvavel.leafble.WlCredential
import com.galvavel.leafble.WlStatus
import com.galvavel.leafble.WlTransaction
import com.galvavel.leafble.utilities.WlBleResult
import org.greenrobot.eventbus.EventBus

open class MobileKeyBleService : Service() {

    /**
     * Only read in nearbyDevices; if it holds 10000, a long-range reader may be connected while
     * the clock is below 12000.
     */
    var lastIntentTimestamp: Long = 0L
    val INTENT_TIMEOUT = 2000L      //long-range readers are only connected this long after lastIntentTimestamp
    /**
     * The only name passed to bind in onCreate.
     */
    val STD_NAME = "ETHS"
    /**
     * closestDevice never connects readers with this name; only nearbyDevices does, inside the
     * intent window.
     */
    val LR_NAME = "ETLR"

    enum class ActivePayload {
        ACCESS,
        KEYSET
    }

    /**
     * Shared by all instances: isRunning follows onCreate/onDestroy, and fKeysetRolled lets a
     * keyset pass be followed by exactly one access pass per connection.
     */
    companion object {
        var isRunning: Boolean = false
        var activePayload: ActivePayload =
            ActivePayload.ACCESS
        var fKeysetRolled: Boolean = false
    }

    /**
     * Both are null when no credential is stored, and are rebuilt by loadCredential.
     */
    var accessCredential: WlCredential? = null
    var keysetCredential: WlCredential? = null

    /**
     * outerContext is the service and is used only to connect to readers.
     */
    inner class BtEventListener(val outerContext: Context): WlBluetoothEventListener {

        /**
         * Keeps the BLE latch in step with the adapter state reported by the controller.
         */
        override fun bleOn() {
            CredentialLatch.set(CredentialLatchType.BLE, true)
        }

        override fun bleOff() {
            CredentialLatch.set(CredentialLatchType.BLE, false)
        }

        /**
         * Connects only when both rssi and peripheral are present, rssi is above the threshold and
         * the name is not LR_NAME; with a threshold of -70, -60 connects and -80 is ignored.
         */
        override fun closestDevice(peripheral: BluetoothDevice?, rssi: Int?, rUid: ByteArray?) {
            rssi?.let {
                if(it > ReadRange.threshold) {
                    if (peripheral?.name != LR_NAME) { //could call an enum here like DeviceTypes.fromString(peripheral.name) etc..
                        peripheral?.let {
                            WlBluetoothController.connect(outerContext, peripheral)
                        }
                    }
                }
            }
        }

        override fun nearbyDevices(devices: ArrayList<WlBleResult>) {
            // Only the first long-range reader in the list is ever connected.
            val etlr = devices.filter { it.peripheral.name == LR_NAME }
            if(etlr.isNotEmpty() && ( lastIntentTimestamp + INTENT_TIMEOUT) > System.currentTimeMillis()) {
                WlBluetoothController.connect(outerContext, etlr[0].peripheral)
            }
            // Entries are null for devices with no rUid, so the posted list keeps one slot per
            // device.
            val nearby = devices.map { it.rUid?.let { rUid -> rUid.toHexString() } }
            EventBus.getDefault().post(
                MobileKeyServiceEventDelegate(
                    MobileKeyServiceEventType.MobileKeyServiceNearbyReaders,
                    null,
                    nearby
                )
            )

        }

        override fun connecting() {
            EventBus.getDefault().post(
                MobileKeyServiceEventDelegate(
                    MobileKeyServiceEventType.MobileKeyServiceInprogress,
                    "Connecting to reader..."
                )
            )
        }

        override fun connected() {
            // Credentials are reloaded here so ones stored after onCreate() are used, and deleted
            // ones are dropped. With no credential, the access payload ends in error().
            loadCredential()
            // Reset per connection so each one can run its own keyset-then-access sequence.
            fKeysetRolled = false
            // true clears before the first access pass; the pass after a keyset runs with false.
            startAccessPayload(true)
        }

        override fun disconnected() {
            // Scanning resumes after every disconnect, including the one sent on completion.
            WlBluetoothController.startFinding()
        }

        override fun scanning() {
            EventBus.getDefault().post(
                MobileKeyServiceEventDelegate(
                    MobileKeyServiceEventType.MobileKeyServiceRunning,
                    "Scanning for Readers"
                )
            )
        }

        override fun stopped() {
            EventBus.getDefault().post(
                MobileKeyServiceEventDelegate(
                    MobileKeyServiceEventType.MobileKeyServiceStopped,
                    "Stopped Scanning for Readers"
                )
            )
        }

        override fun rssiRead(rssi: Int) {
        }

        override fun readResponse(packet: ByteArray) {
            //handle BLE reads if needed
        }

        override fun notification(packet: ByteArray) {

            var rsp = WlTransaction.handlePacket(packet)
            if(rsp == WlStatus.FAILED){
                // The branch follows activePayload, so the payload that just ran decides between
                // fallback and error.
                when(activePayload) {
                    ActivePayload.ACCESS -> {
                        //access payload failed -- fall back to the keyset payload
                        startKeysetPayload()
                    }
                    ActivePayload.KEYSET -> {
                        error()
                        return
                    }
                }
            }
            // After a fallback this is the keyset transaction's first packet; otherwise it answers
            // the packet just handled.
            val ( lastStatus, lastPacket ) = WlTransaction.getNextPacket()

            when(lastStatus) {
                // OK and AUTHENTICATED are handled alike: the packet goes straight to the reader.
                WlStatus.OK -> {
                    WlBluetoothController.writePacket(lastPacket)
                }
                WlStatus.AUTHENTICATED -> {
                    WlBluetoothController.writePacket(lastPacket)
                }
                WlStatus.COMPLETE -> {
                    // Trace: access fails, keyset runs, keyset completes so fKeysetRolled becomes
                    // true and access runs again, and that second completion reaches the branch
                    // below.
                    if(activePayload == ActivePayload.KEYSET && !fKeysetRolled){
                        fKeysetRolled = true
                        startAccessPayload(false)
                    }
                    else {
                        //transaction complete
                        EventBus.getDefault().post(
                            MobileKeyServiceEventDelegate(
                                MobileKeyServiceEventType.MobileKeyServiceComplete,
                                "Credential Sent"
                            )
                        )
                        // The reader is added to anti-passback before disconnecting, and
                        // disconnected() then restarts scanning.
                        WlBluetoothController.addToAntiPassback()
                        WlBluetoothController.disconnect()
                    }
                }
                else -> {
                    //error
                    error()
                }
            }
        }

        fun startKeysetPayload() {
            // Set first so that a FAILED on the keyset goes to error() rather than starting the
            // keyset again.
            activePayload = ActivePayload.KEYSET
            WlTransaction.start(false, keysetCredential!!, fClear = false, fReset = false)
        }

        fun startAccessPayload(fReset: Boolean) {
            activePayload = ActivePayload.ACCESS
            // With no access credential this returns through error(); the first packet is written
            // at once because no notification has arrived yet to trigger it.
            WlTransaction.start(false, accessCredential ?: return error(), fClear = fReset, fReset = false) //preclear should be false except on first pass
            val ( lastStatus, lastPacket ) = WlTransaction.getNextPacket()
            if(lastStatus == WlStatus.OK) WlBluetoothController.writePacket(lastPacket)
            else {
                error()
            }
        }

        override fun error() {
            // Drops the reader, restarts scanning and reports the failure on the event bus.
            WlBluetoothController.disconnect()
            WlBluetoothController.startFinding()
            EventBus.getDefault().post(
                MobileKeyServiceEventDelegate(
                    MobileKeyServiceEventType.MobileKeyServiceError,
                    "Credential Authentication Error"
                )
            )
        }

        override fun unsupported() {
            //here devices/manufacturer can be checked, and the connection can be terminated if needed
        }
    }

    override fun onCreate() {
        Log.e("CHIRP", "create WL service")
        super.onCreate()

        // Credentials are loaded before bind so they are present by the time the first callback
        // can arrive.
        loadCredential()

        val devices = ArrayList<String>()
        devices.add(STD_NAME) //can add multiple if needed
        WlBluetoothController.bind(this, BtEventListener(this), devices)

        isRunning = true
        // Marks the service latch; onDestroy clears it again.
        CredentialLatch.set(CredentialLatchType.SERVICE, true)
    }

    override fun onDestroy() {
        Log.e("CHIRP", "desctroy WL service")
        CredentialLatch.set(CredentialLatchType.SERVICE, false)
        // Removes any foreground notification before the controller is unbound.
        stopForeground(true)
        WlBluetoothController.unbind(this)
        isRunning = false
        super.onDestroy()
    }

    private fun loadCredential(){
        Credential.loadup(this)
        // With no stored credential, the fields are cleared, so a deleted credential is never sent.
        if(!Credential.exists()) { accessCredential = null; keysetCredential = null; return }
        // Both credentials share the same deviceId and differ only in their cp and kmd values.
        accessCredential = WlCredential(Credential.accessCp, Credential.accessKmd, Credential.deviceId)
        keysetCredential = WlCredential(Credential.keysetCp, Credential.keysetKmd, Credential.deviceId)
    }

    override fun onBind(intent: Intent): IBinder? {
        // Binding is refused; the service only works when started.
        throw UnsupportedOperationException("Not supported")
    }

}
