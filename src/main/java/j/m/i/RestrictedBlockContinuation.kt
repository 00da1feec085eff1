/*
 * Runs a suspending block with a receiver exactly once, acting as its continuation. The first
 * resume invokes the block with itself, and if the block suspends, the second resume returns the
 * value it was resumed with. label tracks these states (0, 1, 2), and any later resume throws. The
 * suppressions allow subclassing the internal RestrictedContinuationImpl.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package j.m.i

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl
import kotlin.throwOnFailure

class RestrictedBlockContinuation(
        outerCompletion: Continuation<Any?>?,
        completion: Continuation<Any?>?,
        @JvmField val block: Function2<Any?, Continuation<Any?>, Any?>?,
        @JvmField val receiver: Any?
) : RestrictedContinuationImpl(completion) {
    @JvmField
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? =
            if (label == 0) {
                label = 1
                result.throwOnFailure()
                (block as Function2<Any?, Continuation<Any?>, Any?>).invoke(receiver, this) // run the block, suspending as necessary
            } else if (label == 1) {
                label = 2
                result.throwOnFailure()
                result.getOrThrow() // this is the result if the block had suspended
            } else
                error("This coroutine had already completed")
}
