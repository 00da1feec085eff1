@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package j.m.i

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl
import kotlin.throwOnFailure

class b(
        outerCompletion: Continuation<Any?>?,
        completion: Continuation<Any?>?,
        @JvmField val g: Function2<Any?, Continuation<Any?>, Any?>?,
        @JvmField val h: Any?
) : RestrictedContinuationImpl(completion) {
    /**
     * 0 before the block runs, 1 once it has started, 2 when finished.
     */
    @JvmField
    var f_3 = 0

    /**
     * Each instance accepts at most two resumes; a third throws.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? =
            if (f_3 == 0) {
                f_3 = 1
                result.throwOnFailure()
                (g as Function2<Any?, Continuation<Any?>, Any?>).invoke(h, this) // run the block, suspending as necessary
            } else if (f_3 == 1) {
                f_3 = 2
                result.throwOnFailure()
                result.getOrThrow() // this is the result if the block had suspended
            } else
                error("This coroutine had already completed")
}
