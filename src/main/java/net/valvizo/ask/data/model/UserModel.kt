/*
 * Holds a user's account, membership, learning progress and purchase data as mutable properties,
 * with nested types for benefit periods, recent completions, device tokens and purchases. userUID,
 * and PurchaseInfo's productId, orderId and purchaseToken, are lateinit, so reading them before
 * assignment throws UninitializedPropertyAccessException.
 */
package net.valvizo.ask.data.model

import java.util.Date

class UserModel {
    lateinit var userUID: String
    var userId: String? = null
    var password: String? = null
    var birthDay: String? = null
    var sex: String? = null
    var email: String? = null
    var name: String? = null
    /**
     * Both membership flags default to "N" rather than null, even though the type allows null.
     */
    var membership: String? = "N"
    var membershipStatus: String? = "N"
    var membershipChangeDate: Date? = null
    var membershipEndPopup: Boolean = false
    var benefit: Benefit? = null
    var leftTime: Int = 0
    var leftTimeDate: Date? = null
    var rememberWordNumber: Int = 10
    var checkedWordDate: Date? = null
    var countryCode: Int = 0
    var nation: String? = null
    var region: String? = null
    var academy: String? = null
    var regDate: Date? = null
    var modDate: Date? = null
    var checkedWords: List<String>? = null
    var timeLimit: Int = 900
    var loginType: String? = null
    /**
     * These three fields use LearningListModel's nested types, not the same-named WordComplete,
     * LectureComplete and DeviceInfo classes declared below.
     */
    var recentWordComplete: LearningListModel.WordComplete? = null
    var recentLectureComplete: LearningListModel.LectureComplete? = null
    var deviceInfo: List<LearningListModel.DeviceInfo>? = null

    var phoneNumber: String? = null

    var purchaseFlag: Boolean = false

    var academyName: String? = null

    var academyEmail: String? = null

    var academyPhoneNumber: String? = null

    var purchaseList: List<PurchaseInfo>? = null

    /**
     * Groups a start and end date with a day count; none of the three is computed from the others
     * here.
     */
    class Benefit {
        var startDate: Date? = null
        var endDate: Date? = null
        var dayCount: Int = 0
    }

    class WordComplete {
        var unit: String? = null
        var chapter: String? = null
    }

    class LectureComplete {
        var unit: String? = null
        var chapter: String? = null
        var group: String? = null
    }

    class DeviceInfo {
        var deviceToken: String? = null
        var pushToken: String? = null
    }

    class PurchaseInfo {
        lateinit var productId: String
        var productType: String? = null
        lateinit var orderId: String
        lateinit var purchaseToken: String
        var benefitDay: Int = 0
        var regDate: Date? = null
    }
}
