/*
 * Lets the user collect up to ten vehicle pictures in a grid, uploading each one as it is picked
 * and returning the uploaded list to the caller. The incoming list gets one trailing entry of type
 * 0 that acts as the add button. Tapping it opens a bottom dialog that starts gallery or camera
 * requests. The results go through CropHelper back into the CropHandler callbacks, then to
 * handlePicUri and uploadPic, and each successful upload is added to the adapter as a type 1
 * entry. Submit sends the adapter's uploaded pictures back under the same "pic_list" key with
 * RESULT_OK.
 */
package com.solnorix.etc.open;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.solnorix.common.dialog.AlertDialogBuilder;
import com.solnorix.common.wiget.FlatButton;
import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.etc.http.task.UploadImageFileTask;
import com.solnorix.etc.model.entities.EtcMultiPicInfo;
import com.solnorix.etc.model.entities.UploadImageFileResponse;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.picture.CropHandler;
import com.solnorix.picture.CropHelper;
import com.solnorix.picture.CropParams;
import com.solnorix.plugincommons.widget.titlebar.BaseTitleBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EnBillCarPicLoadMultiActivity extends BaseActivity implements CropHandler {

    private GridView picGrid;
    private CarPicAdapter picAdapter;
    private ImageView defaultImage;
    private FlatButton submitButton;
    /**
     * Shared with the adapter, which receives this same list instance and edits it through addPic
     * and removePic.
     */
    private List<EtcMultiPicInfo> picList;
    /**
     * Created anew each time the chooser opens; getCropParams hands this current instance to
     * CropHelper.
     */
    private CropParams pictureChooser;
    /**
     * Last picked file path, written by handlePicUri and read later inside the posted Runnable.
     */
    private String imagePath;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy so EtcUtils can track the open activity.
        EtcUtils.addActivity(this);
    }

    @Override protected int getTitleRes() {
        return R.string.bill_apply_supply_pic;
    }

    @Override protected int getLayoutRes() {
        return R.layout.activity_bill_car_multi_pic;
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        EtcUtils.removeActivity(this);
        // Pairs with showChooseDialog, which sets CropHelper.cropHandler to this activity.
        CropHelper.releaseHandler(this);
    }

    @Override protected void bindViews() {
        super.bindViews();
        // Makes finishing through back or the title bar report RESULT_CANCELED; only
        // returnUploadedPics replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);

        submitButton = (FlatButton) findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                returnUploadedPics();
            }
        });
        defaultImage = (ImageView) findViewById(R.id.img_default);
        picGrid = (GridView) findViewById(R.id.grid_pic);
        // The caller may pass back a list this screen returned earlier; when the extra is absent
        // the grid starts with just the add entry.
        picList = (List<EtcMultiPicInfo>) getIntent().getSerializableExtra("pic_list");
        if (null == picList) picList = new ArrayList<>();

        // trailing "add picture" entry
        EtcMultiPicInfo addPic = new EtcMultiPicInfo();
        // Type 0 marks the add placeholder; uploaded pictures are built with type 1 in uploadPic.
        addPic.type = 0;
        picList.add(addPic);
        picAdapter = new CarPicAdapter(activity, picList);

        picAdapter.setAddClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                List<EtcMultiPicInfo> uploadedList = picAdapter.getUploadedPics();
                // With ten uploaded pictures already present, a tap shows the limit toast and
                // opens no chooser, so at most ten can be gathered this way.
                if (null != uploadedList &&  uploadedList.size() >= 10) {
                    Toast.makeText(activity, R.string.bill_max_pic_10_pic, Toast.LENGTH_LONG).show();
                    return;
                }
                // defaultImage is passed to CropHelper as the target view when the pick or camera
                // intent is built.
                showChooseDialog(defaultImage, "carPic.jpg");
            }
        });
        picAdapter.setDeleteClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    // The tapped view's tag must hold the item position; a missing or non-Integer
                    // tag throws, the exception is caught, and no dialog is shown.
                    final int position = (int) v.getTag();
                    applyTheme(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        picGrid.setAdapter(picAdapter);
    }

    /**
     * Asks for confirmation before deleting the picture at the given position; only the right-hand
     * button removes it from the adapter.
     */
    private void applyTheme(final int position) {
        final AlertDialogBuilder dialog = new AlertDialogBuilder(activity, 7);
        dialog.setMessage(getString(R.string.bill_delete_pic))
                .setShowLeftButton(true)
                .setLeftButtonText(getString(R.string.cancel))
                .setButtonTextColor(R.color.c8_blue_color)
                .setRightButtonText(getString(R.string.del))
                .setLeftButtonListener(new AlertDialogBuilder.DialogButtonListener() {
                    @Override public void onClick(AlertDialogBuilder dialogBuilder) {
                        dialog.dismiss();
                    }
                })
                .setRightButtonListener(new AlertDialogBuilder.DialogButtonListener() {
                    @Override public void onClick(AlertDialogBuilder dialogBuilder) {
                        dialog.dismiss();
                        if (null != picAdapter) {
                            // The position was captured when the delete icon was tapped, so it
                            // refers to the list as it was at that moment.
                            picAdapter.removePic(position);
                        }
                    }
                })
                .show();
    }

    @Override protected void bindListeners() {
        super.bindListeners();
        titleBar.setOnBtnClickListener(new BaseTitleBar.ButtonClickListener() {
            @Override public void onLeftBtnClick(View view) {
                finish();
            }

            @Override public void onRightBtnClick(View view) {
            }
        });
    }

    private void uploadPic(String imagePath) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("file", "file://" + imagePath);
        new UploadImageFileTask(this) {
            @Override protected void onSuccess2(UploadImageFileResponse uploadImageFileResponse) {
                super.onSuccess2(uploadImageFileResponse);
                // A null response is treated the same as a failure, and nothing is added to the
                // grid.
                if (null != picAdapter && null != uploadImageFileResponse) {
                    final EtcMultiPicInfo model = new EtcMultiPicInfo();
                    model.type = 1;
                    model.imageUrl = uploadImageFileResponse.imageUrl;
                    model.storeId = uploadImageFileResponse.storeId;
                    picAdapter.addPic(model);
                } else {
                    Toast.makeText(activity, R.string.upload_pic_fail, Toast.LENGTH_LONG).show();
                }
            }

            @Override protected void onFinished() {
                super.onFinished();
                Toast.makeText(activity, R.string.upload_pic_fail, Toast.LENGTH_LONG).show();
            }
        }.executeAsync(new RequestParams(params));
    }

    /**
     * Builds a fresh CropParams for the given file name, then lets the user pick from the gallery
     * (request 127) or take a photo (request 128).
     */
    private void showChooseDialog(ImageView view, String fileName) {
        // CropHelper calls back through this static handler, so onCompressed, onCropped and
        // onError reach this activity.
        CropHelper.cropHandler = this;
        pictureChooser = new CropParams(activity, 0, 0);
        pictureChooser.setFileName(fileName);
        View mChoosePop = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_choose_picture, null);
        final Dialog mChooseDialog = new Dialog(activity, R.style.MyDialog);
        mChooseDialog.setContentView(mChoosePop);
        // Docks the chooser dialog at the bottom of the window.
        mChooseDialog.getWindow().setGravity(Gravity.BOTTOM);
        ImageView imageView = (ImageView) mChoosePop.findViewById(R.id.img_default);
        if (null != imageView) {
            imageView.setImageResource(R.drawable.icon_choose_image);
        }
        mChoosePop.findViewById(R.id.btn_browse)
                .setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        mChooseDialog.dismiss();
                        Intent intent = CropHelper.getPickIntent(activity, pictureChooser, view);
                        startActivityForResult(intent, 127);
                    }
                });
        mChoosePop.findViewById(R.id.btn_take_photo)
                .setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        mChooseDialog.dismiss();
                        Intent intent = CropHelper.openCamera(activity, pictureChooser, view);
                        startActivityForResult(intent, 128);
                    }
                });
        mChoosePop.findViewById(R.id.btn_cancel)
                .setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        mChooseDialog.dismiss();
                    }
                });
        mChooseDialog.show();
    }

    /**
     * Both compressed and cropped results carry the final image URI, so they share one upload
     * path.
     */
    @Override public void onCompressed(Uri uri, String path) {
        handlePicUri(uri);
    }

    @Override public void onCropped(Uri uri, String text) {
        handlePicUri(uri);
    }

    @Override public void onCancel() {

    }

    @Override public void onError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Lets CropHelper start its crop step through this activity so that the result comes back to
     * onActivityResult.
     */
    @Override public void startCropActivity(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    @Override public CropParams getCropParams() {
        return pictureChooser;
    }

    @Override protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 127 to 130 are forwarded to CropHelper, which turns them into CropHandler
        // callbacks; any other code is ignored here.
        switch (requestCode) {
        case 127:
        case 128:
        case 129:
        case 130:
            CropHelper.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    private void handlePicUri(Uri uri) {
        // Keeps the path in a field; if another picture arrives before the Runnable runs, the
        // later path is the one uploaded.
        imagePath = uri.getPath();
        EtcUtils.runOnMainThread(new Runnable() {
            @Override public void run() {
                uploadPic(imagePath);
            }
        });
    }

    private void returnUploadedPics() {
        if (null != picAdapter) {
            final List<EtcMultiPicInfo> list = picAdapter.getUploadedPics();
            final Intent intent = new Intent();
            // A fresh ArrayList is sent, so the caller gets an empty list rather than null when
            // nothing was uploaded.
            final ArrayList<EtcMultiPicInfo> sendList = new ArrayList<>();
            if (null != list && list.size() > 0) {
                sendList.addAll(list);
            }
            intent.putExtra("pic_list", sendList);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
