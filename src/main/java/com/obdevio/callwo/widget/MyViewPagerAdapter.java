package com.obdevio.callwo.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obdevio.callwo.common.MainApplication;
import com.obdevio.callwo.model.Album;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.user.PhotoActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Endless pager over a user's album photos: page n shows photo n % size. Tapping a photo opens
 * PhotoActivity at that photo.
 */
public class MyViewPagerAdapter extends PagerAdapter {

    private Context context;
    private List<Album> albums;
    private User user;

    public MyViewPagerAdapter(Context context, List<Album> albums, User user) {
        this.context = context;
        this.albums = albums;
        this.user = user;
    }

    public void setUser(User user) {
        this.user = user;
        // A user without photos keeps the pages already shown (the placeholder).
        if (user.album != null && user.album.size() > 0) {
            this.albums = user.album;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return albums == null || albums.size() == 0 ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final int index = position % albums.size();
        final Album album = albums.get(index);
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoader.getInstance().displayImage(album.url, imageView, MainApplication.getInstance().picOptions);
        // The placeholder page (album id -1) opens nothing.
        if (album.album_id != -1) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, PhotoActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("USER", user);
                    intent.putExtra("DATA", bundle);
                    intent.putExtra("position", index);
                    context.startActivity(intent);
                }
            });
        }
        container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
