package com.galvavel.leafble

/** A connection to a reader was requested. */
class BtConnectingEvent
