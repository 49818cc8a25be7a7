/*
 * Presents the sign-in screen and routes the user through four sign-in paths: Google, Facebook,
 * phone and email. Each path is gated by the terms checkbox. Google and Facebook results come back
 * through onActivityResult: the Facebook callback manager sees every result first, while request
 * code 9001 is unpacked into a Google account. Either provider's token is then turned into a
 * Firebase credential and signed in. On Firebase success, nextActivity asks UserSource for the
 * login status and opens either the main screen, clearing the task, or the user info registration
 * screen. Phone and email sign-in are handed off to their own activities.
 */
package net.valvizo.ask.scene.account

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.GoogleAuthProvider
import net.valvizo.ask.R
import net.valvizo.ask.common.util.CommonUtil
import net.valvizo.ask.common.util.SharedPreferencesUtil
import net.valvizo.ask.data.source.UserLoginStatusInterface
import net.valvizo.ask.data.source.UserSource
import net.valvizo.ask.scene.base.BaseLoginActivity
import net.valvizo.ask.scene.main.MainActivity
import net.valvizo.ask.scene.more.cs.CSWebActivity
import java.util.Arrays

/**
 * Implements OnConnectionFailedListener so the activity itself can be given to enableAutoManage as
 * the Google API client's failure listener.
 */
