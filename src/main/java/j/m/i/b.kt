package j.m.i

import f.b.a.b.c.n.o
import j.m.d_2
import j.m.j.a.g_2
import j.o.b.p

class b(
        outerCompletion: d_2<Any?>?,
        completion: d_2<Any?>?,
        @JvmField val g: p?,
        @JvmField val h: Any?
) : g_2(completion) {
    /**
     * 0 before the block runs, 1 once it has started, 2 when finished.
     */
    @JvmField
    var f_3 = 0

    /**
     * Each instance accepts at most two resumes; a third throws.
     */
    override fun c(result: Any?): Any? =
            if (f_3 == 0) {
                f_3 = 1
                o.e(result)
                (g as p).a(h, this) // run the block, suspending as necessary
            } else if (f_3 == 1) {
                f_3 = 2
                o.e(result)
                result // this is the result if the block had suspended
            } else
                error("This coroutine had already completed")
}
