package net.valvizo.ask.data.model

class ChapterModel {
    /**
     * Reading any lateinit field before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var id: String
    lateinit var unit : String
    lateinit var num : String

    lateinit var title : ChapterInfo
    lateinit var info : ChapterInfo
    lateinit var studyGoal : ChapterInfo
    lateinit var word : ChapterInfo
    lateinit var grammar : ChapterInfo

    /**
     * Each field is null when that language has no text.
     */
    class ChapterInfo{ // 나라별 번역 Info
        var EN : String? = null
        var KH : String? = null
        var KR : String? = null
        var ID : String? = null
        var LA : String? = null
        var RU : String? = null
        var VN : String? = null
    }
}
