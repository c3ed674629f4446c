/*
 * Connects a Kivy-side bridge to Android storage and network features through string actions with
 * JSON payloads, and answers each action through a KivyCallback whose integer code is 0 for
 * success, 1 for a cancelled copy and -1 for errors. onCommand checks the payload and dispatches.
 * Picker actions launch a system picker and park their callback, mode and config in shared fields,
 * which onActivityResult reads and resolveFilePicker clears. So a picker must be started before
 * its result can be matched. Copy, delete and empty run on a shared thread pool, and copies report
 * progress as "copyProgress" events that can be stopped through a per-task cancellation flag.
 */
package com.fensaria.apps.kvlibs.reolink

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.documentfile.provider.DocumentFile
import com.fensaria.apps.kvlibs.ActivityResultListener
import com.fensaria.apps.kvlibs.BridgeModule
import com.fensaria.apps.kvlibs.KivyCallback
import com.fensaria.apps.kvlibs.KvBridge
import java.io.BufferedReader
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object ReolinkModule : BridgeModule, ActivityResultListener {

    private const val MODULE_NAME = "reolink"
    /**
     * Both the tree picker and the document picker use this one request code, so pickerMode, not
     * the code, tells onActivityResult which kind of result arrived.
     */
    private const val REQUEST_CODE_PICK_DIR = 1

    /**
     * The cached pool creates threads on demand, so several copy, delete or empty tasks can run at
     * the same time without waiting for each other.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Keyed by "srcUri+destUri". A key is present only while a copy for that pair is between
     * registration in copyFile and its finally block.
     */
    private val cancellations = ConcurrentHashMap<String, AtomicBoolean>()

    /**
     * NONE means no picker result is expected. The other values choose which handler in
     * onActivityResult reads the returned Intent.
     */
    private enum class PickerMode {
        NONE,
        GENERAL_DIRECTORY,
        REOLINK_DIRECTORY,
        DOCUMENTS
    }

    /**
     * Only one picker request is tracked at a time. Starting another picker replaces the stored
     * callback, so only the latest request gets an answer.
     */
    private var pickerMode: PickerMode = PickerMode.NONE
    private var filePickerPromise: KivyCallback? = null
    private var documentPickerConfig: DocumentPickerConfig? = null

    /**
     * Runs on first access to the object and hands it to KvBridge under MODULE_NAME, so actions
     * for this module reach onCommand.
     */
    init {
        KvBridge.registerModule(MODULE_NAME, this)
    }

    /**
     * Kept from startDocumentPicker until handleDocumentSelection filters the returned items.
     * allowedTypes holds already normalized MIME types.
     */
    private data class DocumentPickerConfig(
        val allowMultiple: Boolean,
        val directoriesOnly: Boolean,
        val allowedTypes: List<String>
    )

    /**
     * A null result becomes an empty string and the error text is always empty. The code defaults
     * to 0; copyFile passes 1 to report a cancelled copy.
     */
    private fun emitSuccess(callback: KivyCallback?, resultJson: String?, code: Int = 0) {
        callback?.onResult(code, resultJson ?: "", "")
    }

    /**
     * Error results default to code -1. resultJson is optional so picker failures can still carry
     * data next to the message.
     */
    private fun emitError(
        callback: KivyCallback?,
        message: String,
        code: Int = -1,
        resultJson: String? = null
    ) {
        callback?.onResult(code, resultJson ?: "", message)
    }

    private fun requireActivity(): Activity = KvBridge.requireActivity()

    /**
     * Uses the application context, so the Context stays valid after the activity that provided it
     * is gone.
     */
    private fun appContext(): Context = requireActivity().applicationContext

    /**
     * Actions that need a callback mostly skip the work when none is given. Missing required URIs
     * are reported through emitError, which does nothing when the callback is null.
     */
    override fun onCommand(action: String, payload: JSONObject?, callback: KivyCallback?) {
        when (action) {
            "sample" -> {
                val stringArgument = payload?.optString("message")
                // Without a payload the number falls back to 0, the same default optInt uses for a
                // missing key.
                val numberArgument = payload?.optInt("number", 0) ?: 0
                callback?.let { sampleMethod(stringArgument, numberArgument, it) }
            }

            "pick_directory" -> {
                callback?.let {
                    // The tree picker is the default, so a payload without "directory" opens the
                    // directory picker and ignores "multiple" and "allowedTypes".
                    val directoriesOnly = payload?.optBoolean("directory", true) ?: true
                    val multiple = payload?.optBoolean("multiple", false) ?: false
                    val allowedTypes = payload?.optJSONArray("allowedTypes")
                    pickDirectory(it, directoriesOnly, multiple, allowedTypes)
                }
            }

            "pick_reolink_directory" -> {
                callback?.let { pickReolinkDirectory(it) }
            }

            "scan_directory" -> {
                val uriString = payload?.optString("uri")
                // isNullOrBlank catches both a missing payload (null) and a missing key, for which
                // optString returns an empty string.
                if (uriString.isNullOrBlank()) {
                    emitError(callback, "Missing uri parameter")
                    return
                }
                callback?.let { scanDirectory(uriString, it) }
            }

            "get_usb_volumes" -> {
                // StorageVolume.getDirectory, used by getUsbVolumes, exists only from API 30, so
                // older releases get an error instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    getUsbVolumes(callback)
                } else {
                    emitError(callback, "USB volume scan requires Android 11+")
                }
            }

            "copy_file" -> {
                val src = payload?.optString("srcUri")
                val dest = payload?.optString("destUri")
                if (src.isNullOrBlank() || dest.isNullOrBlank()) {
                    emitError(callback, "srcUri and destUri are required")
                    return
                }
                copyFile(src, dest, callback)
            }

            "cancel_copy" -> {
                // The same two strings as in copy_file are needed, because cancelCopy rebuilds the
                // task id from them.
                val src = payload?.optString("srcUri")
                val dest = payload?.optString("destUri")
                if (src.isNullOrBlank() || dest.isNullOrBlank()) {
                    // Nothing to cancel; treat as noop without callback
                    return
                }
                cancelCopy(src, dest)
            }

            "empty_directory" -> {
                val uriString = payload?.optString("uri")
                if (uriString.isNullOrBlank()) {
                    emitError(callback, "Missing uri parameter")
                    return
                }
                emptyDirectory(uriString, callback)
            }

            "get_connected_devices" -> {
                // Runs the neighbor-table process on the calling thread and returns its parsed
                // rows, or an empty array if reading failed.
                emitSuccess(callback, getNetworkNeighbors().toString())
            }

            "delete_document" -> {
                val uriString = payload?.optString("uri")
                if (uriString.isNullOrBlank()) {
                    emitError(callback, "Missing uri parameter")
                    return
                }
                deleteDocument(uriString, callback)
            }

            "discover" -> {
                // The timeout is in seconds and defaults to 15 when it is absent or there is no
                // payload.
                val timeout = payload?.optDouble("timeoutSeconds", 15.0) ?: 15.0
                getReolinkDevice(timeout, callback)
            }

            else -> emitError(callback, "Unknown reolink action: $action")
        }
    }

    @JvmStatic
    fun sampleMethod(stringArgument: String?, numberArgument: Int, promise: KivyCallback) {
        emitSuccess(promise, "Result from native Android code")
    }

    @JvmStatic
    fun getConnectedDevices(promise: KivyCallback) {
        emitSuccess(promise, getNetworkNeighbors().toString())
    }

    @JvmStatic
    fun getReolinkDevice(timeout: Double, promise: KivyCallback?) {

        // A new scope is created for each call and not kept, so the discovery job can't be
        // cancelled through this module.
        CoroutineScope(Dispatchers.IO).launch {
            // runDiscovery takes milliseconds. The fractional part of the timeout is dropped, so
            // 15.9 seconds becomes 15_000 ms.
            val deviceInfo = runDiscovery(timeout.toLong() * 1000)
            withContext(Dispatchers.Main) {
                if(deviceInfo != null) {
                    val result = JSONObject().apply {
                        put("ipAddress", deviceInfo.ip)
                        put("hostname", deviceInfo.hostname)
                        put("macAddress", deviceInfo.macaddress)
                        put("uuid", deviceInfo.uuid ?: JSONObject.NULL)
                        put("ident", deviceInfo.ident ?: JSONObject.NULL)
                    }
                    emitSuccess(promise, result.toString())
                }
                else {
                    emitError(promise, "No reolink device found")
                }
            }
        }
    }

    private fun getNetworkNeighbors(): JSONArray {
        val connectedDevices = JSONArray()
        try {
            val process = Runtime.getRuntime().exec("ip neigh")
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                Log.d("Connected Device", line.toString())
                // Dropping empty tokens keeps the column indexes right when the output holds runs
                // of spaces.
                val parts = line?.split(" ")?.filter { it.isNotEmpty() }
                if (parts != null && parts.size >= 6) {
                    connectedDevices.put(JSONObject().apply {
                        put("ipAddress", parts[0])
                        put("ifName", parts[2])
                        put("macAddress", parts[4])
                        put("state", parts[5])
                    })
                }
            }
            reader.close()
        } catch (e: Exception) {
            Log.e(MODULE_NAME, "Failed to read network neighbors", e)
        }
        return connectedDevices
    }

    @JvmStatic
    fun getUsbVolumes(callback: KivyCallback?) {
        val context = appContext()
        val sm = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        val volumes = sm.getStorageVolumes()

        val results = JSONArray()
        for (volume in volumes) {
            val state = volume.state
            if (state != Environment.MEDIA_MOUNTED && state != Environment.MEDIA_MOUNTED_READ_ONLY) {
                continue
            }
            // Volumes without a filesystem directory or path can't be probed with File, so they
            // are skipped.
            val fsRoot = volume.directory ?: continue
            val path = fsRoot.path ?: continue
            val label = volume.getDescription(context)
            val checkDir = File(path, "Mp4Record")
            if(!checkDir.exists() || !checkDir.isDirectory) {
                continue
            }

            results.put(JSONObject().apply {
                put("path", path)
                put("label", label ?: JSONObject.NULL)
            })
        }

        if (results.length() > 0) {
            emitSuccess(callback, results.toString())
        } else {
            emitError(callback, "No USB OTG mount points found")
        }
    }

    @JvmStatic
    fun pickDirectory(
        callback: KivyCallback,
        directoriesOnly: Boolean,
        allowMultiple: Boolean,
        allowedTypesJson: JSONArray?
    ) {
        val sanitizedTypes = ArrayList<String>()
        if (allowedTypesJson != null) {
            for (i in 0 until allowedTypesJson.length()) {
                normalizeMimeType(allowedTypesJson.optString(i))?.let {
                    if (it.isNotBlank()) sanitizedTypes.add(it)
                }
            }
        }

        if (directoriesOnly) {
            startDirectoryPicker(PickerMode.GENERAL_DIRECTORY, callback)
            return
        }

        // distinct removes duplicates such as "mp4" and ".mp4", which both normalize to
        // "video/mp4". A config built here always has directoriesOnly false.
        val config = DocumentPickerConfig(
            allowMultiple = allowMultiple,
            directoriesOnly = false,
            allowedTypes = sanitizedTypes.distinct()
        )
        startDocumentPicker(config, callback)
    }

    @JvmStatic
    fun pickReolinkDirectory(callback: KivyCallback) {
        startDirectoryPicker(PickerMode.REOLINK_DIRECTORY, callback)
    }

    @JvmStatic
    fun scanDirectory(uri: String, promise: KivyCallback) {
        val activity = requireActivity()
        CoroutineScope(Dispatchers.IO).launch {
            val dir = DocumentFile.fromTreeUri(activity, Uri.parse(uri))
            val files = dir?.let { listFilesInDirectory(it) }
            withContext(Dispatchers.Main) {
                if (dir == null) {
                    emitError(promise, "Failed to scan directory")
                } else {
                    val result = JSONObject().apply {
                        put("files", files ?: JSONArray())
                    }
                    emitSuccess(promise, result.toString())
                }
            }
        }
    }

    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        if (requestCode != REQUEST_CODE_PICK_DIR) {
            return
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            resolveFilePicker(null, "Directory selection cancelled")
            return
        }

        when (pickerMode) {
            // Both tree modes need the picked URI in data.data. The mode then decides between a
            // plain answer and the "Mp4Record" check.
            PickerMode.GENERAL_DIRECTORY, PickerMode.REOLINK_DIRECTORY -> {
                val uri = data.data
                if (uri == null) {
                    resolveFilePicker(null, "No directory selected")
                    return
                }
                if (pickerMode == PickerMode.GENERAL_DIRECTORY) {
                    handleGeneralDirectory(activity, uri, data)
                } else {
                    handleReolinkDirectory(activity, uri, data)
                }
            }

            PickerMode.DOCUMENTS -> {
                handleDocumentSelection(activity, data)
            }

            // The mode and callback are cleared together, so normally there is no stored callback
            // here, and resolveFilePicker only logs a warning.
            PickerMode.NONE -> {
                resolveFilePicker(null, "No pending directory request")
            }
        }
    }

    /**
     * Persisting the grant lets the app use the URI after a restart. If persisting fails, this is
     * only logged and the directory is still returned.
     */
    private fun handleGeneralDirectory(activity: Activity, uri: Uri, data: Intent) {
        // takePersistableUriPermission accepts only read and write flags that were actually
        // granted, so they are taken from the returned Intent.
        val takeFlags = extractPersistableFlags(data)
        if (takeFlags != 0) {
            try {
                activity.contentResolver.takePersistableUriPermission(uri, takeFlags)
            } catch (se: SecurityException) {
                Log.w(MODULE_NAME, "Failed to persist URI permission: ${se.message}")
            } catch (ie: IllegalArgumentException) {
                Log.w(MODULE_NAME, "Invalid persistable flags for URI $uri", ie)
            }
        }

        Log.d(MODULE_NAME, "Before call DocumentFile.fromTreeUri")
        val pickedDir = try {
            // When the URI is not a tree URI, it falls back to a single-document view, so a
            // provider that returns a plain document URI still yields a name.
            DocumentFile.fromTreeUri(activity, uri) ?: DocumentFile.fromSingleUri(activity, uri)
        } catch (err: Throwable) {
            Log.w(MODULE_NAME, "Failed to get directory from URI $uri", err)
            null
        }
        Log.d(MODULE_NAME, "After call DocumentFile.fromTreeUri pickedDir=$pickedDir")
        val documentId = DocumentsContract.getTreeDocumentId(uri)
        // The item is rejected only when there is no DocumentFile, or when it is neither a
        // directory nor has a tree document id.
        if (pickedDir == null || (!pickedDir.isDirectory && documentId == null)) {
            resolveFilePicker(null, "Selected item is not a directory")
            return
        }

        // For a document id such as "primary:DCIM/Cam", this gives the external storage root
        // followed by "/DCIM/Cam". Ids that can't be mapped leave out the "path" key.
        val path = documentIdToPath(documentId)

        val result = JSONObject().apply {
            put("uri", uri.toString())
            put("name", pickedDir.name ?: JSONObject.NULL)
            put("documentId", documentId)
            // Always reported as true here, even when the DocumentFile is not a directory but a
            // tree document id exists.
            put("isDirectory", true)
            if (path != null) {
                put("path", path)
            }
        }
        resolveFilePicker(result.toString(), null)
    }

    /**
     * Accepts the picked folder only if it has a direct child directory named "Mp4Record" and a
     * storage volume can be matched to the URI. The answer merges the volume's label and uri with
     * "root", the URI of the "Mp4Record" folder.
     */
    private fun handleReolinkDirectory(activity: Activity, uri: Uri, data: Intent) {
        val takeFlags = extractPersistableFlags(data)
        if (takeFlags != 0) {
            try {
                activity.contentResolver.takePersistableUriPermission(uri, takeFlags)
            } catch (se: SecurityException) {
                Log.w(MODULE_NAME, "Failed to persist URI permission: ${se.message}")
            } catch (ie: IllegalArgumentException) {
                Log.w(MODULE_NAME, "Invalid persistable flags for URI $uri", ie)
            }
        }

        val pickedDir = DocumentFile.fromTreeUri(activity, uri) ?: DocumentFile.fromSingleUri(activity, uri)
        if (pickedDir == null) {
            resolveFilePicker(null, "Failed to obtain directory")
            return
        }

        // listFiles runs on the thread that delivered the activity result and queries the provider
        // once for all children.
        val children = pickedDir.listFiles()
        val mp4Dir = children.firstOrNull { it.name == "Mp4Record" && it.isDirectory }
        if (mp4Dir == null) {
            resolveFilePicker(null, "Not a reolink directory")
            return
        }

        // Volumes are matched by checking whether their UUID appears in the URI text. Volumes
        // without a UUID are skipped, so a folder on such a volume ends with "No disk volume
        // found".
        val volumeInfo = getVolumeInformation(activity, uri)
        if(volumeInfo == null) {
            resolveFilePicker(null, "No disk volume found")
            return
        }

        val result = JSONObject().apply {
            // Copies "label" and "uri" from the volume lookup. "uri" is the picked tree URI,
            // because getVolumeInformation stores the URI it was given.
            volumeInfo.keys().forEach { key ->
                put(key, volumeInfo.get(key))
            }
            put("root", mp4Dir.uri.toString())
            put("isDirectory", true)
        }
        resolveFilePicker(result.toString(), null)
    }

    private fun handleDocumentSelection(activity: Activity, data: Intent) {
        // A LinkedHashSet keeps the picker's order and drops a URI that appears both as data.data
        // and in clipData.
        val config = documentPickerConfig
        val uris = LinkedHashSet<Uri>()
        data.data?.let { uris.add(it) }
        val clipData = data.clipData
        if (clipData != null) {
            for (i in 0 until clipData.itemCount) {
                val item = clipData.getItemAt(i)
                item.uri?.let { uris.add(it) }
            }
        }
        if (uris.isEmpty()) {
            resolveFilePicker(null, "No items selected")
            return
        }
        // Every selected URI is persisted separately, and a failure for one item is logged without
        // stopping the others.
        val takeFlags = extractPersistableFlags(data)
        val resolver = activity.contentResolver
        if (takeFlags != 0) {
            for (itemUri in uris) {
                try {
                    resolver.takePersistableUriPermission(itemUri, takeFlags)
                } catch (se: SecurityException) {
                    Log.w(MODULE_NAME, "Failed to persist URI permission for $itemUri: ${se.message}")
                } catch (ie: IllegalArgumentException) {
                    Log.w(MODULE_NAME, "Invalid persistable flags for URI $itemUri", ie)
                }
            }
        }
        val results = JSONArray()
        for (itemUri in uris) {
            val entry = buildDocumentEntry(activity, itemUri)
            // With a config, only entries whose isDirectory matches directoriesOnly are kept. A
            // config from pickDirectory has directoriesOnly false, so selected folders are
            // dropped. Without a config, nothing is filtered.
            if (config?.directoriesOnly == true && !entry.optBoolean("isDirectory")) {
                continue
            }
            if (config?.directoriesOnly == false && entry.optBoolean("isDirectory")) {
                continue
            }
            results.put(entry)
        }
        // Selecting only items that the filter drops is reported as an error, not as an empty
        // list.
        if (results.length() == 0) {
            resolveFilePicker(null, "No matching items selected")
            return
        }
        val payload = JSONObject().apply {
            put("items", results)
            if (config != null) {
                put("allowMultiple", config.allowMultiple)
                put("directoriesOnly", config.directoriesOnly)
            }
        }
        resolveFilePicker(payload.toString(), null)
    }

    private fun buildDocumentEntry(activity: Activity, uri: Uri): JSONObject {
        // getDocumentId throws IllegalArgumentException for URIs that are not document URIs. Such
        // entries just lack "documentId" and "path". When no DocumentFile can be built, name and
        // mimeType are null, isDirectory false, and size and mtime 0.
        val entry = JSONObject()
        entry.put("uri", uri.toString())
        val documentId = try {
            DocumentsContract.getDocumentId(uri)
        } catch (ex: IllegalArgumentException) {
            null
        }
        if (documentId != null) {
            entry.put("documentId", documentId)
            documentIdToPath(documentId)?.let { entry.put("path", it) }
        }

        val document = DocumentFile.fromSingleUri(activity, uri)
            ?: if (DocumentsContract.isTreeUri(uri)) DocumentFile.fromTreeUri(activity, uri) else null

        if (document != null) {
            entry.put("name", document.name ?: JSONObject.NULL)
            entry.put("isDirectory", document.isDirectory)
            entry.put("size", document.length())
            entry.put("mtime", document.lastModified())
            entry.put("mimeType", document.type ?: JSONObject.NULL)
        } else {
            entry.put("name", JSONObject.NULL)
            entry.put("isDirectory", false)
            entry.put("size", 0)
            entry.put("mtime", 0)
            entry.put("mimeType", JSONObject.NULL)
        }

        return entry
    }

    private fun listFilesInDirectory(directory: DocumentFile): JSONArray {
        val filesArray = JSONArray()
        addFilesRecursively(directory, filesArray)
        return filesArray
    }

    /**
     * Walks depth-first and adds only files to one flat array, so directories never appear as
     * entries. Hidden files, whose names start with ".", are skipped, but directories are entered
     * even when their names start with ".". Files with no name are kept.
     */
    private fun addFilesRecursively(directory: DocumentFile, filesArray: JSONArray) {
        directory.listFiles().forEach { file ->
            if (file.isDirectory) {
                // Recursively scan subdirectories
                addFilesRecursively(file, filesArray)
            } else {
                // Skip files that start with a dot (hidden files)
                if (file.name?.startsWith(".") != true) {
                    val fileInfo = JSONObject().apply {
                        put("name", file.name)
                        put("uri", file.uri.toString())
                        put("size", file.length())
                        put("mtime", file.lastModified())
                    }
                    filesArray.put(fileInfo)
                }
            }
        }
    }

    /**
     * Returns the first volume whose UUID occurs anywhere in the URI string, with its description
     * as "label" and the URI as "uri". It returns null when no volume with a UUID matches.
     */
    private fun getVolumeInformation(ctx: Context, uri: Uri): JSONObject? {
        val appContext = ctx.applicationContext
        val sm = appContext.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        val volumes = sm.getStorageVolumes()

        val idStr = uri.toString()

        for (volume in volumes) {
            val uuid = volume.getUuid() ?: continue
            if (idStr.contains(uuid)) {
                val label = volume.getDescription(appContext)
                return JSONObject().apply {
                    put("label", label)
                    put("uri", idStr)
                }
            }
        }
        return null
    }

    @JvmStatic
    fun copyFile(srcUriString: String, destUriString: String, callback: KivyCallback?) {
        val fileUri = Uri.parse(srcUriString)
        val destUri = Uri.parse(destUriString)
        val taskId = "$srcUriString+$destUriString"
        val cancelToken = AtomicBoolean(false)
        cancellations[taskId] = cancelToken
        val resolver = appContext().contentResolver

        executor.execute {
            try {
                val inputStream = resolver.openInputStream(fileUri)
                if (inputStream == null) {
                    emitError(callback, "Failed to open input stream.")
                    return@execute
                }

                inputStream.use {
                    val destFile = File(destUri.path)
                    val pfd = resolver.openFileDescriptor(fileUri, "r")
                    // totalSize is -1 when no descriptor can be opened or the size is unknown.
                    // copyStream then relies only on the end of the stream to finish.
                    val totalSize = pfd?.use { fd -> fd.statSize } ?: -1L
                    // Resume rule: bytes already in the destination count as copied. Those bytes
                    // are skipped in the source and writing continues at that offset. With a 4 MB
                    // partial file and a 10 MB source, the first 4 MB are skipped and the
                    // remaining 6 MB are appended. A skip may advance fewer bytes than asked, so
                    // it is repeated, reading a byte when it advances none, until the end.
                    val initialCopiedSize = if (destFile.exists()) destFile.length() else 0L
                    var skipped = 0L
                    while (skipped < initialCopiedSize) {
                        val n = it.skip(initialCopiedSize - skipped)
                        if (n > 0L) skipped += n else if (it.read() >= 0) skipped++ else break
                    }
                    // Emit first progress immediately
                    emitCopyProgress(taskId, initialCopiedSize, totalSize)
                    // Blocks this executor thread until the source ends or the cancel token is
                    // seen.
                    copyStream(taskId, it, destFile, totalSize, initialCopiedSize, cancelToken)
                    if (!cancelToken.get()) {
                        emitSuccess(callback, messageResult("File copied successfully."))
                    } else {
                        emitSuccess(callback, messageResult("Copy cancelled."), 1)
                    }
                }
            } catch (e: Exception) {
                emitError(callback, e.message ?: "Unknown error")
            } finally {
                // Runs on success, error and cancel alike, so a cancelCopy arriving after the task
                // ends is a no-op. Only this task's own token is removed, not a later copy's.
                cancellations.remove(taskId, cancelToken)
            }
        }
    }

    @JvmStatic
    fun cancelCopy(srcUriString: String, destUriString: String) {
        val taskId = "$srcUriString+$destUriString"
        cancellations[taskId]?.set(true)
    }

    @JvmStatic
    fun deleteDocument(uriString: String, callback: KivyCallback?) {
        val context = appContext()
        val targetUri = Uri.parse(uriString)

        executor.execute {
            try {
                val resolver = context.contentResolver
                val docFile = DocumentFile.fromSingleUri(context, targetUri)
                    ?: if (DocumentsContract.isTreeUri(targetUri)) {
                        DocumentFile.fromTreeUri(context, targetUri)
                    } else null
                val deleted = when {
                    docFile != null -> docFile.delete()
                    targetUri.scheme.isNullOrBlank() || targetUri.scheme.equals("file", true) -> {
                        val path = targetUri.path
                        if (path.isNullOrBlank()) false else File(path).delete()
                    }
                    !DocumentsContract.isDocumentUri(context, targetUri) -> false
                    else -> try {
                        DocumentsContract.deleteDocument(resolver, targetUri)
                    } catch (e: Exception) {
                        false
                    }
                }

                if (deleted) {
                    emitSuccess(callback, messageResult("File deleted."))
                } else {
                    emitError(callback, "Failed to delete file.")
                }
            } catch (e: Exception) {
                emitError(callback, e.message ?: "Failed to delete file.")
            }
        }
    }

    private fun copyStream(
        taskId: String,
        input: InputStream,
        destFile: File,
        totalSize: Long,
        initialCopiedSize: Long,
        cancelToken: AtomicBoolean
    ) {
        RandomAccessFile(destFile, "rw").use { randomAccessFile ->
            randomAccessFile.seek(initialCopiedSize) // Resume writing from correct position

            val buffer = ByteArray(1024 * 1024)
            var bytesRead = 0
            var copiedSize = initialCopiedSize
            var lastProgressTime = 0L

            // A destination that is already as large as the known total, or larger, gets no reads
            // and keeps its length. For a 10 MB file against a 10 MB source, one progress event is
            // sent and the method returns.
            if (copiedSize >= totalSize && totalSize > 0L) {
                // Already complete; just emit final progress
                emitCopyProgress(taskId, copiedSize, totalSize)
                return
            }

            // The cancel flag is checked before every read. A read that returns 0 or -1 ends the
            // loop.
            while (!cancelToken.get() && input.read(buffer).also { bytesRead = it } > 0) {
                randomAccessFile.write(buffer, 0, bytesRead)
                copiedSize += bytesRead

                val now = SystemClock.elapsedRealtime()
                if (lastProgressTime == 0L || now - lastProgressTime >= 750 || (totalSize > 0L && copiedSize >= totalSize)) {
                    emitCopyProgress(taskId, copiedSize, totalSize)
                    lastProgressTime = now
                }
            }

            // Always emit final progress on stream end or cancellation
            emitCopyProgress(taskId, copiedSize, totalSize)
        }
    }

    @JvmStatic
    fun emptyDirectory(directoryUriString: String, callback: KivyCallback?) {
        val dirUri = Uri.parse(directoryUriString)
        executor.execute {
            try {
                val success = deleteDirectoryContents(dirUri)
                if (success) {
                    emitSuccess(callback, messageResult("Directory emptied successfully."))
                } else {
                    emitError(callback, "Failed to empty directory.")
                }
            } catch (e: Exception) {
                emitError(callback, e.message ?: "Unknown error")
            }
        }
    }

    /**
     * Lists only the direct children of the tree document and deletes each one by document URI.
     * When the query returns no cursor, this counts as success. Any exception returns false, and
     * children deleted before it stay deleted.
     */
    private fun deleteDirectoryContents(directoryUri: Uri): Boolean {
        try {
            val folderUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                directoryUri,
                DocumentsContract.getTreeDocumentId(directoryUri)
            )
            val contentResolver = appContext().contentResolver

            val cursor = contentResolver.query(
                folderUri,
                arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID),
                null, null, null
            ) ?: return true

            cursor.use {
                while (it.moveToNext()) {
                    val docId = it.getString(0)
                    val docUri = DocumentsContract.buildDocumentUriUsingTree(directoryUri, docId)
                    DocumentsContract.deleteDocument(contentResolver, docUri)
                }
            }

            return true
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * A non-empty error message wins, and resultJson is passed along with it. The finally block
     * resets the callback, mode and config even if the callback throws, so the next picker starts
     * from a clean state.
     */
    private fun resolveFilePicker(resultJson: String?, errorMessage: String?) {
        try {
            val promise = filePickerPromise
            if (promise == null) {
                Log.w(MODULE_NAME, "No pending picker promise when resolving result")
            } else {
                if (!errorMessage.isNullOrEmpty()) {
                    emitError(promise, errorMessage, resultJson = resultJson)
                } else {
                    emitSuccess(promise, resultJson)
                }
            }
        } catch (err: Throwable) {
            Log.w(MODULE_NAME, "Failed to resolve file picker", err)
        } finally {
            filePickerPromise = null
            pickerMode = PickerMode.NONE
            documentPickerConfig = null
        }
    }

    private fun messageResult(message: String): String {
        return JSONObject().apply {
            put("message", message)
        }.toString()
    }

    private fun emitEvent(eventName: String, payload: JSONObject?) {
        KvBridge.emitEvent(MODULE_NAME, eventName, payload?.toString())
    }

    /**
     * The event carries the task id so the listener can match it to the copy_file pair. total is
     * -1 when the size is unknown.
     */
    private fun emitCopyProgress(taskId: String, copied: Long, total: Long) {
        val payload = JSONObject().apply {
            put("taskId", taskId)
            put("copied", copied)
            put("total", total)
        }
        emitEvent("copyProgress", payload)
    }

    /**
     * The state is stored before the picker launches, so onActivityResult can read it. The config
     * is cleared because tree results are not filtered.
     */
    private fun startDirectoryPicker(mode: PickerMode, promise: KivyCallback?) {
        val activity = requireActivity()
        pickerMode = mode
        filePickerPromise = promise
        documentPickerConfig = null

        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            )
        }
        activity.startActivityForResult(intent, REQUEST_CODE_PICK_DIR)
    }

    private fun startDocumentPicker(config: DocumentPickerConfig, promise: KivyCallback?) {
        val activity = requireActivity()
        pickerMode = PickerMode.DOCUMENTS
        documentPickerConfig = config
        filePickerPromise = promise

        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, config.allowMultiple)
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            )
            val mimeTypes = mutableListOf<String>()
            if (config.directoriesOnly) {
                mimeTypes.add(DocumentsContract.Document.MIME_TYPE_DIR)
                putExtra("android.provider.extra.SHOW_ADVANCED", true)
            }
            mimeTypes.addAll(config.allowedTypes.filter { it.isNotBlank() })
            val resolved = mimeTypes.distinct()
            if (resolved.isEmpty()) {
                type = "*/*"
            } else if (resolved.size == 1) {
                type = resolved[0]
            } else {
                type = "*/*"
                putExtra(Intent.EXTRA_MIME_TYPES, resolved.toTypedArray())
            }
        }

        activity.startActivityForResult(intent, REQUEST_CODE_PICK_DIR)
    }

    private fun normalizeMimeType(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        var value = raw.trim()
        if (value.contains("/")) {
            return value
        }
        if (value.startsWith("*.")) {
            value = value.removePrefix("*.")
        } else if (value.startsWith('.')) {
            value = value.removePrefix(".")
        }
        value = value.lowercase(Locale.ROOT)
        if (value.isBlank()) return null
        val mapping = MimeTypeMap.getSingleton().getMimeTypeFromExtension(value)
        return mapping ?: "*/*"
    }

    private fun extractPersistableFlags(intent: Intent): Int {
        var flags = 0
        if (intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0) {
            flags = flags or Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        if (intent.flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION != 0) {
            flags = flags or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        }
        return flags
    }

    /**
     * Splits at the first colon only: "primary:DCIM/a:b" gives the external storage root plus
     * "/DCIM/a:b". Any other prefix is used as a /storage subfolder, keeping its case, so
     * "1A2B-3C4D:Mp4Record" gives "/storage/1A2B-3C4D/Mp4Record". An id without a colon maps to
     * that root alone.
     */
    private fun documentIdToPath(documentId: String?): String? {
        if (documentId.isNullOrBlank()) return null
        val segments = documentId.split(":", limit = 2)
        val storageType = segments.getOrNull(0)?.lowercase(Locale.ROOT) ?: return null
        val relativePath = segments.getOrNull(1).orEmpty()
        val root = when (storageType) {
            "primary" -> Environment.getExternalStorageDirectory()?.absolutePath ?: "/storage/emulated/0"
            else -> "/storage/${segments[0]}"
        }
        return if (relativePath.isBlank()) root else "$root/$relativePath"
    }
}
