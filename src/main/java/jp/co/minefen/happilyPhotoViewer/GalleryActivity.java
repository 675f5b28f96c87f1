/*
 * Shows one album's photos in a grid and lets the user open them full screen, save a selection to
 * storage, or post one to five of them to Facebook. onCreate reads the album id, position and date
 * from the launching Intent, or from the Utility application object when there is no Intent.
 * onResume starts a Lib_Photo request while mPhotoList is still null, and photoResult later stores
 * the returned list and binds it to the grid. Selection is a flag on each PhotoItem in the
 * application object's photo list. The tap handler, select-all, the counter and the download and
 * upload list builders all read that shared list. The count cached in mSelectNum decides whether
 * the save and share buttons open their confirmation dialogs.
 */
package jp.co.minefen.happilyPhotoViewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;

import java.util.ArrayList;
import java.util.List;

import jp.co.minefen.happilyPhotoViewer.sns.facebook.ExrFacebook;
import jp.co.minefen.happilyPhotoViewer.sns.facebook.ExrFacebook.OnFacebookRequestListener;
import jp.co.minefen.happilyPhotoViewer.utils.FileUtils;

public class GalleryActivity extends Activity{
    
    private final String TAG             = "GalleryActivity";
    
    /**
     * Bundle keys under which onSaveInstanceState stores the album id, position and date, and
     * which onRestoreInstanceState reads back.
     */
    public static final String KEY_SAVE_SID    = "putsid";
    public static final String KEY_SAVE_POS    = "putpos";
    public static final String KEY_SAVE_DATE   = "putdate";
    
    /**
     * Request code for the SettingActivity authorization screen; onActivityResult acts only on
     * this code.
     */
    public static final int REQUEST_FB_AUTH       = 0x07;
        
    /**
     * Ids that createDialog switches on; any other id makes createDialog return null.
     */
    public static final int DIALOG_ID_LOADING  = 0x01;
    public static final int DIALOG_ID_FAILED   = 0x02;
    public static final int DIALOG_ID_ERROR    = 0x03;
    public static final int DIALOG_ID_DOWNLOAD = 0x04;
    public static final int DIALOG_ID_SHARE    = 0x05;
    public static final int DIALOG_ID_FACEBOOK = 0x06;
       
    
    private Context             mContext           = null;
    
    private Handler             mHandler           = null;
    
    private Lib_Photo           mPhoto;
    private Dialog              mDialog;
    private ProgressDialog      mProgressDialog    = null;
    private GridView            mGridView;
    private Button              mBack;
    private Button              mSelect;
    private Button              mCancel;
    private ImageButton         mSavePhoto;
    private ImageButton         mAllSelect;
    private ImageButton         mUnSelect;
    private ImageButton         mShare;
    private RelativeLayout      mSelectPanel;
    private TextView            mSelectNumView;
    
    /**
     * Number of selected photos, recomputed on every makeSelectString call; the save and share
     * handlers check it instead of counting again.
     */
    private int                 mSelectNum;
    private TextView            mDateView;
    
    private ArrayList<AlbumItem>    mAlbumList;
    /**
     * Stays null until photoResult receives RESULT_OK, so onResume keeps requesting the list until
     * one load succeeds.
     */
    private ArrayList<PhotoItem>    mPhotoList;
    
    private int                 mSid;
    private String              mDateString;
    private int                 mPos;
    
    /**
     * Passed to changeSelectMode, which flips it; calling changeSelectMode(isSelectMode) therefore
     * always toggles the mode.
     */
    private boolean             isSelectMode = false;
    
    private ExrFacebook         mExFacebook = null;
    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // タイトル削除、フルスクリーン
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        this.setContentView(R.layout.gallery2);
        
        Intent i = this.getIntent();
        Utility m = (Utility)this.getApplication();
        
