/*
 * Lets the user mark album photos and delete them. The grid shows user.album itself, so tapping a
 * cell flips that Album's selected flag and rebinds the cell to show or hide the mask. The delete
 * button removes every selected entry from that list and refreshes the grid. It then posts the
 * changed User on the EventBus and sends the removed ids to the server with removePhoto. A
 * FinishMsg closes the screen.
 */
package com.obdevio.callwo.me;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdevio.callwo.EventBusModel.FinishMsg;
import com.obdevio.callwo.R;
import com.obdevio.callwo.common.ApiAjaxCallback;
import com.obdevio.callwo.common.BaseFragmentActivity;
import com.obdevio.callwo.common.MainApplication;
import com.obdevio.callwo.common.Utility;
import com.obdevio.callwo.model.Album;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.tools.T;
import com.obdevio.callwo.widget.multichoicegrid.GridViewCompat;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

public class AlbumEditActivity extends BaseFragmentActivity
{
    private RecyclerView recyclerView;
    private List<Album> mlist;
    private GalleryAdapter adapter;
    /**
     * Cell side in pixels, a third of the screen width, used by every holder.
     */
    private int width;
    private User user;
    private GridViewCompat gridView;

    @Override
    protected int getContainer()
    {
        return R.layout.activity_album_edit;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // Required: user.album is read below without a null check on user.
        user = (User) getIntent().getSerializableExtra("user");
        recyclerView = (RecyclerView) findViewById(R.id.photo_list);
        recyclerView.setBackgroundColor(getResources().getColor(R.color.white));
        recyclerView.setHasFixedSize(true);
        GridLayoutManager layoutManager=new GridLayoutManager(this,3);
        recyclerView.setLayoutManager(layoutManager);
        getNavigator()
                .setBackspaceOn().setRightButton("取消", new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Cancel leaves the screen without deleting anything.
                back();
            }
        }).setTitle(getString(R.string.title_activity_album));

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // For example, a 720-pixel-wide screen gives 240-pixel cells.
        width = metrics.widthPixels / 3;

        if (user.album != null)
        {
            // This aliases the user's own list, so the removals below change user itself before it
            // is posted.
            mlist = user.album;
        } else
        {
            // With no album the grid is empty, and the delete button only shows the at-least-one
            // toast.
            mlist = new ArrayList<Album>();
        }
        adapter = new GalleryAdapter(mlist);
        recyclerView.setAdapter(adapter);

        // Delete button: collects the ids of the selected photos and removes them locally before
        // calling the server.
        getNavigator().setFaButton(R.id.delete_album, "\uf014", new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (mlist != null)
                {
                    JSONArray ja = new JSONArray();

                    // Removing through the iterator is what allows deleting while walking the
                    // list; calling remove on the list here would throw
                    // ConcurrentModificationException.
                    for (Iterator<Album> iterator = mlist.iterator();
                         iterator.hasNext(); )
                    {
                        Album album = iterator.next();
                        if (album.isSelected())
                        {
                            // For example, selected albums with ids 5 and 9 give the array [5,9],
                            // and both leave the grid.
                            ja.put(album.album_id);
                            iterator.remove();
                        }
                    }
                    if (ja.length() > 0)
                    {
                        if (adapter != null)
                        {
                            // A full refresh is used because removals can shift many positions at
                            // once.
                            adapter.notifyDataSetChanged();
                        }
                        // Posted right away, before the server answers, with the removed photos
                        // already gone from the user's album list.
                        EventBus.getDefault().post(user);
                        getApi().removePhoto(ja, new ApiAjaxCallback(AlbumEditActivity.this)
                        {
                            @Override
                            public void onResult(String result)
                            {
                                // Success only shows a toast, since the list was already updated.
                                Utility.showToast(AlbumEditActivity.this, "删除成功", true);
                            }

                            @Override
                            public void onFail(String result)
                            {

                            }
                        });
                    }
                    else
                    {
                        // When nothing is selected, no request and no event are sent.
                        T.showShort(AlbumEditActivity.this, "至少选择一张照片");
                    }
                }
            }
        });
    }

    public void onEventMainThread(FinishMsg event)
    {
        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Holds a square photo and a mask of the same size; the mask marks a selected cell.
     */
    public class GalleryViewHolder extends RecyclerView.ViewHolder
    {

        public ImageView img;
        public ImageView mask;

        public GalleryViewHolder(View v)
        {
            super(v);
            img = (ImageView) v.findViewById(R.id.album_photo);
            mask = (ImageView) v.findViewById(R.id.album_mask);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) img.getLayoutParams();
            params.width = width;
            params.height = width;
            img.setLayoutParams(params);
            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) mask.getLayoutParams();
            params2.width = width;
            params2.height = width;
            mask.setLayoutParams(params2);
            // The whole cell is the tap target, not just the photo.
            v.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    // getAdapterPosition gives the cell's current position, which stays correct
                    // after earlier removals shift the list. It has none until the layout after a
                    // delete has run, and the tap is then ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION)
                    {
                        return;
                    }
                    // Flips the flag stored on the Album itself, so the flag survives scrolling
                    // and is what the delete button reads.
                    if (mlist.get(getAdapterPosition()).isSelected())
                    {
                        mlist.get(getAdapterPosition()).setIsSelected(false);
                    } else
                    {
                        mlist.get(getAdapterPosition()).setIsSelected(true);
                    }
                    if (adapter != null)
                    {
                        // Rebinds only this cell, which shows or hides its mask.
                        adapter.notifyItemChanged(getAdapterPosition());
                    }
                }
            });
        }
    }


    public class GalleryAdapter extends RecyclerView.Adapter<GalleryViewHolder>
    {
        /**
         * Same list object as the activity's mlist, so this adapter reads both the holder's
         * toggles and the delete button's removals.
         */
        List<Album> mlist;

        public GalleryAdapter(List<Album> mlist)
        {
            this.mlist = mlist;
        }

        /**
         * 此方法返回自定义的ViewHolder，避免了ListView中convertView的使用判断，返回的ViewHolder对象会被自动缓存
         */
        @Override
        public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_album_delete, parent, false);
            GalleryViewHolder holder = new GalleryViewHolder(v);
            return holder;
        }

        @Override
        public void onBindViewHolder(final GalleryViewHolder holder, final int position)
        {
            String url = mlist.get(position).url;
            if (url != null)
            {
                ImageLoader.getInstance().displayImage(
                        url,
                        holder.img,
                        MainApplication.getInstance().picOptions);
            } else
            {
                // A recycled cell keeps no earlier photo.
                ImageLoader.getInstance().cancelDisplayTask(holder.img);
                holder.img.setImageDrawable(null);
            }
            // The mask follows the flag on every bind, and INVISIBLE keeps the cell's layout
            // unchanged.
            if (mlist.get(position).isSelected())
            {
                holder.mask.setVisibility(View.VISIBLE);
            } else
            {
                holder.mask.setVisibility(View.INVISIBLE);
            }
        }


        @Override
        public int getItemCount()
        {
            // Matches the list after any removals, once notifyDataSetChanged has run.
            return mlist.size();
        }
    }
}
