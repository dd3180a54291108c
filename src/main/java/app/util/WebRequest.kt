/*
 * Sends HTTP GET and POST requests on a background AsyncTask and hands the result back to a
 * listener on the main thread. execute strips credentials from the arguments, builds the URL
 * through buildUrl and encodeParams, then starts a RequestTask. The task fills its own response
 * buffer and error code, reports byte progress into bytesDone and bytesTotal, and copies its
 * outcome into the outer object in onPostExecute. The listener's onStateChanged fires when a
 * request begins and again after onFinished, once the result has been stored.
 */
package app.util

import android.content.Context
import android.os.AsyncTask
import android.util.Base64
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.helpers.AvailabilityState
import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.RejectedExecutionException
import kotlin.math.roundToInt

/**
 * One instance runs one request at a time. action, error and response always describe the most
 * recently started call, and the listener reads them from the instance it is passed.
 */
class WebRequest(context: Context) {
    var action: String? = null
        private set
    /**
     * Holds only the latest task, so cancel reaches only the most recently started request.
     */
    private var task: RequestTask? = null
    /**
     * Holds an error identifier such as "offline", "timeout" or "bad_response". execute and the
     * response setter clear it, and resetWithError or an encoding failure sets it.
     */
    var error: String? = null
    /**
     * Both counters are written only by onProgressUpdate and only with positive values. They are
     * not reset when a new request starts.
     */
    var bytesTotal = 0
    var bytesDone = 0
    /**
     * When true, buildUrl's default branch uses the dev host over plain http, even for "lookup".
     */
    var localMode = false
    /**
     * Given in seconds and applied only as the connect timeout, in milliseconds: 300 becomes
     * 300000 ms.
     */
    var timeout: Float = 300f
    var listener: Listener? = null
    var attributes: HashMap<String, Any?> = HashMap()

    /**
     * The 100 ms delay gives the caller time to assign listener before this first state
     * notification arrives.
     */
    init {
        // Report availability after a short delay
        App.instance.handler.postDelayed({ notifyStateChanged(AvailabilityState.available) }, 100)
    }

    fun setVerbose(verbose: Boolean) {
    }

    private var responseData = ByteArrayOutputStream()

    /**
     * Assigning a response also clears error, so a successful task leaves error null.
     */
    var response: ByteArrayOutputStream
        get() = responseData
        set(response) {
            responseData = response
            error = null
        }

    /**
     * Converts XML entities (or CDATA) to plaintext
     *
     * @param value the source text
     * @param isXml true to strip CDATA markers instead of decoding entities
     * @return plain text
     */
    fun unescapeXml(value: String, isXml: Boolean): String {
        // Removes the markers wherever they occur in the text, not only at its ends.
        if (isXml) return value.replace("<![CDATA[", "").replace("]]>", "")
        return value.replace("&amp;", "&")
                .replace("&quot;", "\"")
                .replace("&#x27;", "'")
                .replace("&#x39;", "'")
                .replace("&#x92;", "'")
                .replace("&#x96;", "'")
                .replace("&gt;", ">")
                .replace("&lt;", "<")
    }

    /**
     * Clears the response and stores an error identifier
     *
     * @param error error identifier
     */
    fun resetWithError(error: String?) {
        responseData = ByteArrayOutputStream()
        this.error = error
    }

    /**
     * Converts plaintext to XML entities (or CDATA)
     *
     * @param value existing text
     * @param isXml true to wrap the text in CDATA instead of escaping it
     * @return XML escaped text
     */
    fun escapeXml(value: String, isXml: Boolean): String {
        if (isXml) return "<![CDATA[$value]]>"

        // The ampersand is escaped first so that entities added by the later replacements are not
        // escaped again; "<a&b>" becomes "&lt;a&amp;b&gt;".
        var enc = value.replace("&", "&amp;")
                .replace("\"", "&quot;")
                .replace("'", "&#x27;")
                .replace(">", "&gt;")
                .replace("<", "&lt;")

        // Strip control characters except newline and tab
        return Regex("[\\p{Cntrl}&&[^\n\t]]").replace(enc, "")
    }

    /**
     * As an operator, this lets a GET be started with index syntax: request[action, arguments].
     */
    operator fun get(action: String, arguments: HashMap<String, String?>) {
        execute(action, "GET", arguments, null)
    }

