/*
 * Long-coded stages of the outgoing sequence: nothing sent, command sent, then end message sent.
 */
package com.zalsano.stratissdk.constants

enum class BrivoTransmissionState(internal val value: Long) {
    NoTransmission(0),
    ServerCommandSent(1),
    EndMsgSent(2);
}
