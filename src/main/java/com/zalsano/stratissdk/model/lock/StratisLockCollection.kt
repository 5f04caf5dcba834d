/*
 * Wraps a lock collection and answers lookups over it: by metadata serial number and by concrete
 * lock subtype. The private locks and the public allLocks start as the same collection, but every
 * query reads only locks, so reassigning allLocks leaves later queries unchanged.
 */
package com.zalsano.stratissdk.model.lock

/***
 * The StratisLockCollection class is a utility class to help pair lock serial numbers to metadata
 *
 */
class StratisLockCollection(locks: Collection<StratisLock>) {

    private val locks: Collection<StratisLock>

    var allLocks: Collection<StratisLock>

    init {
        this.locks = locks
        allLocks = locks
    }

    internal fun lockWithSerialNumber(serialNumber: String): BLELock? {
        // Only the first lock with a matching serial is checked: if it is not a BLELock, null is
        // returned even when a later match is one.
        return locks.find { it.metaData?.serialNumber == serialNumber }?.let { stratisLock ->
            stratisLock as? BLELock?
        }
    }

    internal fun engageLocks(): List<EngageLock> {
        return locks.filterIsInstance<EngageLock>()
    }

    internal fun dormaKabaLocks(): List<DormaKabaLock> {
        return locks.filterIsInstance<DormaKabaLock>()
    }

    internal fun saltoBLELocks(): List<SaltoBLELock> {
        return locks.filterIsInstance<SaltoBLELock>()
    }

    internal fun chirpLocks(): List<ChirpLock> {
        return locks.filterIsInstance<ChirpLock>()
    }

    internal fun brivoOnlineLocks(): List<BrivoOnlineLock> {
        return locks.filterIsInstance<BrivoOnlineLock>()
    }

    internal fun bleDevices(): Collection<BLELock> {
        return locks.filterIsInstance<BLELock>()
    }

    /**
     * Builds the full filtered list on each call just to test emptiness.
     */
    internal fun hasBLELocks(): Boolean {
        return bleDevices().isNotEmpty()
    }

    internal fun hasDormaKabaLocks(): Boolean {
        return dormaKabaLocks().isNotEmpty()
    }
}
