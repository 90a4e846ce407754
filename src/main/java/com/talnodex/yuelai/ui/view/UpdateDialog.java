/*
 * Shows an update prompt with the version and text from an UpdateBean. The submit button opens a
 * non-APK link through a browser chooser. For an APK link it swaps to the progress layout and
 * downloads the file on a background thread to the path from QUtils.getApkPath. Progress
 * percentages are pushed to QRocketProgressBar via runOnUiThread. On success the "main" handler
 * gets message 1012. On failure a forced update sends 1013 and any other update shows a toast;
 * both outcomes dismiss the dialog. Forced updates hide the close icon, and back finishes the host
 * activity unless a download is running. Dismissal interrupts the download thread.
 */
package com.talnodex.yuelai.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.talnodex.yuelai.R;
import com.talnodex.yuelai.bean.UpdateBean;
import com.talnodex.yuelai.utils.QUtils;
import com.talnodex.yuelai.utils.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UpdateDialog extends Dialog implements DialogInterface.OnDismissListener, DialogInterface.OnKeyListener {
    private final QRocketProgressBar progressBar;
   private Activity activity;
   /**
    * Written on the download thread and read on the UI thread by onKey; it is true from the start
    * of the download until it completes or fails.
    */
   private boolean isDownload;
    private UpdateBean model ;

    public UpdateDialog(Activity activity, UpdateBean model) {
        super(activity, R.style.AlertDialogStyle);
        this.model = model;
        this.activity = activity;
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_update, null);
        ConstraintLayout layoutFirst = view.findViewById(R.id.dialogUpdate_layout_first);
        ConstraintLayout layoutSecond = view.findViewById(R.id.dialogUpdate_layout_second);
        ImageView ivCancel = view.findViewById(R.id.dialogUpdate_iv_cancel);
        float radius = QUtils.Companion.dip2px(activity, 12);
        GradientDrawable drawable = new GradientDrawable();
        // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the bottom corners are rounded.
        drawable.setCornerRadii(new float[]{0, 0, 0, 0, radius, radius, radius, radius});
        drawable.setColor(ResourcesCompat.getColor(activity.getResources(), R.color.white, null));
        layoutFirst.setBackground(drawable);
        progressBar = view.findViewById(R.id.dialogUpdate_pb);
        TextView tvVersionName = view.findViewById(R.id.dialogUpdate_tv_versionName);
        tvVersionName.setText(activity.getResources().getString(R.string.update_version_name,"v" + model.getVer()));
        TextView tvContent = view.findViewById(R.id.dialogUpdate_tv_content);
        tvContent.setText(model.getText());
        TextView btSubmit = view.findViewById(R.id.dialogUpdate_bt_submit);
        btSubmit.setBackground(QUtils.Companion.getGradientDrawable(activity,20,R.color.theme_color));
        btSubmit.setOnClickListener(v -> {
            download(activity, model, layoutFirst, layoutSecond, ivCancel);
        });
        ivCancel.setOnClickListener(v -> {
            dismiss();
        });
        // A forced update gives no way to close the dialog from its own UI.
        ivCancel.setVisibility(model.isForce() ? View.GONE : View.VISIBLE);
        setContentView(view);
        setOnDismissListener(this);
        setCanceledOnTouchOutside(false);
        // The back-key handling is installed only for forced updates.
        if (model.isForce()){
            setOnKeyListener(this);
        }
    }
    private Thread thread;
    private void download(Activity activity, UpdateBean model, ConstraintLayout layoutFirst, ConstraintLayout layoutSecond, ImageView ivCancel) {
        if (TextUtils.isEmpty(model.getDownurl())) {
            ToastUtils.Companion.showMessage(activity,"下载地址为空");
            return;
        }
       String url = model.getDownurl();
        // The check passes only when the last four characters are ".apk", as in ".../app.apk"; a
        // URL with a query after the extension goes to the browser branch.
        String ext = url.substring(url.length() - 4);
        if (!ext.contains(".apk")){
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // If no activity can handle the view intent, nothing is launched and the dialog stays
            // as it is.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                intent.resolveActivity(activity.getPackageManager());
                activity.startActivity(Intent.createChooser(intent, "请选择浏览器"));
            }
            return;
        }
        // The layouts are swapped and the close icon is hidden before the thread starts, so the
        // user sees progress immediately.
        layoutFirst.setVisibility(View.GONE);
        layoutSecond.setVisibility(View.VISIBLE);
        ivCancel.setVisibility(View.GONE);
        thread = new Thread(() -> {
            try {

                //根据url获取response
                isDownload = true;
                InputStream is = null;
                FileOutputStream os = null;
                OkHttpClient httpClient = new OkHttpClient.Builder().build();
                final Request request = new Request.Builder()
                        .url(model.getDownurl())
                        .get()
                        .build();
                Response response = httpClient.newCall(request).execute();
                //通过response获取输入流
                is = response.body().byteStream();
                long contentLength = response.body().contentLength();
                File file = new File(QUtils.Companion.getApkPath(getContext()));
                if (file.exists()) {
                    // Any earlier file at the same path is removed before writing.
                    file.delete();
                }
                //输出流
                os = new FileOutputStream(file);
                //一个byte[]数组用来存放每次读取到的内容
                int len = 0;
                int total = 0;
                byte[] bytes = new byte[1024];
                while ((len = is.read(bytes)) != -1) {
                    os.write(bytes, 0, len);
                    total += len;
                    // For example, 512000 of 2048000 bytes gives 0.25, shown as 25.
                    float p = (total * 1.0f) / contentLength;
                    // One UI update is posted for each chunk read; p is a fresh local each
                    // iteration, so the lambda captures that chunk's value.
                    activity.runOnUiThread(() -> {
                        progressBar.setCurrent((int) (p * 100));
                    });
                }
                os.flush();
                is.close();
                os.close();
                System.out.println("下载完成*******************************************************");
                // Signals completion to the handler registered under "main".
                QUtils.handlers.get("main").sendEmptyMessage(1012);
                // Cleared before the dismiss is posted, so back handling is re-enabled.
                isDownload = false;
                activity.runOnUiThread(() -> {
                    dismiss();
                });
            } catch (Exception ex) {
                ex.printStackTrace();
                isDownload = false;
                activity.runOnUiThread(() -> {
                    dismiss();
                    if (model.isForce()) {
                        QUtils.handlers.get("main").sendEmptyMessage(1013);
                    } else {
                        Toast.makeText(activity, "下载失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        thread.start();
    }

    public void onShow() {
        super.show();
        Window window = getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        // The dialog width is set to 88.6% of the screen width, centred.
        lp.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.886f);
        window.setAttributes(lp);
    }

    public boolean isDownloading() {
        return isDownload;
    }


    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean backReleased = isBackReleased(keyCode, event);
        // Acts only on the back key's release during a forced update with no download running;
        // returning false leaves every other key to default handling.
        if (backReleased && model.isForce() && !isDownloading()) {
            activity.finish();
            return true;
        } else {
            return false;
        }
    }

    private boolean isBackReleased(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // The interrupt is sent only while the download thread is still running.
        if (thread != null && thread.isAlive()){
            thread.interrupt();
        }
    }
}
