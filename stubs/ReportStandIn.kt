/*
 * Stand-in for the website's problem-report server, which can't be had here. It listens on
 * 127.0.0.1, keeps each report that is posted to it as JSON, prints it and answers success.
 */
package com.evdadex.remote.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class ReportStandIn(port: Int = 0) {
    val reports = CopyOnWriteArrayList<JSONObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { x ->
            val report = JSONObject(x.requestBody.readBytes().toString(Charsets.UTF_8))
            reports.add(report)
            println("report server: got ${x.requestMethod} ${x.requestURI}: $report")
            val answer = JSONObject().put("ok", true).toString().toByteArray()
            x.sendResponseHeaders(200, answer.size.toLong())
            x.responseBody.use { it.write(answer) }
        }
        start()
    }

    /** Where the app is to post its reports. */
    val url get() = "http://127.0.0.1:${server.address.port}/api/report"

    fun stop() = server.stop(0)
}
