/*
 * Shows a scrolling list of other users, fetched page by page and laid out as rows of one or two
 * users each. loadItems and loadMoreItems ask VolleyHelper for a page, and the results arrive as
 * EventBus events handled on the main thread. A GetUsersRes is grouped into rows by an AsyncTask:
 * MyTask2 builds a first page that replaces the list and adapter, while MyTask builds a later page
 * that is appended. The page field is shared state: it is reset to 1 by loadItems, advanced after
 * each applied page, and decides which task handles a response. Registration with EventBus runs
 * from onCreate to onDestroy.
 */
package com.obdevio.callwo.tab;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.obdevio.callwo.EventBusModel.GetUsersRes;
import com.obdevio.callwo.NetWork.VolleyHelper;
import com.obdevio.callwo.R;
import com.obdevio.callwo.common.BaseFragment;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.model.Users;
import com.obdevio.callwo.tools.EndlessRecyclerOnScrollListener;
import com.obdevio.callwo.tools.SPUtils;
import com.obdevio.callwo.tools.Util;
import com.obdevio.callwo.user.UserInfoActivity;
import com.obdevio.callwo.widget.pulltorefreshlayout.OnRefreshListener;
import com.obdevio.callwo.widget.pulltorefreshlayout.PullToRefreshLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Handles the discover buttons through onClick and pull to refresh through onRefresh; both restart
 * loading from the first page.
 */
public class Discover3Fragment extends BaseFragment implements View.OnClickListener, OnRefreshListener {


    /**
     * Either the user passed in the arguments under "user" or, failing that, the one looked up by
     * the "currentUser" key; initHead and the User event handler read it.
     */
    private User user;
    /**
     * Backs the adapter; it is swapped for a new list whenever a first page arrives, and later
     * pages and the loading row are added to whichever list is current.
     */
    private ArrayList<Users> data;
    private DisplayImageOptions options;

    private boolean hasRequestedMore;
    private PullToRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private MyAdapter adapter;
    /**
     * Next page to request: loadItems sets it to 1, and each applied page adds one, so after the
     * first page it is 2.
     */
    private int page = 1;
    /**
     * Number of users asked for per request; with 20 users the grouping in the tasks yields 4
     * single rows and 8 pair rows.
     */
    private int PAGE_COUNT = 20;
    /**
     * Filter passed to every request; empty means no filter, and onClick sets it before reloading.
     */
    private String gender = "";
    /**
     * Set to the row count of a first page, then increased by the raw user count of each later
     * page, so it mixes two units.
     */
    private int end = 0;
    /**
     * Avatar size for single rows; for example, a 1080 px wide screen gives 1080 by 918.
     */
    private int width, height;
    /**
     * Avatar size for each half of a pair row; with a 1080 px screen this is 540 by 459.
     */
    private int width2, height2;
    private ProgressBar pb;
    private int start;

    @Override
    public int getContainer() {
        return R.layout.fragment_discover2;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The user lookup and the size fields must be set before the adapter binds any row,
        // because binding reads width, height, width2 and height2.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // initHead below reads the user's gender, so user is looked up before it runs.
        if (user == null) {
            user = Util.getUserInfo(getActivity(), (String) SPUtils.get(getActivity(), "currentUser", ""));
        }
        // The height is 85% of the screen width, truncated, so a 1080 px width gives 918.
        width = getActivity().getResources().getDisplayMetrics().widthPixels;
        height=(int)(width*0.85f);

        // Integer halving drops any odd pixel; for example, 1081 gives 540, and then 459 for the
        // height.
        width2 = width/2;
        height2=(int)(width2*0.85f);

        // Stays visible until the first GetUsersRes or DataList event hides it.
        pb = (ProgressBar) view.findViewById(R.id.main_pb);
        initHead();
        // Every avatar load shows the same default drawable while loading, for an empty URI and on
        // failure, caches both in memory and on disk, and decodes as RGB_565 to use 2 bytes per
        // pixel.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_default)
                .showImageForEmptyUri(R.drawable.image_default)
                .showImageOnFail(R.drawable.image_default)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        // Pull to refresh calls onRefresh, and the event handlers later close the gesture with
        // refreshFinish.
        refreshLayout = (PullToRefreshLayout) view.findViewById(R.id.refresh_view);
        refreshLayout.setOnRefreshListener(this);
        // The linear interpolator gives the rotation a constant speed.
        loadingAnimation = (RotateAnimation) AnimationUtils.loadAnimation(getActivity(),
                R.anim.rotating);
        LinearInterpolator lir = new LinearInterpolator();
        loadingAnimation.setInterpolator(lir);
        recyclerView = (RecyclerView) view.findViewById(R.id.mainlist);
        recyclerView.setBackgroundColor(getResources().getColor(R.color.white));

        // Starts empty, so the list shows nothing but the progress bar until the first page
        // arrives and this list is replaced.
        data = new ArrayList<>();
        linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter keeps a reference to this same list, so rows added to data appear once the
        // adapter is notified.
        adapter = new MyAdapter(data);
        recyclerView.setAdapter(adapter);
        pb.setVisibility(View.VISIBLE);
        // No scroll listener exists yet; load-more only becomes possible after the first page
        // installs one in the DataList handler.
        loadItems();
        return view;
    }

