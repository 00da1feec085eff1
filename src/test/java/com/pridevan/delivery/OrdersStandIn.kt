package com.pridevan.delivery

/**
 * Starts the orders backend's stand-in (stubs/orders-server, its packages installed with npm) on
 * 127.0.0.1 once, and points the app's two address settings at it.
 */
object OrdersStandIn {
    val url: String by lazy {
        val server = ProcessBuilder("node", "stubs/orders-server/server.js", "0").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
        val url = Regex("http://\\S+").find(server.inputStream.bufferedReader().readLine())!!.value
        System.setProperty("orders.web.url", url)
        System.setProperty("orders.socket.url", url)
        url
    }
}