        // With an Intent the values are copied into the application object; without one they are
        // read back from it. A missing extra gives -1 for SID and POS.
        if(i != null){
            mSid   = i.getIntExtra("SID", -1);
            mPos   = i.getIntExtra("POS", -1);
            mDateString = i.getStringExtra("DATE");
            
            
           m.setPos(mPos);
           m.setSid(mSid);
           m.setDateString(mDateString);
           
        } else {
            mSid   = m.getSid();
            mPos   = m.getPos();
            
            mDateString = m.getDateString();
        }
        
        // Until this album's photos arrive, the selection handlers, which read the application
        // object's list, see an empty list rather than the previous album's.
        m.setPhotoList(new ArrayList<PhotoItem>());
        
        mContext = this;
        
        mHandler = new Handler();
        
        mExFacebook = new ExrFacebook();
        mExFacebook.initialize(this, this.getString(R.string.app_name));
        
        mGridView     = (GridView)    this.findViewById(R.id.gridview);
        mSelectPanel  = (RelativeLayout) this.findViewById(R.id.select_mobe);
        
        mDateView                = (TextView)    this.findViewById(R.id.albumDate);
        mSelectNumView           = (TextView)    this.findViewById(R.id.selectNum);
        mCancel                  = (Button)      this.findViewById(R.id.btn_cancel);
        // Cancel clears every selection first, so the grid leaves select mode with no photo
        // marked.
        mCancel.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                setAllSelect(false);
                changeSelectMode(isSelectMode);
            }
        });
        mSelect                = (Button)      this.findViewById(R.id.btn_isSelect);
        mSelect.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                changeSelectMode(isSelectMode);
            }
        });
        mBack                = (Button)      this.findViewById(R.id.btn_back);
        mBack.setOnClickListener(new OnClickListener(){
            public void onClick(View v){finish();}
        });
        // Starts in browse mode: panel and counter hidden, back button, select button and date
        // shown.
        changePanel(isSelectMode);
        
        mSavePhoto    = (ImageButton) this.findViewById(R.id.btn_save);
        mSavePhoto.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                // The save dialog opens only for at least one selected photo; otherwise a toast
                // explains why nothing happens.
                if(mSelectNum>0){
                    Dialog dialog=createDialog(DIALOG_ID_DOWNLOAD);
                    dialog.show();
                }else{
                    Toast.makeText(mContext, mContext.getString(R.string.gallery_save_not_select),Toast.LENGTH_LONG).show();
                }
            }
        });
        mAllSelect    = (ImageButton) this.findViewById(R.id.btn_allSelect);
        mAllSelect.setOnClickListener(new OnClickListener(){
            public void onClick(View v){setAllSelect(true);}
        });
        mUnSelect     = (ImageButton) this.findViewById(R.id.btn_unSelect);
        mUnSelect.setOnClickListener(new OnClickListener(){
            public void onClick(View v){setAllSelect(false);}
        });
        mShare        = (ImageButton) this.findViewById(R.id.btn_selectShare);
        mShare.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                // Without an open session the user is sent to the authorization screen, and
                // onActivityResult clicks this button again on success. Example: 6 selected photos
                // show the over-limit toast, 3 open the share dialog.
                boolean isAuthFacebook = mExFacebook.isSessionOpened();
                if(isAuthFacebook){
                    if(mSelectNum<=0){
                        Toast.makeText(mContext, mContext.getString(R.string.gallery_share_not_select),Toast.LENGTH_LONG).show();
                    }else if(mSelectNum>5){
                        Toast.makeText(mContext, mContext.getString(R.string.gallery_save_select_over),Toast.LENGTH_LONG).show();
                    }else{
                        Dialog dialog=createDialog(DIALOG_ID_SHARE);
                        dialog.show();
                    }
                }else{
                    Intent it=new Intent(getApplication(), SettingActivity.class);
                    it.putExtra("AUTH", SettingActivity.ACTION_FB_AUTH);
                    startActivityForResult(it, REQUEST_FB_AUTH);
                }
                
            }
        });
        
        mGridView.setOnItemClickListener(new OnItemClickListener(){
            public void onItemClick(AdapterView<?> gridView, View view, int position,long id){

                Utility m = (Utility)getApplication();
                
                // In select mode a tap toggles that photo's flag; outside it a tap opens the
                // full-screen viewer.
                if(isSelectMode){
                    
                    //チェック状態のサムネイルは選択中マーク表示
                    ArrayList<PhotoItem> thumbList = m.getPhotoList();
                    // The grid position indexes the application object's photo list, the same list
                    // setAllSelect binds to the adapter.
                    PhotoItem currentPhoto=thumbList.get(position);
                    
                    RelativeLayout selectFrame  = (RelativeLayout)       view.findViewById(R.id.photoFrame);
                    
                    if(!currentPhoto.getSelect()){
                        // frame4 marks a selected thumbnail and frame2 an unselected one. The save
                        // name is set on selection so makeNameList has a file name for each
                        // selected photo.
                        selectFrame.setBackgroundResource(R.drawable.frame4);
                        currentPhoto.setSelect(true);
                        setSaveName(currentPhoto);
                    }else{
                        selectFrame.setBackgroundResource(R.drawable.frame2);
                        currentPhoto.setSelect(false);
                    }
                    
                    //選択数の表示更新
                    setViewSelectNum();
                }else{
                    
                    ArrayList<String>        imageList=new ArrayList<String>();
                    ArrayList<String>        idList=new ArrayList<String>();
                    ArrayList<String>        nameList=new ArrayList<String>();
                    
                    // The three lists are built in the same order, so index i in each one refers
                    // to the same photo and matches grid position i.
                    for(PhotoItem item : mPhotoList){
                        imageList.add(item.getPhotoUrlStr());
                        idList.add(item.getImageId());
                        setSaveName(item);
                        nameList.add(item.getSaveName());
                    }
                    
                    Intent i = new Intent(getApplication(), TouchImageActivity.class);
                    
                    //選択位置はPOSで渡す
                    i.putExtra("POS", position);
                    
                    // Slashes are removed from the shown date so the value contains digits and
                    // other characters only, as it does in file names built by setSaveName.
                    i.putExtra("DATE", mDateView.getText().toString().replace("/",""));
                    i.putStringArrayListExtra("LIST", imageList);
                    i.putStringArrayListExtra("IDLIST", idList);
                    i.putStringArrayListExtra("NAME", nameList);
                    startActivity(i);
                    
                }
            }
        });
        
        mDateView.setText(mDateString);
    }

    
    /**
     * 個々の写真のダウンロード時のファイル名を設定する
     * @param p
     */
    private void setSaveName(PhotoItem p){
        
        StringBuffer folderName = new StringBuffer();
        // Name parts: the album date with slashes removed, then the photo's id, then its image id,
        // joined by underscores.
        folderName.append(mDateView.getText().toString().replace("/",""));
        folderName.append("_");
        folderName.append(p.getId());
        folderName.append("_");
        folderName.append(p.getImageId());
        
        // The template holds exactly one "0", so replace swaps only that character. Example: ids 7
        // and "42" give happilyPhoto_<date digits>_7_42.jpg.
        String fname=("happilyPhoto_0.jpg").replace("0",folderName.toString());
        
        p.setSaveName(fname);
        
    }
    
    
    /* (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        outState.putInt(KEY_SAVE_SID, mSid);
        outState.putInt(KEY_SAVE_POS, mPos);
        
        outState.putString(KEY_SAVE_DATE, mDateString);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onCreate, so saved values overwrite the ones onCreate read from the
        // Intent or the application object.
        super.onRestoreInstanceState(savedInstanceState);
        
        mSid   = savedInstanceState.getInt(KEY_SAVE_SID);
        mPos   = savedInstanceState.getInt(KEY_SAVE_POS);
        
        mDateString = savedInstanceState.getString(KEY_SAVE_DATE);
    }


    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        // Any exception from reading the push mode is printed and ignored, so setting the mode and
        // logging in still run.
        try{
             Utility.getPushMode(this);
        }catch(Exception e){
            e.printStackTrace();
        }
        
        Utility.setPushMode(this, Utility.PUSH_MODE);
        
        Utility.restoreHappily(this);
        
        Utility.loginHappily(this);
        
        // A first resume, or any resume after a failed load, starts a new request; once a list is
        // held, the grid is rebound to it without a network call.
        if(mPhotoList == null){
            mPhoto = new Lib_Photo(this);
            startPhotoRequest();
        }else{
            PhotoAdapter adapter = new PhotoAdapter(this, R.layout.gallery_row, mPhotoList);
            mGridView.setAdapter(adapter);
        }
        
        
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy(); 
        
        Utility m = (Utility)this.getApplication();
        
        // The lists are handed to the application object so they outlive this activity.
        m.setAlbumList(mAlbumList);
        m.setPhotoList(mPhotoList);
        
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // キーコードで分岐、KEYCODE_BACKを選択
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // Back in select mode only leaves select mode and clears all marks; outside select
            // mode it closes the gallery.
            if(isSelectMode){
                setAllSelect(false);
                changeSelectMode(isSelectMode);
                return false;
            }else{
                finish();
            }
        }
   
        // Back is handled here; every other key gets the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
    
    /**
     * 設定画面からの戻り
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code are ignored.
        switch(requestCode) {
        case REQUEST_FB_AUTH:
            if(resultCode == Activity.RESULT_OK) {
                // The share button's checks (session, 1 to 5 photos) run again before the dialog.
                mShare.performClick();
            }else{
                //キャンセルや失敗時は何もしない
            }
            break;
        }
    }

    
    /**
     * ボタンパネルの表示を切り替える
     * @param isSelectPanel　パネルの指定
     */
    private void changePanel(boolean isSelectPanel){
        
        // Both branches fade the shown views in and the hidden views out over 200 ms. setFillAfter
        // keeps the final alpha once the animation ends.
        if(isSelectPanel){
            
            // The counter text is refreshed before the panel appears, so it never shows a stale
            // count.
            setViewSelectNum();
            
            AlphaAnimation animation        = new AlphaAnimation(0,1);
            AlphaAnimation animationR       = new AlphaAnimation(1,0);
            
            animation.setFillAfter( true);
            animation.setDuration(200); 
            
            animationR.setFillAfter( true);
            animationR.setDuration(200); 
            
            
            mSelectPanel.startAnimation(animation);
            mCancel.startAnimation(animation);
            
            mBack.startAnimation(animationR);
            mSelect.startAnimation(animationR);
            mSelectNumView.startAnimation(animation);
            mDateView.startAnimation(animationR);
            
            mSelectPanel.setVisibility(View.VISIBLE);
            mCancel.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the back button's space in the layout, while GONE releases the
            // select button's space.
            mBack.setVisibility(View.INVISIBLE);
            mSelect.setVisibility(View.GONE);
            mSelectNumView.setVisibility(View.VISIBLE);
            mDateView.setVisibility(View.GONE);
            
        }else{
            
            AlphaAnimation animation        = new AlphaAnimation(0,1);
            AlphaAnimation animationR       = new AlphaAnimation(1,0);
            
            animation.setFillAfter( true);
            animation.setDuration(200); 
            
            animationR.setFillAfter( true);
            animationR.setDuration(200); 
            
            
            mSelectPanel.startAnimation(animationR);
            mCancel.startAnimation(animationR);
            
            mBack.startAnimation(animation);
            mSelect.startAnimation(animation);
            mSelectNumView.startAnimation(animationR);
            mDateView.startAnimation(animation);
            
            mSelectPanel.setVisibility(View.GONE);
            mCancel.setVisibility(View.GONE);
            mBack.setVisibility(View.VISIBLE);
            mSelect.setVisibility(View.VISIBLE);
            mSelectNumView.setVisibility(View.GONE);
            mDateView.setVisibility(View.VISIBLE);
        }
    }
    
    
    /**
     * 選択されたグリッドのの一覧を取得、ダウンロード開始
     */
    private void startDownloadPhoto(){
        
        List<String>         downList;
        List<String>         nameList;
        Utility m = (Utility)getApplication();
        // Both lists come from the same list and keep the same order, so the i-th URL is saved
        // under the i-th name.
        ArrayList<PhotoItem> p = m.getPhotoList();
        
        downList = makeDownloadList(p);
        nameList = makeNameList(p);
        
        // With nothing selected no task starts and select mode is left unchanged.
        if(downList.size()>0){
            HttpDownloadTask task = new HttpDownloadTask(this, downList,nameList);
            
            try {
                task.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }finally{
                setAllSelect(false);
                changeSelectMode(isSelectMode);
            }
        }
    }
    
    //画像のアップロード開始
    private void startUploadPhoto() {
        
        Utility m = (Utility)getApplication();
        ArrayList<PhotoItem> p = m.getPhotoList();
        // Only the selected photos' URLs are posted, and their count becomes the progress dialog's
        // maximum.
        List<String> dlist=makeDownloadList(p);
        ArrayList<String> alist=new ArrayList<String>(dlist);
        
        
        //アップロード
        this.showUpLoadDialog(dlist.size(),this.getString(R.string.common_facebook));
        String msg = "";
        mExFacebook.doPostUrlImageList(alist, msg,new OnFacebookRequestListener() {

            @Override
            public void onResult(String rtnStr) {
            }

            @Override
            public void onError(FacebookRequestError error) {
                dismissProgress();
                if(error != null){
                    showFbUpLoadErrorDialog(error.getErrorCode());
                }
                resume();
            }

            @Override
            public void onResult(GraphResponse response) {
                // Each successful response adds one step on the handler's thread. Example: with 3
                // photos the third response brings progress to 3 of 3, which closes the bar and
                // shows the completion dialog.
                mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        
                        if(mProgressDialog != null){
                            if(mProgressDialog.isShowing()){
                                mProgressDialog.setProgress(mProgressDialog.getProgress()+1);
                            }
                        }
                        
                        if(mProgressDialog != null){
                            if(mProgressDialog.isShowing()){
                                if(mProgressDialog.getMax() == mProgressDialog.getProgress()){
                                    mProgressDialog.dismiss();
                                    showUpLoadCompleteDialog();
                                }
                            }
                        }
                    }
                });
            }

        });
    }
    
    /**
     * アップロード完了後に呼ばれる（処理なし）
     * @param isPop
     */
    private void turnBack(boolean isPop){
    }
    
    /**
     * 選択されたモノのURLリストを作成し、リストを返す
     * @param list 対象のリスト
     * @return GridViewの選択された項目のリストを返す
     */
    private List<String> makeDownloadList(ArrayList<PhotoItem> list){
        // Selected photos' URLs in list order; an empty list when none are selected.
        List<String> downList = new ArrayList<String>();
        
        for(int i=0;i<list.size();i++){
            if(list.get(i).getSelect()){
                downList.add(list.get(i).getPhotoUrlStr());
            }
        }
        return downList;
    }
    
    /**
     * 選択されたモノのリストを作成し、リストを返す
     * @param list 対象のリスト
     * @return 選択された項目の保存ファイル名のリスト
     */
    private List<String> makeNameList(List<PhotoItem> list){
        // Same traversal order as makeDownloadList, so the two results line up index by index.
        List<String> nameList = new ArrayList<String>();
        
        for(PhotoItem p : list){
            if(p.getSelect()){
                nameList.add(p.getSaveName());
            }
        }
        return nameList;
    }
    
    /**
     * すべてのアイテムを(選択/非選択)する
     * @param select 選択/非選択のフラグ
     */
    private void setAllSelect(boolean select){
        
        Utility m = (Utility)getApplication();
        
        ArrayList<PhotoItem> p = m.getPhotoList();
        
        for(PhotoItem item :p ){
            if(select){
                item.setSelect(true);
                // Selecting all also sets every save name, as a single tap does, so a later
                // download has a name for each photo.
                setSaveName(item);
            }else{
                item.setSelect(false);
            }
        }
        
        // A new adapter is bound so every thumbnail is redrawn with its new frame, then the
        // counter is refreshed.
        PhotoAdapter adapter = new PhotoAdapter(this, R.layout.gallery_row, p);
        mGridView.setAdapter(adapter);
        setViewSelectNum();
        
    }
    
    
    /**
     * 写真一覧の取得リクエストを開始する
     */
    private void startPhotoRequest() {
        
        Utility m = (Utility)getApplication();
        
        mPhoto.setPostParam(
                m.getUid(), 
                m.getPass(), 
                "YOUR_API_KEY", 
                Utility.URL_ROOT + "imagelist/");
        
        // The album id is passed as a string; the two leading zeros are passed as they stand.
        mPhoto.setPhotoParam(0, 0, String.valueOf(mSid));
        
        // The loading spinner stays up until photoResult dismisses it, whatever the result code.
        mDialog = createDialog(DIALOG_ID_LOADING);
        mDialog.show();
        
        mPhoto.startRequest();
    }
    
    
    /**
     * IDに応じたダイアログを生成する
     * @param id ダイアログを特定するInt
     * @return 生成したDialog
     */
    private Dialog createDialog(int id){
        
        Dialog retdialog = null;
        final Activity activity = this;
        
        switch(id){
        case DIALOG_ID_LOADING:
            // Cancelable, so back closes the spinner before the result arrives.
            ProgressDialog progdlg = new ProgressDialog(this);
            progdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progdlg.setCancelable(true);
            progdlg.setMessage(this.getString(R.string.gallery_dialog_loading));
            retdialog = progdlg;
            break;
            
        case DIALOG_ID_FAILED:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setMessage(this.getString(R.string.gallery_dialog_faild));
            
            // A null listener still closes the dialog on tap, because AlertDialog buttons dismiss
            // the dialog by default.
            builder.setPositiveButton(this.getString(R.string.gallery_dialog_faild_btn), null);
                                      
            retdialog = builder.create();
            break;
            
        case DIALOG_ID_ERROR:
            AlertDialog.Builder errbuilder = new AlertDialog.Builder(this);
            
            errbuilder.setMessage(this.getString(R.string.gallery_dialog_error));
            errbuilder.setPositiveButton(this.getString(R.string.gallery_dialog_error_btn), null);
            
            retdialog = errbuilder.create(); 
            break;
            
        case DIALOG_ID_DOWNLOAD:
            
            AlertDialog.Builder saveDialog = new AlertDialog.Builder(this);
            saveDialog.setTitle(this.getString(R.string.gallery_dialog_download_title));
            saveDialog.setMessage(this.getString(R.string.gallery_dialog_download_message));
            // Not cancelable, so only the two buttons close it.
            saveDialog.setCancelable(false);
            saveDialog.setIcon(android.R.drawable.ic_dialog_alert);
            saveDialog.setPositiveButton(this.getString(R.string.gallery_dialog_download_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // ストレージ権限の確認（リクエストコード1020）
                    if (FileUtils.checkBeforeSave(activity, 1020)) {
                        startDownloadPhoto();
                    }
                }
            });
            saveDialog.setNegativeButton(this.getString(R.string.gallery_dialog_download_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                }
            });
            retdialog = saveDialog.create();
            break;
            
        case DIALOG_ID_SHARE:
            
            AlertDialog.Builder shareDialog = new AlertDialog.Builder(this);
            shareDialog.setTitle(this.getString(R.string.gallery_dialog_share_title));
            shareDialog.setMessage(this.getString(R.string.gallery_dialog_share_message));
            shareDialog.setCancelable(false);
            shareDialog.setIcon(android.R.drawable.ic_dialog_alert);
            shareDialog.setPositiveButton(this.getString(R.string.gallery_dialog_share_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The selection is posted as it is; the share button's checks have already
                    // limited it to 1 to 5 photos.
                    startUploadPhoto();
                }
            });
            shareDialog.setNegativeButton(this.getString(R.string.gallery_dialog_share_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                }
            });
            retdialog = shareDialog.create();
            break;
            
            case DIALOG_ID_FACEBOOK:
                
                AlertDialog.Builder fbDialog = new AlertDialog.Builder(this);
                fbDialog.setTitle(this.getString(R.string.gallery_dialog_fb_title));
                fbDialog.setMessage(this.getString(R.string.gallery_dialog_fb_message));
                fbDialog.setCancelable(false);
                fbDialog.setIcon(android.R.drawable.ic_dialog_alert);
                fbDialog.setPositiveButton(this.getString(R.string.gallery_dialog_fb_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //設定ページを読み込む
                        Intent it=new Intent(getApplication(), SettingActivity.class);
                        it.putExtra("AUTH", SettingActivity.ACTION_FB_AUTH);
                        startActivityForResult(it, REQUEST_FB_AUTH);
                    }
                });
                fbDialog.setNegativeButton(this.getString(R.string.gallery_dialog_fb_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                    }
                });
                retdialog = fbDialog.create();
                break;
        }
        
        return retdialog;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1020: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startDownloadPhoto();
                } else {
                    // permission denied
                    Toast.makeText(this, "保存するには設定アプリのストレージ権限が必要です。", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }
    
    /**
     * Lib_Photoからの取得結果を受け取る
     * @param result 結果コード
     */
    public void photoResult(int result){
        switch(result){
        case Lib_Photo.RESULT_OK:
            OutLog.LOG_D(TAG, "読み込み完了");
            
            if(mDialog != null){
                if(mDialog.isShowing()){
                    mDialog.dismiss();
                }
            }
            
            Utility m = (Utility)this.getApplication();
            
            // The application object gets the new list too, because the selection handlers read it
            // from there.
            m.setPhotoList(mPhoto.getPhotoList());
            m.setSid(mSid);
            
            // Setting this field makes later onResume calls rebind from memory instead of
            // requesting again.
            mPhotoList=mPhoto.getPhotoList();
            
            PhotoAdapter adapter = new PhotoAdapter(this, R.layout.gallery_row, mPhoto.getPhotoList());
            mGridView.setAdapter(adapter);
            
            break;
            
        case Lib_Photo.RESULT_FAILED:
            // A failed or erroring load leaves mPhotoList null and the grid without an adapter; a
            // toast is the only feedback.
            OutLog.LOG_D(TAG, "認証失敗");
            if(mDialog != null){
                if(mDialog.isShowing()){
                    mDialog.dismiss();
                }
            }
            
            Toast.makeText(this, this.getString(R.string.gallery_photo_result_faild), Toast.LENGTH_SHORT).show();
            
            break;
            
        case Lib_Photo.RESULT_ERROR:
            OutLog.LOG_D(TAG, "認証エラー");
            
            if(mDialog != null){
                if(mDialog.isShowing()){
                    mDialog.dismiss();
                }
            }
            
            Toast.makeText(this, this.getString(R.string.gallery_photo_result_error), Toast.LENGTH_SHORT).show();
            break;
            
        default:
            break;
        }
    }
    
    
    /*-----------------------------------------------*
     * select change method.
     *-----------------------------------------------*/
    
    
    /**
     * セレクトモードを切り替える
     * @param isSelect セレクトモードか否か
     */
    private void changeSelectMode(boolean isSelect){
        // The argument is the current mode and the result is its opposite: false enters select
        // mode, true leaves it.
        if(!isSelect){
            isSelectMode=true;
            changePanel(true);
        }else{
            isSelectMode=false;
            changePanel(false);
        }
    }
    
    
    private String makeSelectString(ArrayList<PhotoItem> list){
        
        // Counts selected items and, as a side effect, stores the count in mSelectNum and sets
        // which buttons are enabled.
        int selCount=0;
        for(int i=0;i<list.size();i++){
            if(list.get(i).getSelect()){
                selCount++;
            }
        }
        
        mSelectNum=selCount;
        if(selCount>0){
            mSavePhoto.setEnabled(true);
            mAllSelect.setEnabled(true);
            mUnSelect.setEnabled(true);
            mShare.setEnabled(true);
        }else{
            mSavePhoto.setEnabled(false);
            // Select-all stays enabled in both branches, so it works with nothing selected.
            mAllSelect.setEnabled(true);
            mUnSelect.setEnabled(false);
            mShare.setEnabled(false);
        }
        
        // Label form: the select title, then count and total in full-width brackets. Example: 2 of
        // 10 selected gives （2／10）.
        return mContext.getString(R.string.gallery_title_select)+"（"+selCount+"／"+list.size()+"）";
    }
    

    
    private void setViewSelectNum(){
        Utility m = (Utility)getApplication();
        ArrayList<PhotoItem> p = m.getPhotoList();
        // Always counts over the application object's list, the same list the tap and select-all
        // handlers change.
        mSelectNumView.setText(makeSelectString(p));
    }
    
    /**
     * 進捗状態を表示するダイアログを閉じる
     */
    private void dismissProgress(){
        //進捗状態を表示するダイアログを閉じる
        mHandler.post(new Runnable(){
            @Override
            public void run() {
                if(mProgressDialog != null){
                    if(mProgressDialog.isShowing()){
                        mProgressDialog.dismiss();
                    }
                }
            }
        });
    }
    
    /**
     * アップロードエラー後に呼ばれる（処理なし）
     */
    private void resume(){
        
        
    }
    
    /**
     *画像のアップロード中にダイアログを表示する。
     * @param maxSize 画像数
     * @param message アップロード中メッセージに埋め込む文字列
     */
    private void showUpLoadDialog(int maxSize,String message) {

        // The "%s" placeholder in the message resource is replaced with the service name passed by
        // the caller.
        String msg = this.getText(R.string.dialog_share_photo_uploading_message).toString().replace("%s",message);
        // The field is replaced on each upload; the response callbacks read whichever dialog it
        // holds when they run.
        mProgressDialog = new ProgressDialog(mContext);
        if(mProgressDialog != null){
            mProgressDialog.setTitle(this.getText(R.string.dialog_share_photo_uploading_title).toString());
            mProgressDialog.setMessage(msg);
            // Not cancelable, so back cannot close the bar while responses are still arriving.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setProgress(0);
            // Progress runs from 0 up to the number of photos, and the response handler closes the
            // dialog when the two are equal.
            mProgressDialog.setMax(maxSize);  
            mProgressDialog.show();
        }
    }
    
    /**
     * 画像のアップロード完了時に表示するダイアログ
     */
    private void showUpLoadCompleteDialog() {
        String msg = this.getText(R.string.dialog_share_photo_upload_complete_message).toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(this.getText(R.string.dialog_share_photo_upload_complete_title).toString());
        builder.setMessage(msg);
        builder.setCancelable(true);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        // Both confirming and cancelling call turnBack(true).
        builder.setPositiveButton(this.getText(R.string.dialog_share_photo_upload_confirm_positive).toString(),
                                  new DialogInterface.OnClickListener() {
                                      public void onClick(DialogInterface dialog, int which) {
                                          turnBack(true);
                                      }
                                  });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
                turnBack(true);
            }
        });
        
        builder.create().show();
    }
    
    //facebookエラーダイアログ
    private void showFbUpLoadErrorDialog(int code) {
        String msg = this.getText(R.string.error_dialog_share_fb_album_info_get).toString();
        // The error code replaces "%s" in the message. Example: code 12 appears as the text 12.
        msg = msg.replace("%s", Integer.toString(code));
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(this.getText(R.string.common_confirm).toString());
        builder.setMessage(msg);
        builder.setCancelable(true);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(this.getText(R.string.common_close).toString(), 
                                  new DialogInterface.OnClickListener() {
                                      public void onClick(DialogInterface dialog, int which) {
                                          // Closing the error dialog leads to the completion
                                          // dialog as well.
                                          showUpLoadCompleteDialog();
                                      }
                                  });
        builder.create().show();
    }
}
