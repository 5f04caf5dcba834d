/*
 * Drives a mobile key's lifecycle: registering this device's public key to get a server identity,
 * fetching the credential payloads, provisioning the card number with a property backend, and then
 * switching NFC and BLE delivery on. Each suspend method builds a parameter map, posts it on the
 * IO dispatcher, passes the body through ResponseHandler and hands the string to a private handler
 * that parses it. Callers never receive a value; listeners learn the outcome from
 * MobileKeyServiceEventDelegate events posted on the default EventBus. The steps depend on each
 * other: generate stores ServerIdentity.credentialName, retrieve sends that name and stores
 * Credential.cardDisplay, and provision turns that card number into hex.
 */
package com.zalsano.stratissdk.network.service

import android.content.Context

import androidx.core.content.edit

import com.zalsano.stratissdk.constants.BucloudEndpointURI
import com.zalsano.stratissdk.constants.WaveLynxBaseUrl
import com.zalsano.stratissdk.constants.WaveLynxRefreshUri
import com.zalsano.stratissdk.constants.WaveLynxRegisterUri
import com.zalsano.stratissdk.error.NetworkError
import com.zalsano.stratissdk.network.ResponseHandler
import com.zalsano.stratissdk.network.decoding.MobileKeyResponseDecoder
import com.zalsano.stratissdk.wavelynx.vendor.service.MobileKeyNfcService
import com.zalsano.stratissdk.wavelynx.vendor.userdatastore.Credential
import com.zalsano.stratissdk.wavelynx.vendor.userdatastore.Identity
import com.zalsano.stratissdk.wavelynx.vendor.userdatastore.ServerIdentity
import com.zalsano.stratissdk.wavelynx.vendor.utilities.CredentialLatch
import com.zalsano.stratissdk.wavelynx.vendor.utilities.CredentialLatchType
import com.zalsano.stratissdk.wavelynx.vendor.utilities.MobileKeyServiceEventDelegate
import com.zalsano.stratissdk.wavelynx.vendor.utilities.MobileKeyServiceEventType
import com.galvavel.leafble.WlNfc
import com.galvavel.leafble.utilities.hexStringToByteArray

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**
 * The context is used for SharedPreferences, for persisting ServerIdentity and Credential, and for
 * the WlNfc calls.
 */
class MobileKeyService(private val context: Context) {
    private val responseHandler = ResponseHandler()
    private val PREFS_NAME = "com.zalsano.stratissdk.mobilekey"
    /**
     * Only startMobileKeyNfcService and stopMobileKeyNfcService write this flag, and only on
     * NFC-capable devices.
     */
    private val NFC_PREFERENCE = "nfcServiceEnabled"

    internal suspend fun generateMobileKey() {
        // A stored credential name means registration already happened, so the Generated event is
        // posted again without a network call, and repeated calls stay cheap.
        if (ServerIdentity.credentialName.isNullOrEmpty().not()){
            EventBus.getDefault().post(MobileKeyServiceEventDelegate(MobileKeyServiceEventType.MobileKeyServiceGenerated, null))
            return
        }
        val params = HashMap<String,String>()
        params["pubKey"] = Identity.base64PublicKey()
        params["hash"] = Identity.publicKeyHash()
        withContext(Dispatchers.IO) {
        try {
            val httpResponse = ServiceProvider.shared.requestBuilder.buildSimplePostRequest("$WaveLynxBaseUrl$WaveLynxRegisterUri",params)
                val response = responseHandler.handleResponse(httpResponse)
                this@MobileKeyService.handleGenerateMobileKeyResponse(response)
            }catch (networkError: NetworkError){
                EventBus.getDefault().post(MobileKeyServiceEventDelegate(MobileKeyServiceEventType.MobileKeyServiceError, networkError.localizedMessage))
        }
        }
    }

