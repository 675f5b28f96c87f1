/*
 * Collects the member ID and password, checks that neither is empty, saves the auto-login choice
 * and hands the pair to Lib_Auth for a background request. Lib_Auth calls authResult back; on
 * success it loads the stored credentials into the Utility application object and moves to
 * TopActivity. When auto-login is on and credentials are stored, onCreate fills the fields and
 * starts the same login at once.
 */
package jp.co.minefen.happilyPhotoViewer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

/**
 *
 * ログイン画面
 *
 */
public class LoginActivity extends Activity {

	private EditText mId;
	private EditText mPass;
	private CheckBox mAutoLogin;
	private Lib_Auth mAuth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);

		mId = (EditText) findViewById(R.id.auth_id);
		mPass = (EditText) findViewById(R.id.auth_pass);
		mAutoLogin = (CheckBox) findViewById(R.id.checkbox_autologin);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// The checkbox shows the saved setting, which startLogin writes back before each attempt,
		// including one that later fails.
		mAutoLogin.setChecked(sp.getBoolean("auto_login_pref", false));

		Button login = (Button) findViewById(R.id.button_login);
		login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startLogin();
			}
		});

		// 自動ログイン：保存済みのID/パスワードでそのままログインする
		if (Utility.isAutoLogin(this)) {
			mId.setText(sp.getString("userid", ""));
			mPass.setText(sp.getString("password", ""));
			// The fields are filled first because startLogin reads them and shows a toast if
			// either is empty.
			startLogin();
		}
	}

	private void startLogin() {
		String id = mId.getText().toString();
		String pass = mPass.getText().toString();
		if (id.length() == 0 || pass.length() == 0) {
			Toast.makeText(this, "会員IDとパスワードを入力してください。", Toast.LENGTH_LONG).show();
			return;
		}
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean("auto_login_pref", mAutoLogin.isChecked()).commit();
		mAuth = new Lib_Auth(this);
		mAuth.setParam(id, pass, "YOUR_API_KEY", Utility.URL_ROOT + "auth/");
		mAuth.startAuth();
	}

	/**
	 * Lib_Authからの認証結果
	 * @param result 1:成功 2:失敗 3:エラー
	 */
	public void authResult(int result) {
		switch (result) {
		case Lib_Auth.RESULT_OK:
			// Lib_Authが保存したID/パスワードをアプリケーションへ読み込む
			Utility.restoreHappily(this);
			// finish removes the login screen from the back stack, so Back from TopActivity does
			// not return here.
			startActivity(new Intent(getApplication(), TopActivity.class));
			finish();
			break;
		case Lib_Auth.RESULT_FAILED:
			Toast.makeText(this, "ログインできませんでした。会員IDとパスワードをご確認ください。", Toast.LENGTH_LONG).show();
			break;
		default:
			Toast.makeText(this, "通信エラーが発生しました。しばらくしてからお試しください。", Toast.LENGTH_LONG).show();
			break;
		}
	}
}
