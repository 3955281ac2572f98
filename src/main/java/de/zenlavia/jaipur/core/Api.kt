package de.zenlavia.jaipur.core

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The game server's protocol: `POST /join` and `POST /action` take and give JSON, a refusal comes
 * with an error status and `{"message"}`; `GET /stream` is a text/event-stream of `state` and
 * `error` events for one seat.
 */
class Api(private val base: String) {

    /** The seat a join gave: its room, its token and its index. */
    data class Seat(val room: String, val token: String, val seat: Int)

    suspend fun join(room: String, token: String, name: String): Seat {
        val o = post("/join", JSONObject().put("room", room).put("token", token).put("name", name))
        return Seat(o.getString("room"), o.getString("token"), o.getInt("seat"))
    }

    /** Reads the seat's event stream until the server ends it; [onEvent] runs in the caller's context. */
    suspend fun stream(room: String, token: String, onEvent: (String, String) -> Unit) {
        val conn = withContext(Dispatchers.IO) {
            open("/stream?room=${enc(room)}&token=${enc(token)}").also { check(it) }
        }
        try {
            val reader = conn.inputStream.bufferedReader()
            var event = "message"
            val data = StringBuilder()
            while (true) {
                val line = withContext(Dispatchers.IO) { reader.readLine() } ?: break
                when {
                    line.isEmpty() -> {
                        if (data.isNotEmpty()) onEvent(event, data.toString())
                        event = "message"
                        data.clear()
                    }
                    line.startsWith("event:") -> event = line.substringAfter(':').trim()
                    line.startsWith("data:") -> data.append(line.substringAfter(':').trimStart())
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    /** Posts the action that [build] fills. A failure is logged, never thrown. */
    suspend fun action(room: String, token: String, build: (JSONObject) -> Unit) {
        try {
            post("/action", JSONObject().put("room", room).put("token", token).also(build))
        } catch (e: Exception) {
            Log.w(TAG, "Aktion misslungen: ${e.message}")
        }
    }

    private suspend fun post(path: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val conn = open(path)
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            check(conn)
            JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } finally {
            conn.disconnect()
        }
    }

    private fun open(path: String) = URL(base + path).openConnection() as HttpURLConnection

    /** A refusal throws with the server's message. */
    private fun check(conn: HttpURLConnection) {
        if (conn.responseCode in 200..299) return
        val text = conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
        throw IOException(runCatching { JSONObject(text).getString("message") }.getOrDefault("HTTP ${conn.responseCode}"))
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    companion object {
        private const val TAG = "JaipurApi"
    }
}
