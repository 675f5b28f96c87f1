package jp.co.minefen.happilyPhotoViewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Window;

/**
 *
 * スプラッシュ画面
 *
 */
public class SplashActivity extends Activity {

	Intent move_i;

	int flg = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		ExrImageCacheManager.initialize(this);

		// タイトルを非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// splash.xmlのviewと関連付ける
		setContentView(R.layout.splash);

		// Logged-in users skip the one-second delay.
		if (Utility.isAutoLogin(this)) {// 現在ログインしているかの判定
			// 現在ログイン済み(自動ログイン可能)
			move();

		} else {// 現在非ログイン状態

			//ログイン画面へ
			Handler hdl = new Handler();

			// 1秒後に指定した処理（1秒のスプラッシュ）
	        hdl.postDelayed(new splashHandler(), 1000);

	  	}
	}

	class splashHandler implements Runnable {

        public void run() {
        	// Moves only if no touch has navigated during the delay and the splash was not closed
        	// (back) meanwhile.
        	if(flg == 0 && !isFinishing()){
        		move();
        	}
        }
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// イベント取得
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:

			// Marks that a touch already navigated, so the delayed runnable does not call move() a
			// second time.
			flg = 1;

			move();

			break;

		default:

			break;
		}

		return super.onTouchEvent(event);

	}

	public void move(){
    	// ログイン画面へ
		// 明示的インテントの作成
		move_i = new Intent(getApplication(), LoginActivity.class);

		startActivity(move_i);

		// 現在動作中のActivityを終了する
		finish();
	}

}
