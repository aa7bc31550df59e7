/*
 * Shows a user's album photos in a three-column grid whose first cell is an add tile, and starts
 * adding a photo. The add tile opens an action sheet. Choosing the camera writes a shot to a new
 * file under root_Path, choosing the gallery opens the system picker, and either resulting file
 * path is sent to PublishActivity as "PREVIEW". The refresh button asks VolleyHelper for the
 * user's info, and the User event that arrives rebuilds the grid and saves the user.
 * outputFilePath is kept in the saved state so a camera result can still be found after the screen
 * is recreated.
 */
package com.obdevio.callwo.me;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.obdevio.callwo.EventBusModel.FileUploadRes;
import com.obdevio.callwo.EventBusModel.FinishMsg;
import com.obdevio.callwo.NetWork.VolleyHelper;
import com.obdevio.callwo.R;
import com.obdevio.callwo.common.BaseFragmentActivity;
import com.obdevio.callwo.common.MainApplication;
import com.obdevio.callwo.model.Album;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.tools.T;
import com.obdevio.callwo.tools.Util;
import com.obdevio.callwo.user.PhotoActivity;
import com.obdevio.callwo.widget.actionsheet.ActionSheet;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AlbumActivity extends BaseFragmentActivity implements ActionSheet.ActionSheetListener {
    private RecyclerView recyclerView;
    private ProgressBar pb;
    /**
     * Grid items: index 0 is always a placeholder Album with id -1101 for the add tile, and the
     * user's photos follow in order, so the photo at grid position p is album entry p - 1.
     */
    private List<Album> mlist;
    private GalleryAdapter adapter;

    /**
     * Side length in pixels of each square cell, a third of the screen width; it is set in
     * onCreate before any holder is created.
     */
    private int width;
    private User user;
    private String outputFilePath;
    /**
     * Folder for camera shots, created by makefolder when external storage is mounted.
     */
    private String root_Path = Environment.getExternalStorageDirectory() + "/Miwo/bitmap/";
    /**
     * Target file for the current camera shot; onActivityResult reads only outputFilePath, which
     * survives recreation, and never this field.
     */
    private File outputFile;
    /**
     * Click handler shared by every add tile. The sheet's tag "相册" is what onOtherButtonClick
     * checks, and its buttons map to index 0 for the camera and 1 for the gallery.
     */
    public View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            setTheme(R.style.ActionSheetStyleIOS7);
            ActionSheet.createBuilder(AlbumActivity.this, getSupportFragmentManager())
                    .setTag("相册")
                    .setCancelButtonTitle("取消")
                    .setOtherButtonTitles("拍照", "从相册选择")
                    .setCancelableOnTouchOutside(true)
                    .setListener(AlbumActivity.this).show();

        }
    };

    @Override
    protected int getContainer() {
        return R.layout.activity_album;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A camera shot in progress when the system recreated this screen is read back from here.
        if (savedInstanceState != null) {
            outputFilePath = savedInstanceState.getString("outputFilePath");
        }
        // Enables the onEventMainThread handlers for User, FileUploadRes and FinishMsg; undone in
        // onDestroy.
        EventBus.getDefault().register(this);
        recyclerView = (RecyclerView) findViewById(R.id.album_list);
        recyclerView.setBackgroundColor(getResources().getColor(R.color.white));
        recyclerView.setHasFixedSize(true);
        pb = (ProgressBar) findViewById(R.id.album_pb);
        // Three columns, which matches width being a third of the screen.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        // Required: the grid building and the refresh check read user without null checks.
        user = (User) getIntent().getSerializableExtra("user");
        getNavigator()
                .setBackspaceOn().setRightButton("选择",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The right button hands the same User to the editing screen, where photos
                        // are chosen for deletion.
                        Intent intent = new Intent(AlbumActivity.this, AlbumEditActivity.class);
                        intent.putExtra("user", user);
                        startActivity(intent);
                    }
                })
                .setTitle(getString(R.string.title_activity_album));

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // For example, a 1080-pixel-wide screen gives 360-pixel cells.
        width = metrics.widthPixels / 3;

        // Creates the capture folder up front so the camera option has a place to write.
        makefolder();
        mlist = new ArrayList<Album>();
        // onBindViewHolder recognises the add tile only by this id.
        mlist.add(new Album(-1101));
        if (user.album != null) {
            mlist.addAll(user.album);
        }
        adapter = new GalleryAdapter(mlist);
        recyclerView.setAdapter(adapter);
        // Refresh shows the spinner and requests the user info with the stored token;
        // onEventMainThread(User) hides the spinner again.
        getNavigator().setFaButton(R.id.refresh_album, "\uf021", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pb.setVisibility(View.VISIBLE);
                VolleyHelper.getHelper(AlbumActivity.this).getUserInfo(Util.getUserToken(AlbumActivity.this));
            }
        });
    }

    public void makefolder() {
        // Without mounted storage, only a toast is shown and no folder is made; mkdirs also
        // creates any missing parent folders.
        if (!Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED))
            T.showShort(this, "请插入sd卡");
        else {
            File file = new File(root_Path);
            if (!file.exists())
                file.mkdirs();
        }
    }

    public void onEventMainThread(User event) {
        // The spinner is hidden for any User event, including failed or unrelated ones.
        pb.setVisibility(View.INVISIBLE);
        // Only a successful response (code 1) for this same user replaces the shown data.
        if (event != null && event.getCode() == 1 && event.getUserId() == user.getUserId()) {
            user = event;
            Gson gson = new Gson();
            gson.toJson(user);
            Util.saveUserInfo(this, user);
            // The list is rebuilt from scratch with the add tile first, which keeps the
            // position-minus-one rule for PhotoActivity indexes.
            mlist = new ArrayList<Album>();
            mlist.add(new Album(-1101));
            if (user.album != null) {
                mlist.addAll(user.album);
            }
            adapter = new GalleryAdapter(mlist);
            // Passing true to swapAdapter removes and recycles the current cells, so none keep
            // views bound to the old list.
            recyclerView.swapAdapter(adapter, true);
        }
    }

    /**
     * Reports an upload result: code 1 shows a success toast and any other code shows the server's
     * message; a null event is ignored.
     */
    public void onEventMainThread(FileUploadRes event) {
        if (event != null) {
            if (event.getCode() == 1) {
                T.showShort(this, "上传成功");
            } else {
                T.showShort(this, event.getMessage());
            }
        }
    }

    public void onEventMainThread(FinishMsg event) {
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending camera file path across recreation; onCreate reads it back.
        outState.putString("outputFilePath", outputFilePath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops events from reaching a destroyed screen.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

    }

    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        if (actionSheet != null) {
            if (actionSheet.getTag().equalsIgnoreCase("相册")) {
                switch (index) {
                    case 0:
                        if (!Environment.getExternalStorageState()
                                .equals(Environment.MEDIA_MOUNTED))
                            T.showShort(this, "请插入sd卡");
                        else {
                            try {
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // Each shot gets a new file named after the current time in
                                // milliseconds: root_Path, then the millisecond count, then
                                // ".jpg". Shots therefore don't overwrite each other.
                                outputFilePath = root_Path
                                        + System.currentTimeMillis()
                                        + ".jpg";
                                outputFile = new File(outputFilePath);
                                if (!outputFile.exists()) {
                                    // An empty file is created first. If that fails, the
                                    // IOException below shows a toast and the camera is not
                                    // started.
                                    outputFile.createNewFile();
                                }
                                // The camera writes the picture to this file URI, and request code
                                // 1 routes the result to the camera branch of onActivityResult.
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outputFile));
                                startActivityForResult(intent, 1);
                            } catch (IOException e) {
                                e.printStackTrace();
                                T.showShort(this, "无法拍照");
                            }
                        }
                        break;
                    case 1:
                        // Request code 2 routes the picked image to the gallery branch.
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                        photoPickerIntent.setType("image/*");
                        startActivityForResult(photoPickerIntent, 2);
                        break;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 1 is the camera and 2 the gallery. Code 3, used for PublishActivity, and
        // any result other than OK are ignored here.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // The path comes from the field, which is restored from saved state if the screen
                // was recreated while the camera was open.
                File file = new File(outputFilePath);
                // Only an existing file is forwarded to PublishActivity.
                if (file.exists()) {
                    Intent intent = new Intent(AlbumActivity.this, PublishActivity.class);
                    intent.putExtra("PREVIEW", outputFilePath);
                    startActivityForResult(intent, 3);
                }
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                // A gallery result must carry a content URI; without one the user sees a
                // missing-image toast.
                Uri uri = data.getData();
                if (uri != null) {
                    ContentResolver cr = getContentResolver();
                    // Of these columns, only DATA, the image's file path, is used below.
                    String[] columns = {Images.ImageColumns._ID,
                            Images.ImageColumns.TITLE,
                            Images.ImageColumns.DATA,
                            Images.ImageColumns.MIME_TYPE,
                            Images.ImageColumns.SIZE};
                    // The cursor is closed on every branch that receives one.
                    Cursor cur = cr.query(uri, columns, null, null, null);
                    // A null cursor or an empty result means the image can't be found.
                    if (cur != null && cur.moveToFirst()) {
                        cur.getInt(cur.getColumnIndex(Images.ImageColumns._ID));
                        // DATA can be null when the provider has no file for the image; that case
                        // and a path to a missing file both show the toast.
                        String path = cur.getString(cur.getColumnIndex(Images.ImageColumns.DATA));
                        if (path != null) {
                            File file = new File(path);
                            if (file.exists()) {
                                Intent intent = new Intent(AlbumActivity.this, PublishActivity.class);
                                intent.putExtra("PREVIEW", path);
                                startActivityForResult(intent, 3);
                            } else {
                                T.showShort(this, "图片不存在");
                            }
                        } else {
                            T.showShort(this, "图片不存在");
                        }
                        cur.close();
                    } else {
                        if (cur != null) {
                            cur.close();
                        }
                        T.showShort(this, "图片不存在");
                    }
                } else {
                    T.showShort(this, "图片不存在");
                }
            }
        }
    }

    public class GalleryViewHolder extends RecyclerView.ViewHolder {

        public ImageView img;


        /**
         * Sizes the photo as a square with width on each side so three cells fill a row. The cast
         * requires the photo's parent in the layout to be a RelativeLayout.
         */
        public GalleryViewHolder(View v) {
            super(v);
            img = (ImageView) v.findViewById(R.id.album_photo);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) img.getLayoutParams();
            params.width = width;
            params.height = width;
            img.setLayoutParams(params);
        }
    }


    public class GalleryAdapter extends RecyclerView.Adapter<GalleryViewHolder> {
        /**
         * This is the list object the activity held when the adapter was made; a refresh makes a
         * new list and a new adapter rather than changing this one.
         */
        List<Album> mlist;

        public GalleryAdapter(List<Album> mlist) {
            this.mlist = mlist;
        }

        /**
         * 此方法返回自定义的ViewHolder，避免了ListView中convertView的使用判断，返回的ViewHolder对象会被自动缓存
         */
        @Override
        public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_album_other, parent, false);
            GalleryViewHolder holder = new GalleryViewHolder(v);
            return holder;
        }

        @Override
        public void onBindViewHolder(final GalleryViewHolder holder, final int position) {
            // The add text shows only on the placeholder cell and must be hidden on photos, since
            // cells are reused.
            holder.itemView.findViewById(R.id.album_add_text).setVisibility(
                    mlist.get(position).album_id == -1101 ? View.VISIBLE : View.GONE);
            if (mlist.get(position).album_id == -1101) {
                ImageLoader.getInstance().displayImage(
                        "drawable://2130837572",
                        holder.img,
                        MainApplication.getInstance().picOptions);
                // The add tile opens the action sheet through the shared listener.
                holder.img.setOnClickListener(listener);
                holder.img.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                        R.drawable.addpicture));
            } else {
                String url = mlist.get(position).url;
                // Photos without a URL get no image and no click listener, not even a recycled
                // cell's.
                if (url != null) {
                    ImageLoader.getInstance().displayImage(
                            url,
                            holder.img,
                            MainApplication.getInstance().picOptions);
                    // Worked example: grid position 1 is the first photo, so PhotoActivity gets
                    // index 0 along with the whole user in the "USER" bundle.
                    holder.img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(AlbumActivity.this, PhotoActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("USER", user);
                            intent.putExtra("DATA", bundle);
                            intent.putExtra("position", position - 1);
                            startActivity(intent);
                        }
                    });

                } else {
                    ImageLoader.getInstance().cancelDisplayTask(holder.img);
                    holder.img.setImageDrawable(null);
                    holder.img.setOnClickListener(null);
                }
            }
        }

        @Override
        public int getItemCount() {
            // The count includes the add tile, so an empty album still shows one cell.
            return mlist.size();
        }
    }
}