    internal suspend fun retrieveMobileKey() {
        // Retrieval needs the credential name that generateMobileKey stores, so an unregistered
        // device gets an error event and no request is sent.
        if (ServerIdentity.exists().not()) {
            EventBus.getDefault().post(MobileKeyServiceEventDelegate(MobileKeyServiceEventType.MobileKeyServiceError, "Device is not registered with Server yet"))
            return
        }
        val params = HashMap<String,String>()
        params["name"] = ServerIdentity.credentialName!!
        params["hash"] = Identity.publicKeyHash()
        withContext(Dispatchers.IO) {
        try {
            val httpResponse = ServiceProvider.shared.requestBuilder.buildSimplePostRequest("$WaveLynxBaseUrl$WaveLynxRefreshUri",params)
                val response = responseHandler.handleResponse(httpResponse)
                this@MobileKeyService.handleRetrieveMobileKeyResponse(response)
            }catch (networkError: NetworkError){
                EventBus.getDefault().post(MobileKeyServiceEventDelegate(MobileKeyServiceEventType.MobileKeyServiceError, networkError.localizedMessage))
        }
        }
    }

    internal suspend fun provisionMobileKey() {
        val params = HashMap<String,Any>()
        // cardDisplay must hold a decimal number, which is sent in base 16; for example "12345"
        // becomes "3039". This conversion runs before the try block.
        val metaCardNumberHex = Credential.cardDisplay.toBigInteger().toString(16)
        params["property_id"] = ServiceProvider.shared.requestBuilder.propertyID
        params["hex_identifier"] = metaCardNumberHex
        withContext(Dispatchers.IO) {
       try {
            // This call goes through the endpoint-based builder, unlike the WaveLynx calls, which
            // post to a full URL.
            val httpResponse = ServiceProvider.shared.requestBuilder.buildPostRequestForEndpoint(endpoint = BucloudEndpointURI.ProvisionMobileKeyCredential(),params)
                val response = responseHandler.handleResponse(httpResponse)
                this@MobileKeyService.handleProvisionMobileKeyResponse(response)
            } catch (networkError: NetworkError){
                EventBus.getDefault().post(MobileKeyServiceEventDelegate(MobileKeyServiceEventType.MobileKeyServiceError, networkError.localizedMessage))
        }
        }
    }

    private fun handleGenerateMobileKeyResponse(response: String) {
        try {
            val json = MobileKeyResponseDecoder().decodeResponse(response)
            val serverPublicKey = json.getString("serverPubKey")
            // getString throws when the key is absent, and the catch below turns that into an
            // error event; this check covers a key that is present but empty.
            if (serverPublicKey.isNullOrEmpty()) {
                EventBus.getDefault().post(MobileKeyServiceEventDelegate(MobileKeyServiceEventType.MobileKeyServiceError, "Server Public Key is empty"))
                return
            }
            val serverPublicKeyHash = json.getString("serverPubKeyHash")
            if (serverPublicKeyHash.isNullOrEmpty()) {
                EventBus.getDefault().post(MobileKeyServiceEventDelegate(MobileKeyServiceEventType.MobileKeyServiceError, "Server Public Hash Key is empty"))
                return
            }
            val credentialName = json.getString("name")
            if (credentialName.isNullOrEmpty()) {
                EventBus.getDefault().post(MobileKeyServiceEventDelegate(MobileKeyServiceEventType.MobileKeyServiceError, "Server Public Key is empty"))
                return
            }
            // Runs only after all three values are non-empty, so the identity is never stored
            // partly filled.
            ServerIdentity.populateFromApi(context,serverPublicKey,serverPublicKeyHash ,credentialName)
            EventBus.getDefault().post(MobileKeyServiceEventDelegate(MobileKeyServiceEventType.MobileKeyServiceGenerated, null))
        }catch (exception: Exception){
            EventBus.getDefault().post(MobileKeyServiceEventDelegate(MobileKeyServiceEventType.MobileKeyServiceError, exception.localizedMessage))
        }
    }

