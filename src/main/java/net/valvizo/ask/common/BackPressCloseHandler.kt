package net.valvizo.ask.common

import android.app.Activity
import android.widget.Toast

import net.valvizo.ask.R
import net.valvizo.ask.data.source.UserSource
import net.valvizo.ask.scene.base.BaseActivity

//[Class 설명] - 앱 종료시에 현재 Avtivity를 finish상태로 변환해 주는 클래스
class BackPressCloseHandler(context: Activity) {
    // 변수 초기화 2초 동안 Delay 시키기
    //사용자가 뒤로 가기를 한 시간을 임시 저장하는 변수
    private var backKeyPressedTime: Long = 0
    /**
     * Window for the second press, in ms. backKeyPressedTime starts at 0, so the first press
     * always falls outside it and only shows the toast. Example: a press at 5000 shows the toast;
     * a press at 6500 (≤ 7000) closes the activity; a press at 7500 shows the toast again and
     * restarts the window.
     */
    private val DEFAULT_DELAY_TIME = 2000L
    private val activity: Activity = context

    // 현재 Application의 toast 메시지 세팅하기
    private val toast: Toast = Toast.makeText(activity, R.string.common_activity_onbackpress_str, Toast.LENGTH_SHORT)

    //[onBackPressed 함수 설명] - 뒤로가기 버튼을 눌렀을때 현재 Activity를 finish 시켜서 종료시켜 주는 함수
    fun onBackPressed() {
        // 이미 종료 중인 Activity에서는 아무것도 하지 않는다.
        if (activity != null && !activity.isFinishing()) {

            // Delay 시간이 지났을 때 초기화 시켜주기 위해 조건문 추가
            if (System.currentTimeMillis() > backKeyPressedTime + this.DEFAULT_DELAY_TIME) {
                //만약 처음 눌렀던 시간이 2초 이상이거나 처음 눌렀을 때
                backKeyPressedTime = System.currentTimeMillis()
                //backkeypressedtime 에 현재시간을 저장하고
                showGuide()
                //toast를 띄워 2초내에 한번더 클릭하면 종료한다고 알려준다.
                return
            }

            // Delay 시간 이내로 Activity 종료시켜 주기
            if (System.currentTimeMillis() <= backKeyPressedTime + this.DEFAULT_DELAY_TIME) {
                //2초이내 한번더 클릭했을때, 접속 로그를 남기고 바로 activity 종료.
                val latitude = (activity as BaseActivity).latitude
                // The activity passed in must be a BaseActivity, or this cast throws before
                // finish() is reached.
                UserSource.setAccessLog(2, latitude, (activity as BaseActivity).longitude);

                activity.finish()
                // Cancelled after finish() so the guide toast does not stay on screen once the
                // activity closes.
                toast.cancel()
            }
        }
    }

    //[showGuide 함수 설명] - 2초내 버튼을 한번더 누르라는 텍스트 메시지를 출력시켜주는 함수.
    private fun showGuide() {
        //현재 액티비티에 toast 메시지 띄어준다.
        toast.show()
    }
}