    /**
     * Registering here, paired with the unregister in onDestroy, keeps events flowing across view
     * recreation while the fragment lives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // Requires getArguments to be non-null; a missing argument bundle throws here before the
        // fallback lookup.
        user = (User) getArguments().getSerializable("user");
        if(user == null)
            user = Util.getUserInfo(getActivity(), (String) SPUtils.get(getActivity(), "currentUser", ""));
    }

    /**
     * EventBus runs onEventMainThread methods on the main thread, where the rows are also edited.
     * Only users with code 1 are applied. A user matching the signed-in id replaces this.user.
     * Otherwise, the first row holding that id in either slot gets the new object in place. No
     * notify call follows, so the change shows only when that row is next bound.
     */
    public void onEventMainThread(User user) {
        if (user != null) {
            if (user.getCode() == 1) {
                // Compares against this.user, so onCreate must have set it, or a user event would
                // throw.
                if (user.getUserId() == this.user.getUserId()) {
                    this.user = user;
                } else {

                    try {
                        if (adapter != null && adapter.getMlist() != null) {
                            for (Users us : adapter.getMlist()) {
                                if (us.getUser1()!=null&&us.getUser1().getUserId() == user.getUserId()) {
                                    us.setUser1(user);
                                    break;
                                }
                                if (us.getUser2()!=null&&us.getUser2().getUserId() == user.getUserId()) {
                                    us.setUser2(user);
                                    break;
                                }

                            }
                        }
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Unregisters so that no later network result or task post reaches a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Treats a touch as a tap only if it moved 5 px or less on both axes; for example, a touch
     * down at (100,100) and up at (104,103) is a tap, while an up at (106,100) is not.
     */
    private boolean isAClick(float startX, float endX, float startY, float endY) {
        float differenceX = Math.abs(startX - endX);
        float differenceY = Math.abs(startY - endY);
        if (differenceX > 5 /* touch threshold */
                || differenceY > 5)
            return false;
        return true;
    }

    /**
     * Removes the loading row, which has type 2, only if it is the last row. Calling this when no
     * loading row is present leaves the list unchanged.
     */
    public void cancelLoadMore() {
        if (data != null && data.size() > 0) {
            Users lastRow = data.get(data.size() - 1);
            if (lastRow.getType() == 2) {
                data.remove(data.size() - 1);
                // After the removal, size equals the old last index; for example, with 13 rows the
                // row at index 12 is removed and 12 is notified.
                adapter.notifyItemRemoved(data.size());
            }
        }
    }

    /**
     * Called after each first page, so any earlier scroll listener is replaced by one bound to the
     * current layout manager.
     */
    public void initOnScroll() {
        endlessRecyclerOnScrollListener = new EndlessRecyclerOnScrollListener(
                linearLayoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                // Skipped while the list is empty, so no loading row is added and no request is
                // sent before any rows exist.
                if (data != null && data.size() > 0) {
                    Users loadingRow = new Users();
                    loadingRow.setType(2);
                    data.add(loadingRow);
                    adapter.notifyItemInserted(data.size() - 1);
                    // Requests the page held in the page field rather than the current_page
                    // argument, so paging follows this fragment's own counter.
                    loadMoreItems();
                }
            }

        };
        // setOnScrollListener replaces any previous listener instead of adding a second one.
        recyclerView.setOnScrollListener(endlessRecyclerOnScrollListener);
    }

    /**
     * Shows a menu option only when the user has basic info, a gender equal to the literal checked
     * here and is_verify equal to 1; in every other case, including a null user, the navigator
     * hides the right button.
     */
    public void initHead() {

        if (user == null || user.getBasic_info() == null || !user.getBasic_info().gender.equals("女") || user.is_verify != 1){
            getNavigator()
                    .setLeftButton(false)
                    .setTitle(getString(R.string.tab_discover))
                    .setRightButton(false);
        }else {
            getNavigator()
                    .setLeftButton(false)
                    .setTitle(getString(R.string.tab_discover))
                    .setOptionOn(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Does nothing until setOnDiscoverMenuClickListener has supplied a
                            // listener.
                            if (onDiscoverMenuClickListener != null) {
                                onDiscoverMenuClickListener
                                        .OnDiscoverMenuClick();
                            }
                        }
                    });
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The response comes back as a GetUsersRes event; because page is above 1 here, MyTask will
     * append it.
     */
    private void loadMoreItems() {
        VolleyHelper.getHelper(getActivity()).getUsers(gender, page, PAGE_COUNT);
    }

    /**
     * Receives appended pages from MyTask. The list and adapter share the same list object, so
     * addAll followed by a full notify shows the new rows.
     */
    public void onEventMainThread(MyData myData) {
        cancelLoadMore();
        data.addAll(myData.getUserses());
        adapter.notifyDataSetChanged();
        // num is the user count of the page, not its row count; for example, 20 users add 20 even
        // though 12 rows were added.
        end = end + myData.getNum();
        // Advanced only on success, so a failed or dropped page is asked for again with the same
        // number.
        page++;
    }

    /**
     * Resets page so that the response is treated as a first page and routed to MyTask2, which
     * replaces the list.
     */
    private void loadItems() {
        page = 1;
        VolleyHelper.getHelper(getActivity()).getUsers(gender, 1, PAGE_COUNT);
    }

    public void onEventMainThread(GetUsersRes res) {
        pb.setVisibility(View.INVISIBLE);
        // Removing the loading row before processing keeps it from ending up between old and
        // appended rows. If code is not 1, nothing is appended, page does not advance and a pull
        // to refresh finishes as failed.
        cancelLoadMore();
        if (res.getCode() == 1) {
            // page is still 1 only until a first page has been applied, so this picks whether the
            // rows replace the list or are appended to it.
            if (page == 1)
                new MyTask2().execute(res.getList());
            else
                new MyTask().execute(res.getList());
        } else {
            refreshLayout.refreshFinish(1);
        }
    }

    /**
     * Receives first pages from MyTask2 and rebuilds the list, the adapter and the endless scroll
     * listener around them.
     */
    public void onEventMainThread(DataList event) {
        pb.setVisibility(View.INVISIBLE);
        if (event != null) {
            // Counts rows, not users; for example, 20 users give 12 rows.
            end = event.getUserses().size();
            // Clears the old list, which the old adapter still holds, before data points at the
            // new rows.
            data.clear();
            data = null;
            data = event.getUserses();
            // 0 is passed on this path, while both failure paths pass 1.
            refreshLayout.refreshFinish(0);
            adapter = new MyAdapter(data);
            // Passing false keeps the existing item views instead of removing and recycling them
            // before the new adapter binds.
            recyclerView.swapAdapter(adapter, false);
            // Installs load-more only now that rows exist, binding it to the new list through the
            // data field.
            initOnScroll();
            // Moves from 1 to 2, so the next load-more asks for the second page.
            page++;

        } else {
            refreshLayout.refreshFinish(1);
        }
    }

    /**
     * Sets the filter from the clicked view's id, with any other id clearing it, then reloads from
     * page 1 so the filtered results replace the list.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_discover_male:
                gender = "魅力";
                break;
            case R.id.button_discover_female:
                gender = "人气";
                break;
            default:
                gender = "";
                break;
        }
        loadItems();
    }

    /**
     * Keeps the current filter and restarts at page 1; the gesture is closed in the DataList
     * handler or on a failed response.
     */
    @Override
    public void onRefresh() {
        loadItems();
    }

    /**
     * Holds the spinner for the type-2 loading row added by onLoadMore.
     */
    public class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        }
    }

    /**
     * Holds the views of a type-0 row, which shows a single user at full width.
     */
    public static class MyViewHolder2 extends RecyclerView.ViewHolder {
        LinearLayout genderFemale;
        LinearLayout genderMale;
        ImageView userAvatar;
        TextView userCity;
        TextView userNickname;
        TextView userConstellation;
        TextView userTagMale;
        TextView userTagFemale;
        TextView userAgeMale;
        TextView userAgeFemale;

        public MyViewHolder2(View itemView) {
            super(itemView);
            AQuery aq = new AQuery(itemView);
            genderFemale = (LinearLayout) aq.id(R.id.gender_female).getView();
            genderMale = (LinearLayout) aq.id(R.id.gender_male).getView();
            userAvatar = aq.id(R.id.user_avatar).getImageView();
            userCity = aq.id(R.id.user_city).getTextView();
            userNickname = aq.id(R.id.user_nickname).getTextView();
            userConstellation = aq.id(R.id.user_constellation).getTextView();
            userTagMale = aq.id(R.id.user_gender_male_tag).getTextView();
            userTagFemale = aq.id(R.id.user_gender_female_tag).getTextView();
            userAgeMale = aq.id(R.id.user_age_male).getTextView();
            userAgeFemale = aq.id(R.id.user_age_female).getTextView();
        }

    }

    /**
     * Holds the views of a type-1 row, which shows two users side by side; the second slot's
     * fields end in 1 and its view ids end in 2.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        LinearLayout genderFemale;
        LinearLayout genderMale;
        ImageView userAvatar;
        TextView userCity;
        TextView userNickname;
        TextView userConstellation;
        TextView userTagMale;
        TextView userTagFemale;
        TextView userAgeMale;
        TextView userAgeFemale;

        LinearLayout genderFemale1;
        LinearLayout genderMale1;
        ImageView userAvatar1;
        TextView userCity1;
        TextView userNickname1;
        TextView userConstellation1;
        TextView userTagMale1;
        TextView userTagFemale1;
        TextView userAgeMale1;
        TextView userAgeFemale1;

        public MyViewHolder(View itemView) {
            super(itemView);
            AQuery aq = new AQuery(itemView);
            genderFemale = (LinearLayout) aq.id(R.id.gender_female).getView();
            genderMale = (LinearLayout) aq.id(R.id.gender_male).getView();
            userAvatar = aq.id(R.id.user_avatar).getImageView();
            userCity = aq.id(R.id.user_city).getTextView();
            userNickname = aq.id(R.id.user_nickname).getTextView();
            userConstellation = aq.id(R.id.user_constellation).getTextView();
            userTagMale = aq.id(R.id.user_gender_male_tag).getTextView();
            userTagFemale = aq.id(R.id.user_gender_female_tag).getTextView();
            userAgeMale = aq.id(R.id.user_age_male).getTextView();
            userAgeFemale = aq.id(R.id.user_age_female).getTextView();


            // The second slot's views are looked up by their own ids, so both halves are filled
            // from the same item view.
            genderFemale1 = (LinearLayout) aq.id(R.id.gender_female2).getView();
            genderMale1 = (LinearLayout) aq.id(R.id.gender_male2).getView();
            userAvatar1 = aq.id(R.id.user_avatar2).getImageView();
            userCity1 = aq.id(R.id.user_city2).getTextView();
            userNickname1 = aq.id(R.id.user_nickname2).getTextView();
            userConstellation1 = aq.id(R.id.user_constellation2).getTextView();
            userTagMale1 = aq.id(R.id.user_gender_male_tag2).getTextView();
            userTagFemale1 = aq.id(R.id.user_gender_female_tag2).getTextView();
            userAgeMale1 = aq.id(R.id.user_age_male2).getTextView();
            userAgeFemale1 = aq.id(R.id.user_age_female2).getTextView();
        }

    }

    /**
     * Renders three row types from Users.getType: 0 is one user, 1 is a pair and 2 is the loading
     * row.
     */
    public class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        ArrayList<Users> mlist;

        public MyAdapter(ArrayList<Users> mlist) {
            this.mlist = mlist;
        }

        /**
         * The row's type drives both the holder that is created and the binding branch that is
         * chosen.
         */
        @Override
        public int getItemViewType(int position) {
            return mlist.get(position).getType();
        }

        public ArrayList<Users> getMlist() {
            return mlist;
        }

        /**
         * Any type other than 0 or 1 gets the progress layout, so a type-2 row needs no user data.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == 0) {
                View view = getActivity().getLayoutInflater().inflate(
                        R.layout.item_discover_user_list, parent, false);
                new AQuery(view);
                holder = new MyViewHolder2(view);
            } else if (viewType == 1) {
                View view = getActivity().getLayoutInflater().inflate(
                        R.layout.item_discover_user_list2, parent, false);
                holder = new MyViewHolder(view);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_item, parent, false);
                holder = new ProgressViewHolder(v);
            }
            return holder;
        }

        /**
         * Each branch sizes the avatar, picks its image, installs a tap handler and fills text and
         * gender views. Type-2 rows match neither branch and are left as inflated.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (getItemViewType(position) == 0) {
                final User user1 = mlist.get(position).getUser1();
                MyViewHolder2 myViewHolder2 = (MyViewHolder2) holder;

                ImageView img = (ImageView) new AQuery(myViewHolder2.userAvatar).id(R.id.user_avatar).getView();
                // The cast requires the avatar's parent in the row layout to be a RelativeLayout.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) img.getLayoutParams();
                params.width = width;
                params.height = height;
                img.setLayoutParams(params);

                // Uses the user's own avatar unless it is null, empty or one of the two listed
                // addresses. In those cases, a gender equal to the compared literal picks from
                // avstar, and any other gender picks from avstar2.
                if (user1.basic_info.avstar != null && !user1.basic_info.avstar.equals("") && !user1.basic_info.avstar.equals("http://res.example/avstar/5573be4be3738.png") && !user1.basic_info.avstar.equals("http://res.example/avstar/5573be8f41429.png")) {
                    ImageLoader.getInstance().displayImage(user1.basic_info.avstar, img, options);
                } else if (user1.basic_info.gender.equals("男")) {
                    // Math.random()*4 truncates to an index from 0 to 3, matching the four
                    // entries, and a new pick is made on every bind.
                    ImageLoader.getInstance().displayImage(avstar[(int) (Math.random()*4)], img, options);
                } else {
                    ImageLoader.getInstance().displayImage(avstar2[(int) (Math.random()*4)], img, options);
                }


                // A touch listener rather than a click listener, so the 5 px threshold in isAClick
                // decides what counts as a tap.
                img.setOnTouchListener(new View.OnTouchListener() {

                    private float startX;
                    private float startY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                startX = event.getX();
                                startY = event.getY();
                                break;
                            case MotionEvent.ACTION_UP:
                                float endX = event.getX();
                                float endY = event.getY();
                                if (isAClick(startX, endX, startY, endY)) {
                                    // position is the one captured at bind time; the launch is
                                    // skipped if the list has since shrunk below it.
                                    if (position >= 0 && position < mlist.size()) {
                                        Intent intent = new Intent(getContext(), UserInfoActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        // Reads the row's user at tap time, so a user replaced by
                                        // the User event handler is the one that is sent.
                                        intent.putExtra("user", mlist.get(position).getUser1());
                                        intent.putExtra("OPERATION", "VIEW");
                                        startActivity(intent);
                                    }
                                }
                                break;
                        }
                        // Consumes every event, so the avatar's touches do not reach other
                        // handlers.
                        return true;
                    }
                });


                myViewHolder2.userCity.setText(user1.basic_info.city);
                myViewHolder2.userNickname.setText(user1.basic_info.nickname);
                myViewHolder2.userConstellation.setText(user1.basic_info.xingzuo);
                // Shows the first entry of tag_renwu, or an empty string when the list is empty.
                String tag = "";
                if (user1.tag_renwu.size() > 0) {
                    tag = user1.tag_renwu.get(0);
                }
                // Only one of the two gender layouts and tag views is visible at a time, and the
                // tag text goes into the visible one.
                if (user1.basic_info.gender
                        .equalsIgnoreCase("男")) {
                    myViewHolder2.genderMale.setVisibility(View.VISIBLE);
                    myViewHolder2.genderFemale.setVisibility(View.GONE);
                    myViewHolder2.userTagMale.setText(tag);
                    myViewHolder2.userTagMale.setVisibility(View.VISIBLE);
                    myViewHolder2.userTagFemale.setVisibility(View.GONE);

                } else {
                    myViewHolder2.genderMale.setVisibility(View.GONE);
                    myViewHolder2.genderFemale.setVisibility(View.VISIBLE);
                    myViewHolder2.userTagFemale.setText(tag);
                    myViewHolder2.userTagMale.setVisibility(View.GONE);
                    myViewHolder2.userTagFemale.setVisibility(View.VISIBLE);
                }

            } else if (getItemViewType(position) == 1) {
                // Tasks build type-1 rows only from two non-null users, but each slot is still
                // checked here. A null slot keeps whatever a reused holder last showed.
                final User user1 = mlist.get(position).getUser1();

                MyViewHolder myViewHolder = (MyViewHolder) holder;

                if (user1 != null) {
                    ImageView img = (ImageView) new AQuery(myViewHolder.userAvatar).id(R.id.user_avatar).getView();
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) img.getLayoutParams();
                    params.width = width2;
                    params.height = height2;
                    img.setLayoutParams(params);

                    if (user1.basic_info.avstar != null && !user1.basic_info.avstar.equals("") && !user1.basic_info.avstar.equals("http://res.example/avstar/5573be4be3738.png") && !user1.basic_info.avstar.equals("http://res.example/avstar/5573be8f41429.png")) {
                        ImageLoader.getInstance().displayImage(user1.basic_info.avstar, img, options);
                    } else if (user1.basic_info.gender.equals("男")) {
                        ImageLoader.getInstance().displayImage(avstar[(int) (Math.random()*4)], img, options);
                    } else {
                        ImageLoader.getInstance().displayImage(avstar2[(int) (Math.random()*4)], img, options);
                    }

                    img.setOnTouchListener(new View.OnTouchListener() {

                        private float startX;
                        private float startY;

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    startX = event.getX();
                                    startY = event.getY();
                                    break;
                                case MotionEvent.ACTION_UP:
                                    float endX = event.getX();
                                    float endY = event.getY();
                                    if (isAClick(startX, endX, startY, endY)) {
                                        Intent intent = new Intent(getContext(), UserInfoActivity.class);
                                        // Unlike the type-0 handler, this one has no bounds check
                                        // on position before reading the row.
                                        intent.putExtra("user", mlist.get(position).getUser1());
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("OPERATION", "VIEW");
                                        startActivity(intent);
                                    }
                                    break;

                            }
                            return true;
                        }
                    });

                    myViewHolder.userCity.setText(user1.basic_info.city);
                    myViewHolder.userNickname.setText(user1.basic_info.nickname);
                    myViewHolder.userConstellation.setText(user1.basic_info.xingzuo);
                    String tag = "";
                    if (user1.tag_renwu.size() > 0) {
                        tag = user1.tag_renwu.get(0);
                    }
                    if (user1.basic_info.gender
                            .equalsIgnoreCase("男")) {
                        myViewHolder.genderMale.setVisibility(View.VISIBLE);
                        myViewHolder.genderFemale.setVisibility(View.GONE);
                        myViewHolder.userTagMale.setText(tag);
                        myViewHolder.userTagMale.setVisibility(View.VISIBLE);
                        myViewHolder.userTagFemale.setVisibility(View.GONE);

                    } else {
                        myViewHolder.genderMale.setVisibility(View.GONE);
                        myViewHolder.genderFemale.setVisibility(View.VISIBLE);
                        myViewHolder.userTagFemale.setText(tag);
                        myViewHolder.userTagMale.setVisibility(View.GONE);
                        myViewHolder.userTagFemale.setVisibility(View.VISIBLE);
                    }

                }

                // The second slot repeats the first slot's steps with the fields ending in 1 and
                // the same size and image rules.
                final User user2 = mlist.get(position).getUser2();

                if (user2 != null) {
                    ImageView img1 = (ImageView) new AQuery(myViewHolder.userAvatar1).id(R.id.user_avatar2).getView();
                    RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) img1.getLayoutParams();
                    params1.width = width2;
                    params1.height = height2;
                    img1.setLayoutParams(params1);

                    if (user2.basic_info.avstar != null && !user2.basic_info.avstar.equals("") && !user2.basic_info.avstar.equals("http://res.example/avstar/5573be4be3738.png") && !user2.basic_info.avstar.equals("http://res.example/avstar/5573be8f41429.png")) {
                        ImageLoader.getInstance().displayImage(user2.basic_info.avstar, img1, options);
                    } else if (user2.basic_info.gender.equals("男")) {
                        ImageLoader.getInstance().displayImage(avstar[(int) (Math.random()*4)], img1, options);
                    } else {
                        ImageLoader.getInstance().displayImage(avstar2[(int) (Math.random()*4)], img1, options);
                    }

                    img1.setOnTouchListener(new View.OnTouchListener() {

                        private float startX;
                        private float startY;

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    startX = event.getX();
                                    startY = event.getY();
                                    break;
                                case MotionEvent.ACTION_UP:
                                    float endX = event.getX();
                                    float endY = event.getY();
                                    if (isAClick(startX, endX, startY, endY)) {
                                        Intent intent = new Intent(getContext(), UserInfoActivity.class);
                                        // Sends the row's second user, read at tap time like the
                                        // first slot.
                                        intent.putExtra("user", mlist.get(position).getUser2());
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("OPERATION", "VIEW");
                                        startActivity(intent);
                                    }
                                    break;
                            }
                            return true;
                        }
                    });

                    myViewHolder.userCity1.setText(user2.basic_info.city);
                    myViewHolder.userNickname1.setText(user2.basic_info.nickname);
                    myViewHolder.userConstellation1.setText(user2.basic_info.xingzuo);
                    String tag1 = "";
                    if (user2.tag_renwu.size() > 0) {
                        tag1 = user2.tag_renwu.get(0);
                    }
                    if (user2.basic_info.gender
                            .equalsIgnoreCase("男")) {
                        myViewHolder.genderMale1.setVisibility(View.VISIBLE);
                        myViewHolder.genderFemale1.setVisibility(View.GONE);
                        myViewHolder.userTagMale1.setText(tag1);
                        myViewHolder.userTagMale1.setVisibility(View.VISIBLE);
                        myViewHolder.userTagFemale1.setVisibility(View.GONE);
                    } else {
                        myViewHolder.genderMale1.setVisibility(View.GONE);
                        myViewHolder.genderFemale1.setVisibility(View.VISIBLE);
                        myViewHolder.userTagFemale1.setText(tag1);
                        myViewHolder.userTagMale1.setVisibility(View.GONE);
                        myViewHolder.userTagFemale1.setVisibility(View.VISIBLE);
                    }

                }
            }

        }

        @Override
        public int getItemCount() {
            return mlist.size();
        }
    }

    /**
     * Opens the profile screen for the user given at construction, with the same extras that the
     * avatar tap handlers send.
     */
    private class ItemClickListener implements View.OnClickListener {
        private User user;

        public ItemClickListener(User user) {
            this.user = user;
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getContext(), UserInfoActivity.class);
            intent.putExtra("user", user);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("OPERATION", "VIEW");
            startActivity(intent);
        }

    }

    /**
     * Event sent by MyTask for a later page: the built rows, and in num the user count of the page
     * before grouping.
     */
    public class MyData {
        ArrayList<Users> userses;
        int num;

        public int getNum() {
            return num;
        }

        public void setNum(int num) {
            this.num = num;
        }

        public ArrayList<Users> getUserses() {
            return userses;
        }

        public void setUserses(ArrayList<Users> userses) {
            this.userses = userses;
        }
    }

    /**
     * Event sent by MyTask2 carrying the rows of a first page.
     */
    public class DataList {
        ArrayList<Users> userses;

        public DataList(ArrayList<Users> userses) {
            this.userses = userses;
        }

        public ArrayList<Users> getUserses() {
            return userses;
        }

        public void setUserses(ArrayList<Users> userses) {
            this.userses = userses;
        }
    }

    /**
     * Groups a first page into rows off the main thread and always posts a DataList, even an empty
     * or partial one, so the refresh gesture is always closed.
     */
    public class MyTask2 extends AsyncTask<ArrayList<User>, Void, DataList> {
        @Override
        protected DataList doInBackground(ArrayList<User>... params) {
            ArrayList<Users> userses = new ArrayList<Users>();
            DataList dataList = new DataList(userses);
            try {
                ArrayList<User> pageUsers = params[0];
                int length = pageUsers.size();
                // Groups of five: one full-width row followed by two rows of two users each
                for (int i = 0; i < length; i = i + 5) {
                    User user = pageUsers.get(i);
                    if (user != null) {
                        Users users = new Users(user);
                        users.setType(0);
                        userses.add(users);
                    }
                    // Pairs are built only for a complete group of five; for example, with 7
                    // users, index 5 gets a single row but index 6 gets no row.
                    if (i + 5 <= length) {
                        User user2 = pageUsers.get(i + 1);
                        User user3 = pageUsers.get(i + 2);
                        // A pair is added only if both users are non-null, and a single row only
                        // if its user is non-null, so null entries leave no row.
                        if (user2 != null && user3 != null) {
                            Users users = new Users(user2, user3);
                            users.setType(1);
                            userses.add(users);
                        }
                        User user4 = pageUsers.get(i + 3);
                        User user5 = pageUsers.get(i + 4);
                        if (user4 != null && user5 != null) {
                            Users users = new Users(user4, user5);
                            users.setType(1);
                            userses.add(users);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If an exception stops the loop, the rows built before it are still returned.
            return dataList;
        }

        @Override
        protected void onPostExecute(DataList result) {
            super.onPostExecute(result);
            // The handler that receives this swaps in the rows as the list.
            EventBus.getDefault().post(result);

        }
    }

    /**
     * Groups a later page into rows using the same five-user pattern as MyTask2, and posts them as
     * MyData.
     */
    public class MyTask extends AsyncTask<ArrayList<User>, Void, MyData> {
        @Override
        protected MyData doInBackground(ArrayList<User>... params) {
            MyData data;
            try {
                data = new MyData();
                ArrayList<User> pageUsers = params[0];
                ArrayList<Users> userses = new ArrayList<Users>();
                int length = pageUsers.size();
                for (int i = 0; i < length; i = i + 5) {
                    User user = pageUsers.get(i);
                    if (user != null) {
                        Users users = new Users(user);
                        users.setType(0);
                        userses.add(users);
                    }
                    if (i + 5 <= length) {
                        User user2 = pageUsers.get(i + 1);
                        User user3 = pageUsers.get(i + 2);
                        if (user2 != null && user3 != null) {
                            Users users = new Users(user2, user3);
                            users.setType(1);
                            userses.add(users);
                        }
                        User user4 = pageUsers.get(i + 3);
                        User user5 = pageUsers.get(i + 4);
                        if (user4 != null && user5 != null) {
                            Users users = new Users(user4, user5);
                            users.setType(1);
                            userses.add(users);
                        }
                    }
                }
                data.setUserses(userses);
                // Records the user count before grouping; for example, 7 users give 7 here but
                // only 4 rows.
                data.setNum(pageUsers.size());
            } catch (Exception e) {
                e.printStackTrace();
                // On any exception the page is dropped. Because the loading row was already
                // removed and page is not advanced, the next load-more asks for the same page
                // again.
                data = null;
            }
            return data;
        }


        @Override
        protected void onPostExecute(MyData result) {
            super.onPostExecute(result);
            // A null result posts nothing, so the MyData handler never sees a failed page.
            if (result != null) {
                EventBus.getDefault().post(result);
            }

        }

    }

    /**
     * Lets the host react to the navigator option that initHead shows.
     */
    public interface OnDiscoverMenuClickListener {
        void OnDiscoverMenuClick();
    }

    /**
     * Null until a host sets it, and the option's click ignores the tap while it is null.
     */
    private OnDiscoverMenuClickListener onDiscoverMenuClickListener;

    public OnDiscoverMenuClickListener getOnDiscoverMenuClickListener() {
        return onDiscoverMenuClickListener;
    }

    public void setOnDiscoverMenuClickListener(
            OnDiscoverMenuClickListener onDiscoverMenuClickListener) {
        this.onDiscoverMenuClickListener = onDiscoverMenuClickListener;
    }

    /**
     * Created by initOnScroll for each first page and set on the recycler view.
     */
    private EndlessRecyclerOnScrollListener endlessRecyclerOnScrollListener;

    private RotateAnimation loadingAnimation;
    /**
     * Fallback avatars as Universal Image Loader drawable URIs, picked by the index 0 to 3
     * computed in the bind code; avstar is used when the gender equals the compared literal and
     * avstar2 otherwise.
     */
    private String[] avstar = {"drawable://" + R.drawable.milan, "drawable://" + R.drawable.rose, "drawable://" + R.drawable.tuli, "drawable://" + R.drawable.shiguang};
    private String[] avstar2 = {"drawable://" + R.drawable.xueba, "drawable://" + R.drawable.naixiong, "drawable://" + R.drawable.fukuwa, "drawable://" + R.drawable.asifei};

    private AlertDialog dialog;


}