    private fun handleRetrieveMobileKeyResponse(response: String) {
        try {
            val json = MobileKeyResponseDecoder().decodeResponse(response)
                // Each hex string from the server is stored as raw bytes.
                Credential.deviceId = json.getString("deviceId").hexStringToByteArray()
                val payloads = json.getJSONObject("payloads")
                val access = payloads.getJSONObject("access")
                Credential.accessKmd = access.getString("kmd").hexStringToByteArray()
                Credential.accessCp = access.getString("cp").hexStringToByteArray()
                val accessMeta = access.getJSONArray("meta")
                // Only the first meta entry is read. A non-string entry throws ClassCastException
                // and becomes an error event.
                val accessMetaEntry = (accessMeta[0] as String)
                // Meta entries have the form "<label>:<value>"
                Credential.cardDisplay = accessMetaEntry.split(":")[1]
                val keyset = payloads.getJSONObject("keyset")
                Credential.keysetKmd = keyset.getString("kmd").hexStringToByteArray()
                Credential.keysetCp = keyset.getString("cp").hexStringToByteArray()
                // The keyset meta value is decoded from hex into bytes, whereas the access meta
                // value stays a string because provisionMobileKey reads it as a decimal number.
                val keysetMeta = (keyset.getJSONArray("meta")[0] as String).split(":")[1]
                Credential.metadata = keysetMeta.hexStringToByteArray()
                // Persisting happens only after every field parsed. If a step fails earlier,
                // commit is skipped, but fields already assigned keep their new values in memory.
                Credential.commit(context)
                EventBus.getDefault().post(MobileKeyServiceEventDelegate(MobileKeyServiceEventType.MobileKeyServiceRetrieved, null))
        } catch (exception: Exception) {
            EventBus.getDefault().post(MobileKeyServiceEventDelegate(MobileKeyServiceEventType.MobileKeyServiceError, exception.localizedMessage))
        }
    }

    private fun handleProvisionMobileKeyResponse(response: String) {
        try {
            val json = MobileKeyResponseDecoder().decodeResponse(response)
            // A status of 0 means success; any other value carries an "error" message, which is
            // checked before it is reported.
            val status = json.getInt("status")
            if (status != 0) {
                val errorMsg = json.getString("error")
                // A credential that already exists counts as provisioned
                if (errorMsg.contains("has a existing mobile credential with the same hex identifier")) {
                    EventBus.getDefault().post(MobileKeyServiceEventDelegate(MobileKeyServiceEventType.MobileKeyServiceProvisioned, null))
                    return
                }
                EventBus.getDefault().post(MobileKeyServiceEventDelegate(MobileKeyServiceEventType.MobileKeyServiceError, errorMsg))
                return
            }
            EventBus.getDefault().post(MobileKeyServiceEventDelegate(MobileKeyServiceEventType.MobileKeyServiceProvisioned, null))
        } catch (exception: Exception) {
            EventBus.getDefault().post(MobileKeyServiceEventDelegate(MobileKeyServiceEventType.MobileKeyServiceError, exception.localizedMessage))
        }
    }
    internal fun startMobileKeyService() {
        // NFC is started first; on devices without NFC support that step does nothing, and the BLE
        // latches are still set.
        startMobileKeyNfcService()
        startMobileKeyBleService()
    }

    internal fun startMobileKeyNfcService() {
        if (WlNfc.isSupported(context)) {
            // Registers MobileKeyNfcService by class name for the WlNfc AID, and the preference
            // flag is set only after that call returns.
            WlNfc.registerInterface(context,MobileKeyNfcService::class.java.canonicalName!!,WlNfc.AID)
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
                    putBoolean(NFC_PREFERENCE, true)
            }
        }
    }

    internal fun startMobileKeyBleService() {
        // Both the BLE and the PERMISSION latches are switched on together.
        CredentialLatch.set(CredentialLatchType.BLE,true)
        CredentialLatch.set(CredentialLatchType.PERMISSION, true)
    }

    internal fun stopMobileKeyNfcService() {
        // Only the stored flag is cleared here, and only on NFC-capable devices; the BLE latches
        // are left unchanged.
        if (WlNfc.isSupported(context)) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
                putBoolean(NFC_PREFERENCE, false)
            }
        }
    }
}
