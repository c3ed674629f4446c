/*
 * Tests the reolink module's storage actions against a document provider registered under the
 * external storage authority, whose roots primary and 1A2B-3C4D map to two temporary folders.
 * Picker actions are driven by catching the Intent they start and feeding a made-up result back
 * through KvBridge.onActivityResult; volume checks use StorageVolumes added to the shadow
 * StorageManager. Scans, copies and deletes are awaited with Answer.await, and copy progress is
 * watched as copyProgress events.
 */
package com.fensaria.apps.kvlibs.reolink

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import com.fensaria.apps.kvlibs.Answer
import com.fensaria.apps.kvlibs.KivyListener
import com.fensaria.apps.kvlibs.KvBridge
import com.fensaria.apps.kvlibs.call
import com.fensaria.apps.kvlibs.standins.StorageProviderStandIn
import com.fensaria.apps.kvlibs.startActivity
import java.io.File
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.StorageVolumeBuilder

/**
 * Document IDs here are written root:path, so primary:DCIM is the DCIM folder under the primary
 * root.
 */
private const val AUTHORITY = "com.android.externalstorage.documents"
/**
 * Root ID of the second folder; it is also the fsUuid given to addVolume and appears in the
 * expected /storage path.
 */
private const val UUID = "1A2B-3C4D"

@RunWith(RobolectricTestRunner::class)
class ReolinkStorageTest {
    @get:Rule
    val temp = TemporaryFolder()
    private lateinit var activity: Activity
    private lateinit var primary: File
    private lateinit var usb: File

    @Before
    fun setUp() {
        activity = startActivity()
        primary = temp.newFolder("primary")
        usb = temp.newFolder("usb")
        val provider = StorageProviderStandIn(mapOf("primary" to primary, UUID to usb))
        // attachInfo gives the provider its authority, and registering it with the shadow resolver
        // routes content resolver calls for AUTHORITY to it.
        provider.attachInfo(activity, ProviderInfo().apply { authority = AUTHORITY })
        ShadowContentResolver.registerProviderInternal(AUTHORITY, provider)
    }

    private fun tree(documentId: String) = DocumentsContract.buildTreeDocumentUri(AUTHORITY, documentId)

    /**
     * Creates missing parent folders; the default content is three zero bytes.
     */
    private fun file(dir: File, path: String, bytes: ByteArray = ByteArray(3)) =
        File(dir, path).apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    /** Starts a picker action and answers it as the system picker would. */
    private fun pick(action: String, payload: String?, resultCode: Int, result: Intent?): Pair<Intent, Answer> {
        val answer = call("reolink", action, payload)
        // Takes the Intent the action just started; its request code is sent back with the result
        // so the bridge can match it to the waiting request.
        val started = shadowOf(activity).nextStartedActivityForResult
        KvBridge.onActivityResult(started.requestCode, resultCode, result)
        return started.intent to answer
    }

    private fun addVolume(dir: File, uuid: String?, state: String = Environment.MEDIA_MOUNTED) {
        val sm = activity.getSystemService(StorageManager::class.java)
        // The description "USB <folder name>" is what the module reports as label, so the usb
        // folder gives "USB usb".
        shadowOf(sm).addStorageVolume(StorageVolumeBuilder("vol-${dir.name}", dir, "USB ${dir.name}",
            Process.myUserHandle(), state).setFsUuid(uuid).build())
    }

    @Test
    fun sampleAnswers() {
        val answer = call("reolink", "sample", """{"message": "hi", "number": 2}""")
        assertEquals(0, answer.code)
        // The answer is this fixed text, not built from the payload.
        assertEquals("Result from native Android code", answer.json)
    }

