/*
 * Path segments appended to a server base URL; each subclass fixes one path, and
 * constructURLForServerEnvironment joins it to the host chosen for an environment, so every
 * endpoint must start with a slash.
 */
package com.zalsano.stratissdk.constants

sealed class BucloudEndpointURI(val uri: String) {
    class GetLocks : BucloudEndpointURI("/access2/lock/getuserlocks")
    class GetUnlockCommand : BucloudEndpointURI("/access2/lock/unlock")
    class GetLocksRealpage : BucloudEndpointURI("/partners/realpage/getlocksforrealpageunit")
    class GetAuthToken : BucloudEndpointURI("/access2/lock/token")
    class ReportSuccessfulUnlock : BucloudEndpointURI("/access2/lock/unlock/result")
    class BrivoUnlock : BucloudEndpointURI("/partners/brivo/unlock")
    class BrivoBLECred : BucloudEndpointURI("/partners/brivo/ble_credential")
    class DormaKabaRegister : BucloudEndpointURI("/dormakaba/register")
    class DormaKabaUnregister : BucloudEndpointURI("/dormakaba/delete")
    class DormaKabaToken : BucloudEndpointURI("/dormakaba/register_device")
    class DormaKabaCreateMobileKey : BucloudEndpointURI("/dormakaba/create_mobile_key")

    /**
     * The only case whose path comes from the caller; it is concatenated as given, so without a
     * leading slash it runs straight into the host name.
     */
    class ChirpUnlock(endpoint: String) : BucloudEndpointURI(endpoint)

    class ProvisionMobileKeyCredential :
        BucloudEndpointURI("/chirp/access/credential/wavelynx/create")
}
