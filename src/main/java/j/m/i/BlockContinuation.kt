/*
 * Runs a suspending block against its receiver as a two-step continuation, with label holding the
 * step. On the first resumption it calls the block with itself as continuation. If the block
 * suspended, the second resumption returns the value it was resumed with. Any later resumption
 * throws.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package j.m.i

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.throwOnFailure

class BlockContinuation(
        outerCompletion: Continuation<Any?>?,
        outerContext: CoroutineContext?,
        completion: Continuation<Any?>?,
        context: CoroutineContext?,
        @JvmField val block: Function2<Any?, Continuation<Any?>, Any?>?,
        @JvmField val receiver: Any?
) : kotlin.coroutines.jvm.internal.ContinuationImpl(completion, context) {
    @JvmField
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? =
            if (label == 0) {
                label = 1
                // A failure handed to the first resumption is rethrown before the block ever runs.
                result.throwOnFailure()
                (block as Function2<Any?, Continuation<Any?>, Any?>).invoke(receiver, this) // run the block, suspending as necessary
            } else if (label == 1) {
                label = 2
                result.throwOnFailure()
                result.getOrThrow() // this is the result if the block had suspended
            } else
                error("This coroutine had already completed")
}