    @Test
    fun pickDirectoryResolvesTheTreeOrTheCancel() {
        File(primary, "DCIM").mkdir()
        val picked = tree("primary:DCIM")
        val (intent, answer) = pick("pick_directory", null, Activity.RESULT_OK,
            Intent().setData(picked).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, intent.action)
        assertEquals(0, answer.code)
        val result = JSONObject(answer.json)
        assertEquals(picked.toString(), result.getString("uri"))
        assertEquals("DCIM", result.getString("name"))
        assertEquals("primary:DCIM", result.getString("documentId"))
        assertTrue(result.getBoolean("isDirectory"))
        // The path comes from the document ID, not from the provider's folder: the primary root
        // maps to the external storage directory.
        assertEquals(Environment.getExternalStorageDirectory().absolutePath + "/DCIM", result.getString("path"))

        File(usb, "Video").mkdir()
        // This result has no read-permission flag and still resolves; a non-primary root ID maps
        // to /storage/<ID>, here /storage/1A2B-3C4D/Video.
        val onUsb = pick("pick_directory", null, Activity.RESULT_OK, Intent().setData(tree("$UUID:Video"))).second
        assertEquals("/storage/$UUID/Video", JSONObject(onUsb.json).getString("path"))

        // A result that comes when the registered Activity is gone reaches no module.
        val pending = call("reolink", "pick_directory", """{"directory": true}""")
        val requestCode = shadowOf(activity).nextStartedActivityForResult.requestCode
        // The helper creates the Activity so no local variable here holds it, leaving it free for
        // GC.
        registerShortLivedActivity()
        // One gc call need not collect it, so gc is retried up to 100 times until the bridge
        // reports no Activity.
        for (i in 1..100) if (KvBridge.currentActivity() != null) System.gc()
        assertEquals(null, KvBridge.currentActivity())
        KvBridge.onActivityResult(requestCode, Activity.RESULT_OK, Intent().setData(picked))
        // With no Activity registered the result is not delivered, and the pending request gets
        // neither data nor an error.
        assertEquals("", pending.json + pending.error)

        KvBridge.registerActivity(activity)
        // The same request code still works after an Activity is registered again, so the request
        // stayed pending; a cancel answers -1.
        KvBridge.onActivityResult(requestCode, Activity.RESULT_CANCELED, null)
        assertEquals(-1, pending.code)
        assertEquals("Directory selection cancelled", pending.error)
    }

    private fun registerShortLivedActivity() = KvBridge.registerActivity(Activity())

    @Test
    fun pickDocumentsAsksForTheNormalizedTypesAndListsEachItem() {
        file(primary, "a.mp4", ByteArray(5))
        file(primary, "b.jpg")
        val uris = listOf("primary:a.mp4", "primary:b.jpg").map { DocumentsContract.buildDocumentUri(AUTHORITY, it) }
        val result = Intent().setData(uris[0]).apply {
            // The first URI is both the data and the first clip item, yet only two items are
            // expected, so it is listed once.
            clipData = ClipData.newRawUri("", uris[0]).apply { addItem(ClipData.Item(uris[1])) }
        }
        val (intent, answer) = pick("pick_directory",
            """{"directory": false, "multiple": true, "allowedTypes": ["video/mp4", "jpg", ""]}""",
            Activity.RESULT_OK, result)

        assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.action)
        assertTrue(intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // Of the three allowed types, jpg becomes image/jpeg and the blank entry is dropped.
        assertArrayEquals(arrayOf("video/mp4", "image/jpeg"), intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        val payload = JSONObject(answer.json)
        assertTrue(payload.getBoolean("allowMultiple"))
        assertFalse(payload.getBoolean("directoriesOnly"))
        val items = payload.getJSONArray("items")
        assertEquals(2, items.length())
        assertEquals(uris[0].toString(), items.getJSONObject(0).getString("uri"))
        assertEquals("a.mp4", items.getJSONObject(0).getString("name"))
        assertEquals(5, items.getJSONObject(0).getLong("size"))
        assertEquals("b.jpg", items.getJSONObject(1).getString("name"))
    }

    @Test
    fun pickReolinkDirectoryNeedsMp4RecordOnAKnownVolume() {
        File(usb, "cam/Mp4Record").mkdirs()
        File(usb, "other").mkdirs()
        addVolume(usb, UUID)
        val picked = tree("$UUID:cam")
        // Passes only because the picked folder holds Mp4Record and a volume with a matching
        // fsUuid exists.
        val answer = pick("pick_reolink_directory", null, Activity.RESULT_OK, Intent().setData(picked)).second
        assertEquals(answer.error, 0, answer.code)
        val result = JSONObject(answer.json)
        assertEquals("USB usb", result.getString("label"))
        assertEquals(picked.toString(), result.getString("uri"))
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(picked, "$UUID:cam/Mp4Record").toString(),
            result.getString("root"))
        assertTrue(result.getBoolean("isDirectory"))

        val notReolink = pick("pick_reolink_directory", null, Activity.RESULT_OK, Intent().setData(tree("$UUID:other")))
        assertEquals("Not a reolink directory", notReolink.second.error)

        // Mp4Record is created so this pick passes the folder check and fails on the volume, since
        // no volume was added for primary.
        File(primary, "cam/Mp4Record").mkdirs()
        val noVolume = pick("pick_reolink_directory", null, Activity.RESULT_OK, Intent().setData(tree("primary:cam")))
        assertEquals("No disk volume found", noVolume.second.error)
    }

