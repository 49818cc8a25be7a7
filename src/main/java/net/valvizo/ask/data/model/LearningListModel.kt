/*
 * Holds a tree of learning content and user state that a JSON mapper fills through no-arg
 * constructors and mutable properties. Lectures nest as LectureUnit, then Chapter, then Group, and
 * words as WordUnit, then WordChapter, each level with id, num, title and an isComplete flag.
 * User, Event and the small leaf types hang off the root. Properties marked lateinit must be set
 * before any read, or access throws UninitializedPropertyAccessException.
 */
package net.valvizo.ask.data.model

import java.util.Date
import org.codehaus.jackson.annotate.JsonProperty

class LearningListModel {

    lateinit var event : List<Event>
    lateinit var lecture : List<LectureUnit>
    lateinit var user : User
    /**
     * Unlike the other top-level lists, video may be absent and then stays null.
     */
    var video : List<Video>? = null
    lateinit var word : List<WordUnit>

    class LectureUnit{
        // allCount and completeCount are stored as sent and are not recomputed from children.
        var allCount = 0
        lateinit var children : List<Chapter>
        var completeCount = 0
        lateinit var id: String
        // Pins the JSON key to isComplete, which the is-prefixed getter could otherwise map as
        // complete.
        @JsonProperty("isComplete")
        var isComplete = false

        var num = 0
        lateinit var title : String

    }

    class Chapter{
        var allCount = 0
        lateinit var children : List<Group>
        var completeCount = 0
        lateinit var id: String
        @JsonProperty("isComplete")
        var isComplete = false

        var num = 0
        lateinit var title : String
    }

    class Group{
        lateinit var id: String

        @JsonProperty("isComplete")
        var isComplete = false

        var num = 0
        lateinit var title : String
    }

    class WordUnit{
        var allCount = 0
        lateinit var children: List<WordChapter>
        var completeCount = 0
        lateinit var id: String

        @JsonProperty("isComplete")
        var isComplete = false

        var num = 0
        lateinit var title: String

    }

    class WordChapter{
        lateinit var id: String

        @JsonProperty("isComplete")
        var isComplete = false

        var num = 0
        lateinit var title: String

    }

    class User{
        var birthDay : String? = null
        var checkedWords: List<String>? = null
        var countryCode = 0
        var deviceInfo : List<DeviceInfo >? = null
        var email : String? = null
        var leftTime = 0
        var modDate : TimeDate? = null
        lateinit var name : String
        var nation : String? = null
        var password : String? = null
        var recentLectureComplete : LectureComplete? = null
        var recentWordComplete : WordComplete ? = null

        var regDate : TimeDate? = null
        var sex : String? = null
        var userId : String? = null
        var userUID : String? = null
        /**
         * These defaults stand when the payload omits the key; the three Date fields take the
         * moment the User is constructed.
         */
        var timeLimit = 900
        var membership:String? = "N"
        var checkedWordDate : Date? = Date(System.currentTimeMillis())
        var leftTimeDate : Date? = Date(System.currentTimeMillis())
        var rememberWordNumber = 10
        var currentTime = Date(System.currentTimeMillis())
    }

    class Event{
        lateinit var bannerImage : List<BannerImage>
        lateinit var endDate : Date
        /**
         * Start and end arrive twice, as a Date and as a Long millis count, and nothing here keeps
         * each pair in agreement.
         */
        var endMillis = 0L
        lateinit var id : String
        var regDate : TimeDate? = null
        lateinit var startDate : Date
        var startMillis = 0L
        lateinit var title : String
    }

    class WordComplete{
        var chapter : String? = null
        var unit : String? = null
    }
    class LectureComplete{
        var chapter : String? = null
        var group : String? = null
        var unit : String? = null

    }

    class DeviceInfo{
        var deviceToken : String? = null
        var pushToken : String?  = null
    }

    class TimeDate{
        /**
         * Holds a time split into whole seconds and a nanosecond part.
         */
        var _nanoseconds =  0L
        var _seconds = 0L
    }

    class BannerImage{
        lateinit var name : String
        lateinit var status : String
        var uid = 0L
        lateinit var url : String
    }

    class Video{
        lateinit var url : String
    }
}
