package net.valvizo.ask

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.provider.Settings
import java.time.Duration
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import net.valvizo.ask.common.application.GlobalApplication
import net.valvizo.ask.data.source.LearningListSource
import net.valvizo.ask.data.source.UserSource
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import android.os.AsyncTask
import org.robolectric.shadows.ShadowToast
import standin.AskApiServer

/** Shared set-up of the tests: the REST stand-in runs, the app's process-wide caches start empty. */
object TestSupport {
    /** Main screens opened by mainAt; the More tab's fragments register on the app-wide bus until destroyed. */
    private val opened = mutableListOf<org.robolectric.android.controller.ActivityController<*>>()

    fun reset() {
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        opened.clear()
        AskApiServer.start()
        // the device's id, which Robolectric's device leaves empty
        Settings.Secure.putString(GlobalApplication.instance.contentResolver, Settings.Secure.ANDROID_ID, "5e3f0c2a9b7d4e61")
        UserSource.mUserModel = null
        LearningListSource.userLearningModel = null
        // the server clock, which the splash reads on every start
        GlobalApplication.instance.mServerTime = java.util.Date()
    }

    /** Runs the main looper, giving background work (HTTP calls) time, until the condition holds. */
    fun settle(timeoutMs: Long = 10000, until: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (until()) return
            assertTrue("condition not reached in $timeoutMs ms", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    fun grantLocation() {
        shadowOf(GlobalApplication.instance).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /** Signs up an email account (signed in afterwards) and, when a name is given, writes its user document. */
    fun signUp(email: String = "mina@example.com", password: String = "secret12", name: String? = "Mina",
               fields: Map<String, Any?> = emptyMap()): String {
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password).result!!.user.uid
        if (name != null) {
            FirebaseFirestore.getInstance().collection("user").document(uid)
                    .set(mapOf("userUID" to uid, "userId" to uid, "name" to name, "email" to email, "membership" to "N",
                            "leftTime" to 600, "leftTimeDate" to System.currentTimeMillis(), "countryCode" to 1, "loginType" to "E") + fields)
        }
        return uid
    }

    fun userDoc(uid: String): Map<String, Any>? =
            FirebaseFirestore.getInstance().collection("user").document(uid).get().result!!.data

    fun docs(collection: String): List<Map<String, Any>> =
            FirebaseFirestore.getInstance().collection(collection).get().result!!.documents.map { it.data!! }

    /** The next activity of this app that was started (intents for the host's own pages are passed over). */
    fun nextStarted(activity: Activity): Class<*>? {
        while (true) {
            val intent = shadowOf(activity).nextStartedActivity ?: return null
            intent.component?.let { return Class.forName(it.className) }
        }
    }

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    /** The shown view with this id (a pager holds its neighbours' pages too, each with the same ids). */
    fun shown(view: View, id: Int): View? = when {
        !view.isShown -> null
        view.id == id -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { shown(view.getChildAt(it), id) }.firstOrNull()
        else -> null
    }


    /** Waits for the app's own dialog (an AskCustomDialog or the permission dialog) to be up, and returns it. */
    fun awaitDialog(titleOrButton: Int = R.id.dialogTitle_TextView): android.app.Dialog {
        settle { ShadowDialog.getLatestDialog()?.let { it.isShowing && it.findViewById<View>(titleOrButton) != null } == true }
        return ShadowDialog.getLatestDialog()
    }

    fun title(dialog: android.app.Dialog): String = dialog.findViewById<android.widget.TextView>(R.id.dialogTitle_TextView).text.toString()

    /** MainActivity with the tab opened and its list loaded (then passed to loaded); the guidance overlays are taken as seen. */
    fun mainAt(tab: Int, loaded: () -> Unit = {}): net.valvizo.ask.scene.main.MainActivity {
        val main = openMain()
        settle { LearningListSource.userLearningModel != null }
        loaded()
        main.findViewById<View>(tab).performClick()
        settle { main.supportFragmentManager.findFragmentById(R.id.content_main)?.view != null && LearningListSource.userLearningModel != null }
        settle { true }
        return main
    }

    /** MainActivity with this tab tapped at once, without waiting for any list. */
    fun openTab(tab: Int) {
        openMain().findViewById<View>(tab).performClick()
    }

    /** MainActivity started (and kept for reset to close), the guidance overlays taken as seen. */
    private fun openMain(): net.valvizo.ask.scene.main.MainActivity {
        for (type in listOf("Home", "Lectures", "Words", "More")) net.valvizo.ask.common.util.SharedPreferencesUtil.setShowGuidance(type, false)
        val controller = org.robolectric.Robolectric.buildActivity(net.valvizo.ask.scene.main.MainActivity::class.java).setup()
        opened.add(controller)
        return controller.get()
    }

    /** A user signed in with the app's caches loaded, whose document is then removed elsewhere. */
    fun signUpAndLoseTheDocument(email: String) {
        val uid = signUp(email)
        loadList()
        FirebaseFirestore.getInstance().collection("user").document(uid).delete()
        LearningListSource.userLearningModel = null
    }

    /**
     * The signed-in user has no document, so the server refuses the learning list: the screen that open() shows
     * tells so with this toast and asks again only after the retry pause, not at once.
     */
    fun assertRefusedListAskedAgainAfterAPause(toast: Int, open: () -> Unit) {
        val sent = java.util.concurrent.atomic.AtomicInteger()
        val answered = java.util.concurrent.atomic.AtomicInteger()
        ShadowPausedAsyncTask.overrideExecutor { sent.incrementAndGet(); AsyncTask.THREAD_POOL_EXECUTOR.execute { it.run(); answered.incrementAndGet() } }
        ShadowToast.reset()
        open()
        settle { ShadowToast.showedToast(GlobalApplication.instance.getString(toast)) }
        val first = sent.get()
        repeat(20) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle() }
        org.junit.Assert.assertEquals("requests sent again at once", first, sent.get())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(net.valvizo.ask.common.constants.NetworkConstants.RETRY_DELAY_MILLIS))
        // the answer to the retry is taken in this test, not in the next one
        settle { sent.get() > first && answered.get() == sent.get() }
        shadowOf(Looper.getMainLooper()).idle()
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    fun fragment(main: net.valvizo.ask.scene.main.MainActivity) = main.supportFragmentManager.findFragmentById(R.id.content_main)!!

    /** Loads the signed-in user's learning list as the tabs do before they open a study screen. */
    fun loadList() {
        LearningListSource.getLearningListData(object : net.valvizo.ask.data.source.LearningListSourceInterface {
            override fun onSuccess(userLearningResponseModel: net.valvizo.ask.data.model.LearningListModel?) {}
            override fun onFailure(error: String?) {}
            override fun onHideProgress() {}
        })
        settle { LearningListSource.userLearningModel != null && UserSource.mUserModel != null }
    }
}
