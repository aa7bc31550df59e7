/*
 * A user search screen that shows popular tags fetched from the API as tappable chips and runs a
 * paged user search from either a tag tap or the keyboard Enter key. Each search sets searchString
 * and page and then calls VolleyHelper.searchUser. Results are applied when a SearchResults event
 * arrives: only events matching the current query and page are kept, page 1 replaces the list and
 * later pages append to it. Scrolling to the end appends a placeholder row with user id -2101,
 * which the adapter draws as a spinner, and cancelLoadMore removes it before each result is
 * applied. User events update a matching row in place, and tapping a row opens UserInfoActivity.
 */
package com.obdevio.callwo.contact;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obdevio.callwo.EventBusModel.FinishMsg;
import com.obdevio.callwo.EventBusModel.SearchResults;
import com.obdevio.callwo.NetWork.VolleyHelper;
import com.obdevio.callwo.R;
import com.obdevio.callwo.common.ApiAjaxCallback;
import com.obdevio.callwo.common.BaseFragmentActivity;
import com.obdevio.callwo.common.MainApplication;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.tools.EndlessRecyclerOnScrollListener;
import com.obdevio.callwo.tools.Util;
import com.obdevio.callwo.user.UserInfoActivity;
import com.obdevio.callwo.widget.autowraplayout.AutoWarpLinearLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchActivity extends BaseFragmentActivity implements TextWatcher {

    private EditText searchBox;
    private AutoWarpLinearLayout container;
    /**
     * The text of the most recent search; result events whose text differs from it are ignored,
     * and it is reset to "" when the input box becomes empty.
     */
    private String searchString;
    private LinearLayout ll;
    private EndlessRecyclerOnScrollListener endlessRecyclerOnScrollListener;

    private LinearLayoutManager linearLayoutManager;
    private RecyclerView recyclerView;
    private MyAdapter adapter;
    private ArrayList<User> resultList;
    private ProgressBar pb;
    /**
     * The 1-based page most recently requested; a new search resets it to 1 and loadMoreItems
     * increments it, and a result event must carry this same page number to be applied.
     */
    private int page = 1;
    /**
     * The page size sent with every search request.
     */
    private int PAGE_COUNT = 20;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered for the activity's whole lifetime and unregistered in onDestroy, so all three
        // onEventMainThread handlers only receive events while the screen exists.
        EventBus.getDefault().register(this);

        pb = (ProgressBar) findViewById(R.id.search_pb);
        recyclerView = (RecyclerView) findViewById(R.id.search_list);
        recyclerView.setBackgroundColor(getResources().getColor(R.color.white));

        // The spinner stays hidden until a search is started.
        pb.setVisibility(View.INVISIBLE);

        linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter holds this same list instance, so every change to resultList is what the
        // list shows, provided the matching notify call follows it.
        this.resultList = new ArrayList<>();
        adapter = new MyAdapter(this.resultList);
        recyclerView.setAdapter(adapter);

        // Must run after linearLayoutManager is created, because the scroll listener is built on
        // it.
        this.initOnScroll();

        ll = (LinearLayout) findViewById(R.id.search_layout3);
        pb = (ProgressBar) findViewById(R.id.search_pb);

        getNavigator().setBackspaceOn().setTitle("添加好友").setRightButton(false);

        container = (AutoWarpLinearLayout) getAQuery().id(R.id.tag_container).getView();

        // The response is parsed as a JSON array of strings, and each string becomes an inflated
        // tag view in the wrap layout. A parse error on the whole array stops all tags from being
        // added. An error on one element still adds that view, but it has no text and no click
        // listener.
        getApi().getHotUserTag(new ApiAjaxCallback<JSONArray>(this) {
            @Override
            public void onResult(String response) {
                try {
                    JSONArray tags = new JSONArray(response);
                    int count = tags.length();

                    for ( int i = 0; i < count; i++ ) {

                        View view = getLayoutInflater().inflate(R.layout.item_user_tag_view, null);

                        try {
                            final TextView btn = (TextView) view.findViewById(R.id.user_tag_text);
                            btn.setText(tags.getString(i));

                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The tag text becomes the query and is copied into the box;
                                    // resetting page to 1 makes the response replace the list
                                    // rather than append to it.
                                    searchString = btn.getText().toString();
                                    searchBox.setText(searchString);

                                    page = 1;
                                    pb.setVisibility(View.VISIBLE);
                                    VolleyHelper.getHelper(SearchActivity.this).searchUser(Util.getUserToken(SearchActivity.this), searchString, page, PAGE_COUNT);
                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        container.addView(view);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A failed tag request is ignored, so the tag area simply stays empty.
            @Override
            public void onFail(String message) {

            }
        });

        searchBox = (EditText) getAQuery().id(R.id.search_input).getView();

        //soft keyboard search button click
        searchBox.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only Enter starts a search; returning false in every case lets the key still
                // reach the EditText.
                if ( event.getKeyCode() != KeyEvent.KEYCODE_ENTER) return false;
                searchString = String.valueOf(searchBox.getText());
                page = 1;
                pb.setVisibility(View.VISIBLE);
                VolleyHelper.getHelper(SearchActivity.this).searchUser(Util.getUserToken(SearchActivity.this), searchString, page, PAGE_COUNT);
                return false;
            }
        });

        // The activity itself is the watcher, so onTextChanged below toggles the clear button.
        searchBox.addTextChangedListener(this);
    }

    // Replaces the matching user in the results with the updated one and redraws its row
    public void onEventMainThread(User event) {
        if ( event == null ) return;
        // Only events with code 1 are applied; the first row with the same user id is replaced and
        // redrawn. For example, if row 3 holds user 42 and an event for user 42 arrives,
        // resultList[3] is replaced and notifyItemChanged(3) is called.
        if ( event.getCode() != 1 ) return;

        try {
            if (resultList != null) {
                for (int i = 0; i < resultList.size(); i++) {
                    User item = resultList.get(i);
                    if (item.getUserId() == event.getUserId()) {
                        resultList.set(i, event);
                        adapter.notifyItemChanged(i);
                        break;
                    }
                }
            }
        }catch (IndexOutOfBoundsException e){
            e.printStackTrace();
        }
    }

    @Override
    protected int getContainer() {
        return R.layout.activity_search;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        int length = s.length();
        // Non-empty text shows the clear button and re-binds its click handler on every change;
        // the handler clears the input and hides the button.
        if (length > 0) {
            getAQuery().id(R.id.cancel_search).visible();
            getNavigator().setFaButton(R.id.cancel_search, "\uf057", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getAQuery().id(R.id.search_input).clear();
                    getAQuery().id(R.id.cancel_search).gone();
                }
            });
        } else {
            // Clearing the query means any late result event for the old text no longer matches
            // searchString.
            searchString = "";
            getAQuery().id(R.id.cancel_search).gone();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public void onEventMainThread(FinishMsg fin) {
        // A FinishMsg event closes this screen.
        finish();
    }

    public void initOnScroll() {
        this.endlessRecyclerOnScrollListener = new EndlessRecyclerOnScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                // Paging starts only when there is at least one result, so an empty list never
                // triggers a request for page 2.
                if (SearchActivity.this.resultList != null && SearchActivity.this.resultList.size() > 0) {

                    User loadingItem = new User();
                    // -2101 is the marker id that getItemViewType and cancelLoadMore check to
                    // recognise the placeholder row.
                    loadingItem.setUser_id(-2101);

                    SearchActivity.this.resultList.add(loadingItem);
                    SearchActivity.this.adapter.notifyItemInserted(SearchActivity.this.resultList.size() - 1);
                    SearchActivity.this.loadMoreItems();
                }
            }
        };

        recyclerView.setOnScrollListener(endlessRecyclerOnScrollListener);
    }

    public void loadMoreItems() {
        // The page is incremented before the request so that the response's page equals page and
        // gets appended.
        page += 1;
        VolleyHelper.getHelper(SearchActivity.this).searchUser(Util.getUserToken(SearchActivity.this), searchString, page, PAGE_COUNT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(SearchResults event) {
        // Every result event, including a failed one, hides the tag area and the spinner and shows
        // the list before the code is checked.
        ll.setVisibility(View.INVISIBLE);
        pb.setVisibility(View.INVISIBLE);
        recyclerView.setVisibility(View.VISIBLE);

        // The placeholder is removed first, so appended users follow the real rows rather than the
        // loading row.
        cancelLoadMore();

        if (event.getCode() != 1) return;

        // Stale responses are dropped. For example, after searching "a" and then "ab", a late
        // event with text "a" fails the equals check and changes nothing.
        if ( event.getText().equals( searchString ) && event.getPage() == page ) {

            if (resultList == null)
                resultList = new ArrayList<>();

            // Page 1 replaces the list; any later page is appended.
            if (page == 1)
                resultList.clear();

            resultList.addAll(event.getUsers());

            // If the adapter is missing, it is rebuilt around the list and the scroll listener is
            // attached again; otherwise the whole list is refreshed.
            if (adapter == null) {
                adapter = new MyAdapter(resultList);
                recyclerView.setAdapter(adapter);
                initOnScroll();
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void cancelLoadMore() {
        // Only the last item is checked, because onLoadMore appends the placeholder at the end.
        if (resultList != null && resultList.size() > 0) {

            User lastItem = resultList.get(resultList.size()-1);

            // check if last item is temporary
            if (lastItem.getUserId() == -2101) {
                resultList.remove(resultList.size() - 1);
                // The size after removal equals the removed index; with 21 items and the
                // placeholder at index 20, removal leaves a size of 20 and notifies position 20.
                adapter.notifyItemRemoved(resultList.size());
            }
        }
    }

    public class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        private ArrayList<User> mlist;
        private Gson gson;

        public MyAdapter( ArrayList<User> mlist) {
            this.mlist = mlist;
            this.gson = new Gson();
        }
        @Override
        public int getItemViewType(int position) {
            // View type 2 marks the placeholder and 1 marks a user row; onCreateViewHolder and
            // onBindViewHolder both branch on these values.
            return this.mlist.get(position).getUserId() == -2101 ? 2 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;

            View v;

            // Type 1 inflates a contact row, and any other type inflates the progress row.
            if (viewType == 1 ) {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_contact_list, parent, false);

                holder = new UserViewHolder(v);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_item2, parent, false);

                holder = new ProgressViewHolder(v);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            User user = mlist.get(position);

            if (getItemViewType(position) == 1) {
                UserViewHolder userViewHolder = (UserViewHolder) holder;
                if (user != null) {
                    // Male and female rows use separate badge layouts, each with its own age text
                    // view, so only the visible badge's age is set.
                    if (user.basic_info != null && user.basic_info.gender != null) {
                        // Only the value "男" selects the male badge and headOptions; any other
                        // gender value uses the female badge and femaleHeadOptions.
                        if (user.basic_info.gender.equals("男")) {
                            ImageLoader.getInstance().displayImage(user.basic_info.avstar_small, userViewHolder.touxiang, MainApplication.getInstance().headOptions);
                            userViewHolder.genderFemale.setVisibility(View.GONE);
                            userViewHolder.genderMale.setVisibility(View.VISIBLE);
                            userViewHolder.age1.setText("" + user.basic_info.age);
                        } else {
                            ImageLoader.getInstance().displayImage(user.basic_info.avstar_small, userViewHolder.touxiang, MainApplication.getInstance().femaleHeadOptions);
                            userViewHolder.genderFemale.setVisibility(View.VISIBLE);
                            userViewHolder.genderMale.setVisibility(View.GONE);
                            userViewHolder.age2.setText("" + user.basic_info.age);
                        }
                        userViewHolder.xingzuo.setText("" + user.basic_info.xingzuo);
                        userViewHolder.name.setText("" + user.basic_info.nickname);
                        userViewHolder.city.setText("" + user.basic_info.city);

                    } else {
                        // A user with no basic_info or no gender is drawn with the female
                        // placeholder image from an empty URL, an age of 0 and empty texts.
                        ImageLoader.getInstance().displayImage("", userViewHolder.touxiang, MainApplication.getInstance().femaleHeadOptions);
                        userViewHolder.genderFemale.setVisibility(View.VISIBLE);
                        userViewHolder.genderMale.setVisibility(View.GONE);
                        userViewHolder.age2.setText(0 + "");
                        userViewHolder.xingzuo.setText("");
                        userViewHolder.name.setText("" + "");
                        userViewHolder.city.setText("" + "");
                    }
                }
            } else if (getItemViewType(position) == 2) {
                ProgressViewHolder progressViewHolder = (ProgressViewHolder) holder;
                // The placeholder row only spins and has no data to bind.
                progressViewHolder.progressBar.setIndeterminate(true);
            }
        }

        @Override
        public int getItemCount() {
            return mlist.size();
        }
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {
        public TextView name, city, xingzuo, age1,age2;
        public ImageView touxiang;
        public LinearLayout genderMale,genderFemale;
        public UserViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.user_nickname);
            touxiang = (ImageView) v.findViewById(R.id.user_avatar);
            xingzuo = ((TextView) v.findViewById(R.id.user_constellation));
            city = ((TextView) v.findViewById(R.id.user_city));
            genderMale= (LinearLayout) v.findViewById(R.id.gender_male);
            genderFemale= (LinearLayout) v.findViewById(R.id.gender_female);
            age1 = (TextView) v.findViewById(R.id.user_age_male);
            age2 = (TextView) v.findViewById(R.id.user_age_female);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns NO_POSITION while the row is being laid out or
                    // removed; this guard keeps resultList.get from receiving that value.
                    if (resultList != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        User user = resultList.get(getAdapterPosition());
                        viewUser(user);
                    }

                }
            });
        }
    }

    public class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;
        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        }
    }

    @Override
    public void onBackPressed() {

        // The first back press while results are shown hides them and brings the tag area back;
        // only a back press with the list hidden leaves the screen.
        if (recyclerView != null && ll != null) {
            if (recyclerView.isShown()) {
                recyclerView.setVisibility(View.INVISIBLE);
                ll.setVisibility(View.VISIBLE);
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }


    private void viewUser(User user){
        Intent intent = new Intent(getContext(), UserInfoActivity.class);
        // Passes the whole User under "user" and its id, converted to a string, under "targetId".
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("user", user);
        intent.putExtra("targetId", "" + user.getUser_id());
        startActivity(intent);
    }
}
