package net.valvizo.ask.common.util

import android.provider.Settings
import android.util.Base64
import java.nio.charset.Charset
import java.security.Key
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import net.valvizo.ask.common.application.GlobalApplication

object EncryptUtil {
    /**
     * Encrypts with the device's ANDROID_ID as the DES key.
     * @param value
     * @return Encryption value
     */
    @JvmStatic
    @Throws(Exception::class)
    fun getDESEncrypt(value: String): String {
        val key = Settings.Secure.getString(GlobalApplication.instance.contentResolver, Settings.Secure.ANDROID_ID)
        return getDESEncrypt(key, value)
    }

    /**
     * Encrypts with the given DES key.
     * @param value
     * @return Encryption value
     */
    @JvmStatic
    @Throws(Exception::class)
    fun getDESEncrypt(key: String, value: String?): String {
        if (value == null || value.isEmpty()) return ""

        val cipher = Cipher.getInstance("DES")
        cipher.init(Cipher.ENCRYPT_MODE, getDESKey(key))

        return Base64.encodeToString(cipher.doFinal(value.toByteArray(Charset.forName("UTF8"))), Base64.NO_WRAP)
    }

    /**
     * Decrypts with the device's ANDROID_ID as the DES key.
     * @param value
     * @return Decryption value
     */
    @JvmStatic
    @Throws(Exception::class)
    fun getDESDecrypt(value: String): String {
        val key = Settings.Secure.getString(GlobalApplication.instance.contentResolver, Settings.Secure.ANDROID_ID)
        return getDESDecrypt(key, value)
    }

    /**
     * Decrypts with the given DES key.
     * @param value
     * @return Decryption value
     */
    @JvmStatic
    @Throws(Exception::class)
    fun getDESDecrypt(key: String, value: String?): String {
        if (value == null || value.isEmpty()) return ""

        val cipher = Cipher.getInstance("DES")
        cipher.init(Cipher.DECRYPT_MODE, getDESKey(key))

        return String(cipher.doFinal(Base64.decode(value, Base64.NO_WRAP)), Charset.forName("UTF8"))
    }

    @Throws(Exception::class)
    private fun getDESKey(key: String): Key {
        val keyFactory = SecretKeyFactory.getInstance("DES")
        val dKey: SecretKey = keyFactory.generateSecret(DESKeySpec(key.toByteArray()))

        return dKey
    }
}
