/*
 * Long-coded stages of waiting for incoming notifications, from none expected through completion
 * or failure.
 */
package com.zalsano.stratissdk.constants

enum class BrivoNotificationState(internal val value: Long) {
    NoIncomingExpected(0),
    AwaitCommandResponse(1),
    AwaitEndResponse(2),
    CompletedNotifications(3),
    TransmissionFailed(4);
}
