/*
 * Holds one chapter's identifiers and its translated text blocks. Every lateinit property must be
 * assigned before it is read, or the access throws.
 */
package net.valvizo.ask.data.model

class ChapterModel {
    lateinit var id: String
    lateinit var unit : String
    lateinit var num : String

    lateinit var title : ChapterInfo
    lateinit var info : ChapterInfo
    lateinit var studyGoal : ChapterInfo
    lateinit var word : ChapterInfo
    lateinit var grammar : ChapterInfo

    class ChapterInfo{ // 나라별 번역 Info
        /**
         * A language field stays null when no translation is set.
         */
        var en : String? = null
        var kh : String? = null
        var kr : String? = null
        var id : String? = null
        var la : String? = null
        var ru : String? = null
        var vn : String? = null
    }
}
