package jp.co.minefen.happilyPhotoViewer;

import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 *
 * 画像一覧用ViewHolderクラス
 *
 */
class ViewHolder {

    /** ImageView */
    ImageView imageView;

    /** selectButton */
    ImageView selectView;
    /** ProgressBar */
    ProgressBar progressBar;

}
