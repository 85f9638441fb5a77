/*
 * One test launches the activity the manifest marks as launcher, taking every option from system
 * properties. Qualifiers are applied first, before graphics are warmed up and StandInServer
 * started, and the server is stopped in a finally block so a failed launch does not leave it
 * running. write renders a view tree into a PNG file.
 */
package cz.dornetix.ikiosek

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream

/**
 * The app's start without a device: runs the stand-in server, starts the manifest's launcher
 * activity under Robolectric, lets it settle and writes a PNG of the screen (and of a dialog or
 * sheet on top). Run only on request:
 *   mvn -q test -Dtest=LaunchScreenshot -Dapp.server=http://127.0.0.1:18080
 *       [-Dlaunch.out=shot.png] [-Dlaunch.qualifiers=+land] [-Dlaunch.settleMs=4000]
 *       [-Dlaunch.user=jana.novakova@example.cz -Dlaunch.password=Heslo123]   (start logged in)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchScreenshot {

    @Test
    fun launchAndScreenshot() {
        System.getProperty("launch.qualifiers")?.takeIf { it.isNotBlank() }?.let { RuntimeEnvironment.setQualifiers(it) }
        warmUpNativeGraphics()
        StandInServer.start()
        try {
            System.getProperty("launch.user")?.takeIf { it.isNotBlank() }?.let { logIn(it, System.getProperty("launch.password") ?: "") }
            val app = RuntimeEnvironment.getApplication()
            // The !! fails the test when the manifest declares no launcher activity.
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val activity = Robolectric.buildActivity(cls, intent).setup().get()
            settle((System.getProperty("launch.settleMs") ?: "4000").toLong())

            val out = File(System.getProperty("launch.out") ?: "target/screenshots/${cls.simpleName}.png")
            write(activity.window.decorView, out)
            // Only the most recent dialog is written, and only while it is still showing, beside
            // the main shot with a -dialog suffix.
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
                write(it.window!!.decorView, File(out.path.removeSuffix(".png") + "-dialog.png"))
            }
        } finally {
            StandInServer.stop()
        }
    }

    private fun write(root: View, out: File) {
        // Bitmap.createBitmap rejects zero sizes, so a view that was never laid out fails here
        // with a readable message.
        assertTrue("view not laid out", root.width > 0 && root.height > 0)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // absoluteFile is used because a bare relative file name has no parentFile.
        out.absoluteFile.parentFile.mkdirs()
        // PNG is lossless, so the quality argument has no effect; compress returning false fails
        // the test.
        FileOutputStream(out).use { assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
        println("LaunchScreenshot: ${out.absolutePath}")
    }
}
