/*
 * A schedule entry in which start and end are nullable, unparsed strings.
 */
package com.zalsano.stratissdk.model.lock

class ChirpSchedule(var end: String?, var start: String?, var days: Array<Int> = arrayOf(), var type: String?)