    /**
     * Returns correct URL to process a request
     *
     * @param action - identifies PHP script that should be called on server
     * @param arguments - any parameters... serverAddress is required for local-network actions
     * @return full URL
     */
    fun buildUrl(
        action: String, arguments: HashMap<String, String?>
    ): String {
        // Requests for "history" are served by the "download" endpoint.
        val action = if ("history" == action) "download" else action
        var server: String
        when (action) {
            "screenSharing" -> {
                server = String.format(
                    "http://%s:%d/screenSharing.png",
                    arguments["serverAddress"],
                    8082
                )
                arguments.remove("serverAddress")
            }

            "connect" -> {
                server = String.format(
                    "http://%s:%d/connect.txt",
                    arguments["serverAddress"],
                    8082
                )
                arguments.remove("serverAddress")
            }

            "remoteControl" -> {
                server = String.format(
                    "http://%s:%d/remoteControl.txt",
                    arguments["serverAddress"],
                    8082
                )
                arguments.remove("serverAddress")
            }

            "availability" -> {
                server = String.format(
                    "http://%s:%d/availability.txt",
                    arguments["serverAddress"],
                    8082
                )
                arguments.remove("serverAddress")
            }

            "sendTroubleshootingInfo" -> {
                server = "https://helpdesk.vendor.example/scripts/api/upload_app_info.php"
            }

            else -> {
                // localMode forces the dev site. Otherwise "lookup" always goes live, and every
                // other action goes live unless the devSite setting is truthy.
                val live =
                    (!localMode && ("lookup" == action || !TextHelper.isTruthy(App.instance.getSetting("devSite"))))

                var host = "www.service.example"
                if (!live) {
                    host = "www-dev.service.example"
                }

                var scheme = "https"
                if (!live) {
                    scheme = "http"
                }

                server = "$scheme://$host/api/$action.php"
            }
        }

        // A query string is added only when arguments remain after credentials and serverAddress
        // were removed; {id: "7"} appends "?id=7".
        return if (arguments.size > 0) {
            val paramsStr = encodeParams(arguments)
            "$server?$paramsStr"
        } else server
    }

    /**
     * Sends an asynchronous POST request
     *
     * @param action identifies PHP script that should be called on server
     * @param arguments URL parameters
     * @param data   fields sent in the POST body
     */
    fun post(
        action: String, arguments: HashMap<String, String?>, data: HashMap<String, String?>
    ) {
        execute(action, "POST", arguments, data)
    }

    /**
     * Cancels any in-progress request
     * Has no effect if there is no request happening
     */
    fun cancel() {
        // cancel(true) interrupts the worker thread. AsyncTask then runs onCancelled instead of
        // onPostExecute, so this class does not call notifyFinished for a cancelled task.
        if (task != null) task!!.cancel(true)
    }