class LoginActivity : BaseLoginActivity(), GoogleApiClient.OnConnectionFailedListener {
    val TAG = "LoginActivity"
    /**
     * Built in init and used only to create the Google sign-in intent; enableAutoManage ties its
     * connection to this activity's lifecycle.
     */
    private lateinit var mGoogleApiClient: GoogleApiClient
    private var mSignInButton: SignInButton? = null
    /**
     * Firebase entry point shared by both credential sign-in paths; it is set in init before any
     * button can be pressed.
     */
    private lateinit var mFirebaseAuth: FirebaseAuth
    /**
     * Receives Facebook login results. onActivityResult forwards every result to it, so it must
     * exist before the Facebook login screen returns.
     */
    lateinit var callbackManager: CallbackManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // init must follow setContentView because initView looks up views by id in this layout.
        init()
    }

    private fun init() {
        mFirebaseAuth = FirebaseAuth.getInstance()

        // Requesting an ID token for the server client id is what fills acct.idToken later.
        // firebaseAuthWithGoogle builds its credential from that token.
        val googleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.google_server_client_id))
            .requestEmail()
            .build()
        mGoogleApiClient = GoogleApiClient.Builder(this)
            .enableAutoManage(this, this)
            .addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions)
            .build()

        callbackManager = CallbackManager.Factory.create()

        val loginManager = LoginManager.getInstance()
        // This callback fires when callbackManager.onActivityResult is given the Facebook result.
        // Only success leads anywhere: it passes the access token on to Firebase.
        loginManager.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                // Skips the Firebase step when the activity is already finishing, so no toast or
                // new screen is started from a closing activity.
                if (this != null && !isFinishing) {
                    handleFacebookAccessToken(loginResult.accessToken)
                }
            }

            override fun onCancel() {
            }

            override fun onError(exception: FacebookException) {
            }
        })

        // Views are wired only after the Google client and the Facebook callback exist, because
        // the click handlers use both.
        initView()
    }

    private fun initView() {

        var termStr = resources.getString(R.string.loginTerms)
        val loginTerms_TextView = findViewById<View>(R.id.terms_TextView) as TextView

        // The terms resource is rendered from HTML markup. The same view also opens the terms page
        // when tapped, through the handler further below.
        loginTerms_TextView.text = CommonUtil.fromHtml(termStr)

        // Plays the animated login image without disk caching. Both listener callbacks return
        // false, so Glide still performs the display and failure handling itself.
        Glide.with(this)
            .asGif()
            .load(R.drawable.ask_animate)
            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
            .listener(object : RequestListener<GifDrawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<GifDrawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    Log.e(TAG, "GIF Failed")
                    return false
                }

                override fun onResourceReady(
                    resource: GifDrawable?,
                    model: Any?,
                    target: Target<GifDrawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Limits the GIF to a single play-through instead of looping.
                    resource!!.setLoopCount(1)
                    var handler = Thread(object : Runnable {
                        override fun run() {
                            if (resource!!.isRunning) {
                            } else {
                                Log.e(TAG, "GIF STOP")
                            }
                        }

                    })

                    return false
                }
            })
            .into(findViewById<ImageView>(R.id.login_ImageView))


        mSignInButton = findViewById<View>(R.id.signInGoogle_button) as SignInButton
        mSignInButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
            }

        })

        // All four sign-in handlers share the same guard: nothing proceeds unless the terms
        // checkbox is ticked. Otherwise a short toast asks for agreement.
        findViewById<View>(R.id.loginGoogleLogin_TextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                var termsCheckBox = findViewById<View>(R.id.terms_CheckBox) as CheckBox
                if (!termsCheckBox.isChecked) {
                    Toast.makeText(this@LoginActivity, getString(R.string.needAgreeTerm), Toast.LENGTH_SHORT).show()
                } else {
                    // The login type is stored before the flow starts, so it stays recorded even
                    // if the sign-in is later cancelled or fails.
                    SharedPreferencesUtil.setLoginType("G")

                    val signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient)
                    signInIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

                    // 9001: request code for the Google sign-in result
                    startActivityForResult(signInIntent, 9001)
                }
            }
        })

        findViewById<View>(R.id.loginFacebookLogin_TextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                var termsCheckBox = findViewById<View>(R.id.terms_CheckBox) as CheckBox
                if (!termsCheckBox.isChecked) {
                    Toast.makeText(this@LoginActivity, getString(R.string.needAgreeTerm), Toast.LENGTH_SHORT).show()
                } else {
                    SharedPreferencesUtil.setLoginType("F")

                    // Clears any current Facebook session first, so the login request starts fresh
                    // instead of reusing the cached token.
                    LoginManager.getInstance().logOut()
                    // Asks for the public_profile and email read permissions. The outcome reaches
                    // the callback registered in init by way of onActivityResult.
                    LoginManager.getInstance()
                        .logInWithReadPermissions(this@LoginActivity, Arrays.asList("public_profile", "email"))

                }
            }

        })

        // 전화로그인
        findViewById<View>(R.id.loginPhoneLogin_Button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                var termsCheckBox = findViewById<View>(R.id.terms_CheckBox) as CheckBox
                if (!termsCheckBox.isChecked) {
                    Toast.makeText(this@LoginActivity, getString(R.string.needAgreeTerm), Toast.LENGTH_SHORT).show()
                } else {
                    SharedPreferencesUtil.setLoginType("P")

                    // Phone and email sign-in are completed by their own activities; this screen
                    // only records the type and hands off. The email handler below does the same.
                    val i = Intent(this@LoginActivity, LoginPhoneActivity::class.java)
                    i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(i)
                }
            }
        })

        // 이메일 로그인
        findViewById<View>(R.id.loginEmailLogin_Button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                var termsCheckBox = findViewById<View>(R.id.terms_CheckBox) as CheckBox
                if (!termsCheckBox.isChecked) {
                    Toast.makeText(this@LoginActivity, getString(R.string.needAgreeTerm), Toast.LENGTH_SHORT).show()
                } else {
                    SharedPreferencesUtil.setLoginType("E")

                    val i = Intent(this@LoginActivity, LoginEmailActivity::class.java)
                    i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(i)
                }
            }
        })

        //이용약관
        findViewById<View>(R.id.terms_TextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Opens the terms page in CSWebActivity with a title and a URL that contains the
                // upper-cased country code. For example, a code of "kr" appears as "KR" in the
                // path.
                val intent = Intent(this@LoginActivity, CSWebActivity::class.java)
                intent.putExtra("title", getString(R.string.loginTermsLink))
                val countryCode =
                    CommonUtil.getCountryCode()!!.toUpperCase()
                val url = String.format("https://terms-host.example/board/policy/%1\$s/terms", countryCode)
                intent.putExtra("url", url)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }
        })

    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
    }


    /**
     * Exchanges the Facebook access token for a Firebase credential and signs in. On success with
     * a current user it continues to nextActivity; otherwise it shows one of three toasts.
     */
    private fun handleFacebookAccessToken(token: AccessToken) {
        Log.d(TAG, "handleFacebookAccessToken:" + token)

        val credential = FacebookAuthProvider.getCredential(token.token)
        mFirebaseAuth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    // Sign in success
                    Log.d(TAG, "signInWithCredential:success")
                    val user = mFirebaseAuth.currentUser
                    if (user != null) {
                        nextActivity()
                    }
                } else {
                    // Error toasts are checked in a fixed order: no network first, then an account
                    // collision, then a generic token error. As a result, a collision that happens
                    // while offline is reported as the network error.
                    if (!CommonUtil.isCurrNetwork()) {
                        Toast.makeText(
                            this@LoginActivity,
                            R.string.errorNotFoundNetwork,
                            Toast.LENGTH_SHORT
                        ).show()
                    } else if (task.getException() is FirebaseAuthUserCollisionException) {
                        Toast.makeText(
                            this@LoginActivity,
                            R.string.errorEmailInUse,
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(
                            this@LoginActivity,
                            R.string.errorAccessToken,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
    }

    /**
     * Runs the same Firebase flow as handleFacebookAccessToken, but with a Google ID token. The
     * failure toasts follow the same network, collision and generic order.
     */
    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        Log.d(TAG, "firebaseAuthWithGooogle:" + acct.id!!)

        // The null second argument is the access token; the credential is built from the ID token
        // alone.
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        mFirebaseAuth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (!task.isSuccessful) {
                    //로그인 실패
                    if (!CommonUtil.isCurrNetwork()) {
                        Toast.makeText(
                            this@LoginActivity,
                            R.string.errorNotFoundNetwork,
                            Toast.LENGTH_SHORT
                        ).show()
                    } else if (task.getException() is FirebaseAuthUserCollisionException) {
                        Toast.makeText(
                            this@LoginActivity,
                            R.string.errorEmailInUse,
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(
                            this@LoginActivity,
                            R.string.errorAccessToken,
                            Toast.LENGTH_SHORT
                        ).show()
                    }


                } else {
                    // Shadows the field with a fresh FirebaseAuth.getInstance() lookup. Both refer
                    // to the default instance, so currentUser is the user just signed in.
                    val mFirebaseAuth = FirebaseAuth.getInstance()
                    val firebaseUser = mFirebaseAuth.currentUser
                    if (firebaseUser != null) {
                        nextActivity()
                    }
                }
            }
    }

    /**
     * Every activity result is first offered to the Facebook callback manager and to the
     * superclass. Only after that is request code 9001 treated as the Google sign-in result.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        callbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)

        //구글로그인에 대한 결과값 처리
        if (requestCode == 9001) {
            // getResult throws ApiException when Google sign-in did not succeed, including when
            // the user cancels. That exception is caught below, so only a real account reaches
            // firebaseAuthWithGoogle.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                val account = task.getResult(ApiException::class.java)
                if (account != null) {
                    firebaseAuthWithGoogle(account)
                }
            } catch (e: ApiException) {
                // Google sign-in failed; nothing is shown
            }


        }
    }


    fun loginActivityBtnHandle(view: View?) {
        val viewId = view!!.id
    }

    /**
     * Called only after Firebase reports a signed-in user. The status reported by UserSource then
     * decides the next screen.
     */
    fun nextActivity() {
        UserSource.getLoginStatus(object : UserLoginStatusInterface {
            override fun onLogin() {
                // finishAffinity closes this activity and every activity below it in the task
                // before MainActivity starts, so pressing Back from the main screen does not
                // return to login.
                finishAffinity()
                val i = Intent(this@LoginActivity, MainActivity::class.java)
                i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(i)

            }

            override fun onUserInfoRegister() {
                // The registration screen opens on top without finishing this activity, so
                // pressing Back from it returns to the login screen.
                val i = Intent(this@LoginActivity, RegisterUserInfoActivity::class.java)
                i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(i)
            }

            override fun onLogOut() {

            }

            override fun onFailure(error: String?) {

            }

        })


    }

}
