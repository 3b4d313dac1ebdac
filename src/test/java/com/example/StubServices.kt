package com.example

import java.io.File

/**
 * Starts the stand-in services (stubs/services/server.py) once per test JVM on a free loopback
 * port and points every ApiConfig setting at it. Call it before the app first touches the network.
 */
object StubServices {
    private var process: Process? = null

    fun start() {
        if (System.getProperty("SOLANA_RPC_URL") != null) return
        val process = ProcessBuilder("python3", File("stubs/services/server.py").absolutePath, "--port", "0")
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        this.process = process
        val port = process.inputStream.bufferedReader().readLine()?.removePrefix("PORT ")?.trim()
            ?: error("The stand-in services did not start")
        val base = "http://127.0.0.1:$port"
        mapOf(
            "COINGECKO_API_BASE_URL" to "$base/coingecko/api/v3/",
            "COINGECKO_PRO_API_BASE_URL" to "$base/coingecko/api/v3/",
            "GECKOTERMINAL_API_BASE_URL" to "$base/geckoterminal/api/v2/",
            "JUPITER_API_BASE_URL" to "$base/jupiter/swap/v1/",
            "JUPITER_API_KEY" to "stand-in",
            "SOLANA_RPC_URL" to "$base/solana",
            "SOLANA_PUBLIC_RPC_URL" to "$base/solana",
        ).forEach { (key, value) -> System.setProperty(key, value) }
    }

    /** Runs [block] while the stand-in is stopped (SIGSTOP): requests wait until it goes on. */
    fun paused(block: () -> Unit) {
        fun signal(name: String) = ProcessBuilder("kill", "-$name", process!!.pid().toString()).start().waitFor()
        signal("STOP")
        try {
            block()
        } finally {
            signal("CONT")
        }
    }
}
