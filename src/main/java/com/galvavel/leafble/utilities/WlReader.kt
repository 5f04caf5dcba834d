package com.galvavel.leafble.utilities

/**
 * The GATT profile of a credential reader.
 *
 * A reader advertises BLE_CRED_SERVICE, with its UID (rUid) as the service data of that UUID. The
 * service holds DATA_TRANSFER_CHARAC, which the phone writes without response and whose
 * notifications carry the reader's answers (client characteristic configuration descriptor
 * 00002902-0000-1000-8000-00805f9b34fb). The exchange on it is described in WlTransaction.
 */
object WlReader {
    const val BLE_CRED_SERVICE = "18399401-a38b-409b-b63f-5b1956a3a1bc"
    const val DATA_TRANSFER_CHARAC = "d6c14fa2-db8a-4b50-96a3-a86bc7ff05a3"
}
