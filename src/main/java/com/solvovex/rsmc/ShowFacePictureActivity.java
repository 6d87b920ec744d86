/*
 * Shows a saved face photo and uploads it for verification. onCreate decodes the file named by the
 * path extra; the upload button encodes that bitmap as base64 JPEG and passes it, with the
 * identifier from querySfzhm, to an UploadId built with this activity as its ReviewJs. The
 * inRenzheng flag and a non-cancelable progress dialog stay set until returnJs clears both and
 * moves to a success or failure screen, finishing this one.
 */
package com.solvovex.rsmc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ShowFacePictureActivity extends Activity implements View.OnClickListener, ReviewJs {
    private String TAG = "ShowFacePictureActivity";
    TextView quite;
    TextView picUpload;
    String picPath;
    ImageView face;
    Bitmap bitmap;
    MyDatabaseHelper dbHelper;
    UploadId uploadImage = new UploadId(this);
    String username = "";
    String password = "";
    /**
     * True from the start of an upload until returnJs runs; while set, further upload taps only
     * show a toast.
     */
    boolean inRenzheng;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showface);
        picPath = getIntent().getStringExtra("path");
        Log.d(TAG, "image path : " + picPath);
        picUpload = findViewById(R.id.pic_upload);
        quite = findViewById(R.id.pic_quite);
        face = findViewById(R.id.face);

        dbHelper = new MyDatabaseHelper(ShowFacePictureActivity.this,"sixxcx.db3",1);
        dbHelper.getReadableDatabase();
        quite.setOnClickListener(this);
        picUpload.setOnClickListener(this);
        // Without a path, bitmap stays null and the upload button only shows an error toast.
        if (picPath == null) {
            Toast.makeText(this, "图片保存失败!", Toast.LENGTH_SHORT).show();
        } else {
            bitmap = BitmapFactory.decodeFile(picPath);
            face.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pic_upload:
                if(inRenzheng) {
                    Toast.makeText(this, "图片认证中...!", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (bitmap == null) {
                    Toast.makeText(this, "图片保存失败!", Toast.LENGTH_SHORT).show();
                    break;
                }

                showDialog();
                inRenzheng = true;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Quality 100 re-encodes the decoded bitmap, so the uploaded JPEG can differ in
                // size from the file on disk.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] bytes = baos.toByteArray();
                // DEFAULT inserts line breaks into the base64 text.
                byte[] encode = Base64.encode(bytes, Base64.DEFAULT);
                String imageData = new String(encode);
                Log.d(TAG,
                        "bitmap : size width : " + bitmap.getWidth() + " height : " + bitmap.getHeight()
                        + "\narray size : " + bytes.length
                        + "\nencoded array size : " + encode.length
                        + "\nbase64 length : " + imageData.length());
                String sfzhm = querySfzhm(dbHelper.getReadableDatabase());
                Toast.makeText(this, "开始上传认证照片", Toast.LENGTH_SHORT).show();
                // Any return value is ignored; the dialog and flag are cleared only in returnJs.
                uploadImage.uploadImageInfo(imageData,sfzhm,"0");
                try {
                    baos.close();
                } catch(IOException e) {

                }
                break;
            case  R.id.pic_quite:
                finish();
                break;
            default:break;
        }

    }
    /**
     * Like the lookup in ResultActivity, but also stores password; with no rows username becomes
     * empty while password keeps its previous value.
     */
    public String querySfzhm(SQLiteDatabase db){
        Cursor c = db.rawQuery("select * from userinfo  order by logontime desc",new String[]{});
        if(c.moveToFirst()){
            int columnIndex = c.getColumnIndex("username");
            int pwdColumn = c.getColumnIndex("password");
            username = c.getString(columnIndex);
            password = c.getString(pwdColumn);
            }else {
                username = "";
            }
        c.close();
        return username;
    }

    @Override
    public Boolean returnJs(boolean isSuccess , String flag, String reason){
        if(isSuccess) {
            //认证成功
            hideDialog();
            inRenzheng = false;
            startActivity(new Intent(ShowFacePictureActivity.this,SuccessActivity.class));
            finish();
        } else {
            //认证失败
            Intent intent;
            if("2".equals(flag)){
                // 超出次数限制
                intent = new Intent(this, FailTimeLimitActivity.class);
            } else {
                intent = new Intent(this, FailActivity.class);
            }
            hideDialog();
            inRenzheng = false;
            startActivity(intent);
            finish();
        }
        return true;
    }
    /**
     * Non-cancelable, so back can't dismiss it during an upload; each call creates a new dialog.
     */
    public void showDialog(){
        progressDialog = new ProgressDialog(ShowFacePictureActivity.this);
        progressDialog.setMessage("照片认证中,请稍后...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    /**
     * The null check covers returnJs arriving before any dialog was shown.
     */
    public void hideDialog(){
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
