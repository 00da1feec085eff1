package j.m.i

import f.b.a.b.c.n.o
import j.m.d_2
import j.m.f_2
import j.o.b.p

class c_2(
        outerCompletion: d_2<Any?>?,
        outerContext: f_2?,
        completion: d_2<Any?>?,
        context: f_2?,
        @JvmField val i: p?,
        @JvmField val j_3: Any?
) : j.m.j.a.c_2(completion, context) {
    /**
     * 0 before the block runs, 1 once it has started, 2 when finished.
     */
    @JvmField
    var h = 0

    /**
     * At most two resumes are valid: the first starts the block, the second delivers its result;
     * any more throws.
     */
    override fun c(result: Any?): Any? =
            if (h == 0) {
                h = 1
                o.e(result)
                (i as p).a(j_3, this) // run the block, suspending as necessary
            } else if (h == 1) {
                h = 2
                o.e(result)
                result // this is the result if the block had suspended
            } else
                error("This coroutine had already completed")
}
