/*
 * Binds a card emulation service to an AID and reports NFC availability; registering and
 * unregistering both return whether the service is then default for that AID.
 */
package com.galvavel.leafble

import android.content.ComponentName
import android.content.Context
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.nfc.cardemulation.CardEmulation
import android.util.Log

object WlNfc
{
	val AID = "F222222222"

	fun registerInterface(context: Context, serviceName:String, aid:String= AID):Boolean
	{
		try
		{
			val cardEmulation = CardEmulation.getInstance(NfcAdapter.getDefaultAdapter(context))
			val componentName = ComponentName(context, serviceName)
			cardEmulation.registerAidsForService(componentName, "other", listOf(aid))

			return cardEmulation.isDefaultServiceForAid(componentName, aid)
		}
		catch (ex:Exception)
		{}
		// Any exception above ends here, so false does not separate a failed registration from
		// another service being default.
		return false
	}

	fun unregisterInterface(context: Context, serviceName:String, aid:String= AID):Boolean
	{
		val cardEmulation = CardEmulation.getInstance(NfcAdapter.getDefaultAdapter(context))
		val componentName = ComponentName(context, serviceName)
		// Removes every AID this component holds in the "other" category, not only the one passed;
		// aid is used only for the default check.
		Log.i("NFCISSHAT", "remove aid " +  cardEmulation.removeAidsForService(componentName, "other"))
		var isDefaultService = cardEmulation.isDefaultServiceForAid(componentName, aid)
		Log.i("NFCISSHAT", "is nfc default service " + isDefaultService)
		return isDefaultService
	}

	fun isSupported(context:Context):Boolean
	{
		// A null adapter means no NFC hardware; enabled state is checked separately.
		return (context.getSystemService(Context.NFC_SERVICE) as NfcManager).defaultAdapter !=null
	}

	fun isEnabled(context:Context):Boolean
	{
		(context.getSystemService(Context.NFC_SERVICE) as NfcManager).defaultAdapter.also { nfcAdapter ->
			if (nfcAdapter != null)
			{
				return nfcAdapter.isEnabled
			}
		}
		return false
	}
}