    @Test
    fun scanDirectoryListsEveryVisibleFileOnce() {
        // A millisecond time that mtime is expected to return unchanged.
        file(primary, "rec/a.mp4", ByteArray(7)).setLastModified(1_700_000_000_000)
        file(primary, "rec/2024/b.mp4")
        // Files in a dot folder are still listed while the dot file .thumbs is left out; the 2024
        // subfolder shows the scan goes into folders.
        file(primary, "rec/.hidden/c.mp4")
        file(primary, "rec/.thumbs")
        val answer = call("reolink", "scan_directory", JSONObject().put("uri", tree("primary:rec").toString()).toString())
        val files = JSONObject(answer.await().json).getJSONArray("files")
        val byName = (0 until files.length()).map { files.getJSONObject(it) }.associateBy { it.getString("name") }
        assertEquals(setOf("a.mp4", "b.mp4", "c.mp4"), byName.keys)
        // Three entries for three names, so no file is listed twice.
        assertEquals(3, files.length())
        val a = byName.getValue("a.mp4")
        assertEquals(7, a.getLong("size"))
        assertEquals(1_700_000_000_000, a.getLong("mtime"))
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree("primary:rec"), "primary:rec/a.mp4").toString(),
            a.getString("uri"))

        assertEquals("Missing uri parameter", call("reolink", "scan_directory", "{}").error)
    }

    @Test
    fun usbVolumesAreTheMountedOnesHoldingMp4Record() {
        assertEquals("No USB OTG mount points found", call("reolink", "get_usb_volumes").error)
        File(usb, "Mp4Record").mkdir()
        addVolume(usb, UUID)
        // Mounted but without Mp4Record, so it must be left out.
        addVolume(temp.newFolder("plain"), null)
        // Mp4Record is made inside the new folder and that folder becomes the volume, so only the
        // unmounted state excludes it.
        addVolume(File(temp.newFolder("unmounted"), "Mp4Record").apply { mkdir() }.parentFile!!, null,
            Environment.MEDIA_UNMOUNTED)
        val answer = call("reolink", "get_usb_volumes")
        assertEquals(0, answer.code)
        val volumes = JSONArray(answer.json)
        assertEquals(1, volumes.length())
        assertEquals(usb.path, volumes.getJSONObject(0).getString("path"))
        assertEquals("USB usb", volumes.getJSONObject(0).getString("label"))
    }

    @Test
    fun copyFileReportsProgressResumesAndCancels() {
        // 3 MiB plus 123 bytes, 3,145,851 in all; the fixed seed gives the same bytes on every
        // run.
        val source = Random(1).nextBytes(3 * 1024 * 1024 + 123)
        file(primary, "rec/clip.mp4", source)
        val src = DocumentsContract.buildDocumentUri(AUTHORITY, "primary:rec/clip.mp4").toString()
        val progress = mutableListOf<JSONObject>()
        val listener = object : KivyListener {
            override fun onEvent(eventModule: String, eventName: String, payload: String?) {
                // Synchronized because events may arrive from the copy's own thread while the test
                // reads the list.
                synchronized(progress) { progress += JSONObject(payload!!) }
            }
        }
        KvBridge.addEventListener("reolink", "copyProgress", listener)
        fun copy(dest: File) = call("reolink", "copy_file",
            JSONObject().put("srcUri", src).put("destUri", Uri.fromFile(dest).toString()).toString()).await()

        val dest = File(temp.root, "copy.mp4")
        val copied = copy(dest)
        assertEquals(copied.error, "File copied successfully.", JSONObject(copied.json).getString("message"))
        assertArrayEquals(source, dest.readBytes())
        val last = progress.last()
        // The task ID joins source and destination URIs with a plus sign.
        assertEquals("$src+${Uri.fromFile(dest)}", last.getString("taskId"))
        assertEquals(source.size.toLong(), last.getLong("copied"))
        assertEquals(source.size.toLong(), last.getLong("total"))
        assertTrue(progress.size >= 2)

        // The destination already holds the first 1,500,000 bytes; the copy resumes from its
        // length, so the first event reports 1,500,000 and the file still ends equal to the
        // source.
        val partial = File(temp.root, "partial.mp4").apply { writeBytes(source.copyOf(1_500_000)) }
        progress.clear()
        assertEquals(0, copy(partial).code)
        assertEquals(1_500_000, progress.first().getLong("copied"))
        assertArrayEquals(source, partial.readBytes())
        KvBridge.removeEventListener("reolink", "copyProgress", listener)

        val cancelled = File(temp.root, "cancelled.mp4")
        val destUri = Uri.fromFile(cancelled).toString()
        val canceller = object : KivyListener {
            override fun onEvent(eventModule: String, eventName: String, payload: String?) {
                // On the first progress event, asks to cancel the copy with the same source and
                // destination, passing no callback of its own.
                KvBridge.dispatch("reolink", "cancel_copy",
                    JSONObject().put("srcUri", src).put("destUri", destUri).toString(), null)
            }
        }
        KvBridge.addEventListener("reolink", "copyProgress", canceller)
        val answer = copy(cancelled)
        KvBridge.removeEventListener("reolink", "copyProgress", canceller)
        // A cancelled copy answers code 1 with its message in json, not -1 with an error.
        assertEquals(answer.error, 1, answer.code)
        assertEquals("Copy cancelled.", JSONObject(answer.json).getString("message"))
        // Bytes written before the cancel stay, so the destination is shorter than the source.
        assertTrue(cancelled.length() < source.size)
    }

    @Test
    fun emptyDirectoryDeletesEveryChild() {
        file(primary, "rec/a.mp4")
        file(primary, "rec/2024/b.mp4")
        val answer = call("reolink", "empty_directory", JSONObject().put("uri", tree("primary:rec").toString()).toString())
        assertEquals(0, answer.await().code)
        // The folder survives; only its contents, nested folder included, are gone.
        assertTrue(File(primary, "rec").exists())
        assertEquals(0, File(primary, "rec").list()!!.size)
    }

    @Test
    fun deleteDocumentRemovesIt() {
        val doomed = file(primary, "rec/a.mp4")
        val uri = DocumentsContract.buildDocumentUriUsingTree(tree("primary:rec"), "primary:rec/a.mp4")
        val answer = call("reolink", "delete_document", JSONObject().put("uri", uri.toString()).toString()).await()
        assertEquals(answer.error, 0, answer.code)
        assertEquals("File deleted.", JSONObject(answer.json).getString("message"))
        assertFalse(doomed.exists())

        // Deleting the now missing document fails with -1 and this message.
        val again = call("reolink", "delete_document", JSONObject().put("uri", uri.toString()).toString()).await()
        assertEquals(-1, again.code)
        assertEquals("Failed to delete file.", again.error)
    }
}
