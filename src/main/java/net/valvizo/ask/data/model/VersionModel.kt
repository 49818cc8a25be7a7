package net.valvizo.ask.data.model

/**
 * Firestore version/android: the newest app version code; an installed app below it must update.
 */
class VersionModel {
    var versionCode: Int = 0
}
