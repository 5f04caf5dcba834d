package com.zalsano.stratissdk.model.lock

import android.os.Parcelable
import com.legic.mobile.sdk.api.exception.LegicMobileSdkException
import com.zalsano.stratissdk.constants.UnlockTechnology
import com.zalsano.stratissdk.error.DeviceActivationServiceError
import com.zalsano.stratissdk.error.ErrorAggregator
import com.zalsano.stratissdk.error.StratisError
import com.zalsano.stratissdk.listener.DeviceActivationEvent
import com.zalsano.stratissdk.listener.StratisDeviceActivationListener
import com.zalsano.stratissdk.logger.Logger
import com.zalsano.stratissdk.logger.logEvents.LockActivationSequenceEvent
import com.zalsano.stratissdk.logger.logEvents.LogEvent
import com.zalsano.stratissdk.network.service.ServiceProvider
import kotlinx.android.parcel.Parcelize

/**
 * The StratisLock class that represents a generic Stratis lock which may or may not be discovered and activated
 *
 * @property model The model type of the lock ssl2101, ssl2102, rml2102e, ssw2102, sse2102, etc.
 * @property identifier The unique identifier associated with the lock can be used to connect to the device.
 * @property name The name of the lock pulled from the advertisement packet
 * @property isActionable Returns a flag indicating the action state of the lock, can you unlock?
 * @property metaData The metadata that will be associated with this StratisLock used for activations, identification, etc.
 * @property unlockTechnology The unlocking technology the locks employs to unlock.
 */
@Parcelize
open class StratisLock(
    val model: String,
    val identifier: String,
    val name: String,
    open var isActionable: Boolean = false,
    internal val metaData: StratisLockMetadata?,
    val unlockTechnology: UnlockTechnology
) : Parcelable {

    var listener: StratisDeviceActivationListener? = null

    private val errorAggregator = ErrorAggregator()


    /**
     * Activates this StratisLock and returns the status of the activation via the `StratisDeviceActivationListener`.
     */
    @Throws(LegicMobileSdkException::class)
    fun activate() {
        // STARTED is posted before the service is asked, so the listener hears of the attempt even
        // when nothing else follows.
        listener?.stratisDeviceActivationDidPostEvent(
            this, DeviceActivationEvent.STARTED, null
        )

        // If no activation service is available, the call is skipped and the listener only ever
        // receives STARTED.
        ServiceProvider.shared.deviceActivationService?.activateDevice(
            this,
            this::unlockSequenceHandler
        )
    }

    /**
     * Called by the activation service for each step. When an error is present it is mapped,
     * logged and passed on, and the state is not checked for success.
     */
    private fun unlockSequenceHandler(state: DeviceActivationEvent, error: DeviceActivationServiceError?) {
        var publicError: StratisError? = null
        error?.let { deviceActivationError ->
            publicError = errorAggregator.mapToPublicError(deviceActivationError)
            Logger.error(LogEvent.builder(LockActivationSequenceEvent.Failed.value,this), module = this, publicError!!.debugDescription)
        } ?: run {
            // Success is logged only for COMPLETE with no error. Other states reach the listener
            // unlogged.
            if (state == DeviceActivationEvent.COMPLETE) {
                Logger.info(LogEvent.builder(LockActivationSequenceEvent.Success.value,this), module = this)
            }
        }

        // Every state is forwarded, with a null error unless this step failed.
        listener?.stratisDeviceActivationDidPostEvent(
            this,
            state,
            publicError
        )
    }
}