    /**
     * Asynchronous HTTP request (GET or POST)
     *
     * Stores retrieved data as a byte stream in response
     *
     * @param action    string to indicate PHP file to call at server
     * @param method    "GET" or "POST" string
     * @param arguments URL parameters; username and password are taken out and sent as Basic authorization
     * @param postData  POST fields, encoded before sending
     */
    fun execute(
        action: String,
        method: String,
        arguments: HashMap<String, String?>,
        postData: HashMap<String, String?>?
    ) {
        var creds: String? = null
        error = null
        this.action = action

        // Listeners hear about the new request before any URL building or encoding happens.
        notifyStateChanged(AvailabilityState.requesting)

        val username = arguments["username"]
        val password = arguments["password"]
        // Removing the credentials from the caller's map keeps them out of the URL. They are sent
        // only when both are present, as one "user:pass" string for the Authorization header.
        arguments.remove("username")
        arguments.remove("password")
        if (username != null && password != null) {
            creds = "$username:$password"
        }

        var urlString: String = buildUrl(action, arguments)
        var postParams: String? = null
        // For GET, postData is ignored even when it is supplied.
        if ("POST" == method && postData != null) {
            postParams = encodeParams(postData)
            // error was cleared at the start of execute, so a non-null value here can only come
            // from this encodeParams call, which sets "out_of_memory".
            if (error != null) {
                // Encoding the POST data failed
                notifyFinished()
                return
            }
        }

        task = RequestTask()
        try {
            // The order of these parameters must match the indices 0 to 3 that doInBackground
            // reads.
            task!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlString, method, postParams, creds)
        } catch (e: RejectedExecutionException) {
            // The request is dropped when the executor rejects it
        }
    }

    fun notifyStateChanged(availability: AvailabilityState) {
        if (listener != null) listener!!.onStateChanged(this)
    }

    /**
     * onFinished runs first, so the listener reads the result before the state changes back to
     * available.
     */
    fun notifyFinished() {
        if (listener != null) listener!!.onFinished(this)
        notifyStateChanged(AvailabilityState.available)
    }

    /**
     * Builds a string of URL-encoded parameters for GET or POST requests
     *
     * @param data params to encode as key=value string
     * @return encoded result
     */
    fun encodeParams(data: HashMap<String, String?>): String {
        // Pairs follow HashMap iteration order, not insertion order. A value whose encoding fails
        // is left out entirely. {q: "a b"} encodes as "q=a+b".
        val stringArray: MutableList<String> = ArrayList()
        for (key in data.keys) {
            val encVal = data[key]
            var enc: String? = null
            try {
                enc = URLEncoder.encode(encVal, "UTF-8")
            } catch (e: OutOfMemoryError) {
                error = "out_of_memory"
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            if (enc != null) {
                stringArray.add("$key=$enc")
            }
        }
        return TextHelper.join(stringArray, "&")
    }

    /**
     * Replaces the response bytes directly, so unlike the response setter it leaves error
     * unchanged.
     */
    fun setResponseText(string: String) {
        val bytes = TextHelper.stringToBytes(string)
        val baos = ByteArrayOutputStream()
        baos.write(bytes, 0, bytes.size)
        responseData = baos
    }

    interface Listener {
        /**
         * The request has finished (success or failure).
         */
        fun onFinished(request: WebRequest)

        /**
         * Called when the request state changes, for example when
         * the request is about to begin or has ended.
         */
        fun onStateChanged(request: WebRequest) {}
    }

    /**
     * Background task that performs the HTTP request and reports progress
     */
    inner class RequestTask : AsyncTask<String?, Int?, Boolean?>() {
        /**
         * Results stay private to the task until onPostExecute copies them to the outer object on
         * the main thread.
         */
        private val response = ByteArrayOutputStream()
        private var error: String? = null
        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: String?): Boolean {
            val urlString = params[0]
            val method = params[1]
            val postParams = params[2]
            val creds = params[3]
            val url: URL
            try {
                url = URL(urlString)
            } catch (mue: MalformedURLException) {
                mue.printStackTrace()
                error = "bad_url"
                return false
            }

            val urlConnection: HttpURLConnection
            try {
                // openConnection only creates the connection object. The network is first
                // contacted when the output or input stream is requested.
                urlConnection = url.openConnection() as HttpURLConnection
            } catch (ioe: IOException) {
                ioe.printStackTrace()
                error = "bad_request"
                return false
            }

            if (creds != null) {
                val creds_bytes = creds.toByteArray(Charsets.UTF_8)

                // NO_WRAP keeps line breaks out of the header value; "a:b" encodes to "YTpi".
                val base = Base64.encode(creds_bytes, Base64.NO_WRAP)
                val auth = "Basic " + String(base, Charsets.UTF_8)
                urlConnection.setRequestProperty("Authorization", auth)
            }
            urlConnection.connectTimeout = (timeout * 1000).roundToInt()

            try {
                if ("POST" == method && postParams != null) {
                    urlConnection.doOutput = true
                    // Chunked mode streams the body without a fixed Content-Length. The chunk size
                    // is the whole parameter length.
                    urlConnection.setChunkedStreamingMode(postParams.length)
                    val os = urlConnection.outputStream
                    val osw = OutputStreamWriter(os)
                    val bw = BufferedWriter(osw)
                    // The body is written in 512-character slices, and the last slice is
                    // shortened. With 1200 characters the slices are 512, 512 and 176, and the
                    // progress values are 0, 512 and 1024. The value 0 is ignored by
                    // onProgressUpdate.
                    var i = 512
                    val total = postParams.length
                    // Update progress
                    publishProgress(0, total)
                    var offset = 0
                    while (offset < total) {
                        if (offset + i > total) {
                            i = total - offset
                        }
                        bw.write(postParams, offset, i)

                        // Update progress
                        publishProgress(offset, 0)
                        offset += i
                    }
                    // Closing the buffered writer flushes the remaining characters to the
                    // connection.
                    bw.close()
                    osw.close()
                }
            } catch (ioe: IOException) {
                ioe.printStackTrace()
                error = "bad_post_data"
                return false
            }

            try {
                // Notify the expected size of the response
                publishProgress(0, urlConnection.contentLength)
                val `is` = urlConnection.inputStream
                val buf = ByteArray(4096)
                var amt: Int
                while ((`is`.read(buf)).also { amt = it } != -1) {
                    try {
                        // Progress reports the total size accumulated so far, not the size of this
                        // chunk.
                        response.write(buf, 0, amt)

                        // Update progress
                        publishProgress(response.size(), 0)
                    } catch (oome: OutOfMemoryError) {
                        error = "out_of_memory"
                        `is`.close()
                        return false
                    }
                }
                `is`.close()

                // Treat an empty response as an error
                if (response.size() == 0) {
                    error = "bad_response"
                    return false
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                // The exception is classified by its text. HttpURLConnection throws from
                // inputStream for error statuses, and those cases also end up as "bad_response".
                error = if (ex.toString().contains("UnknownHostException")) {
                    "offline"
                } else if (ex.toString().contains("SocketTimeoutException")) {
                    "timeout"
                } else {
                    "bad_response"
                }
                return false
            } finally {
                // The finally block disconnects after both a successful and a failed read.
                urlConnection.disconnect()
            }
            return true
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)

            // Store data in WebRequest object once task completes
            if (result == true) {
                // Runs on the main thread. Going through the setter also clears error.
                this@WebRequest.response = response
            } else {
                this@WebRequest.resetWithError(error)
            }

            notifyFinished()
        }

        override fun onProgressUpdate(vararg progress: Int?) {
            super.onProgressUpdate(*progress)

            // A null or non-positive slot leaves its field unchanged, so a call such as (0, total)
            // updates only bytesTotal.
            val sent = progress[0] ?: 0
            val total = progress[1] ?: 0
            if (sent > 0) {
                bytesDone = sent
            }
            if (total > 0) {
                bytesTotal = total
            }
        }
    }
}
