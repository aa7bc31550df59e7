/*
 * Shows the signed-in user's friends as an alphabetised, sectioned list with a side letter index,
 * pull-to-refresh and a live name filter. Contacts come from the fragment arguments at creation. A
 * refresh asks VolleyHelper for them again, and the answer is handled as a Contact event.
 * DeleteFriend, EditBeizhuRes and User events edit the data in place on the main thread. Each time
 * the shown list changes, a new StoreListAdaptor is built over it and set on the ListView, then
 * initSideBar runs again so the SideBar reads that adapter's letter-to-position map. Typing starts
 * a SearchListTask over a snapshot of contactList, and clearing the box restores the full list
 * through fillList.
 */
package com.obdevio.callwo.tab;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.obdevio.callwo.EventBusModel.Contact;
import com.obdevio.callwo.EventBusModel.DeleteFriend;
import com.obdevio.callwo.EventBusModel.EditBeizhuRes;
import com.obdevio.callwo.EventBusModel.SearchResults;
import com.obdevio.callwo.NetWork.VolleyHelper;
import com.obdevio.callwo.R;
import com.obdevio.callwo.common.BaseFragment;
import com.obdevio.callwo.common.MainApplication;
import com.obdevio.callwo.common.Utility;
import com.obdevio.callwo.contact.SearchActivity;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.tools.AppUtils;
import com.obdevio.callwo.tools.SPUtils;
import com.obdevio.callwo.tools.T;
import com.obdevio.callwo.tools.Util;
import com.obdevio.callwo.user.UserInfoActivity;
import com.obdevio.callwo.widget.SideBar;
import com.obdevio.callwo.widget.pulltorefreshlayout.OnRefreshListener;
import com.obdevio.callwo.widget.pulltorefreshlayout.PullToRefreshLayoutForListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

public class ContactFragment extends BaseFragment implements TextWatcher, OnRefreshListener {

    /**
     * The adapter now on the list view, over either contactList or search results. It is replaced
     * rather than updated when the shown list changes, and initSideBar and the User handler read
     * whichever one is current.
     */
    private StoreListAdaptor adapter;
    /**
     * Full friend list. It starts from the "contactList" argument, each Contact event with a list
     * replaces it, and it is sorted with Util.userComparator before being shown, because the
     * adapter's headers and index assume sorted order.
     */
    ArrayList<User> contactList;
    ArrayList<User> searchList;
    /**
     * Signed-in user. It comes from the "user" argument, or from SPUtils "currentUser" if that
     * argument was null, and addFriend hands it to SearchActivity.
     */
    private User user;
    private ListView listview;
    private LinearLayout empty_ll;
    private ProgressBar pb;
    /**
     * Trimmed text of the latest query, or "" once the box is emptied. onPostExecute compares each
     * result's text against it.
     */
    private String searchString;
    private EditText searchBox;
    private Object searchLock = new Object();
    /**
     * Written by SearchListTask on its worker thread: true while the query it runs is non-empty.
     */
    boolean inSearchMode = false;
    private boolean fadeHeader = true;
    /**
     * Most recently started search. A new keystroke cancels it first if it is still pending or
     * running.
     */
    private SearchListTask curSearchTask = null;
    private SideBar sideBar;
    private PullToRefreshLayoutForListView refreshLayout;
    // Fallback avatars for users without their own picture
    private String[] avstar = {"drawable://2130837786", "drawable://2130837787", "drawable://2130837788", "drawable://2130837789"};
    /**
     * Fallback images for rows whose gender is not "男". Like avstar, each bind picks index 0 to 3
     * at random.
     */
    private String[] avstar2 = {"drawable://2130837587", "drawable://2130837588", "drawable://2130837589", "drawable://2130837590"};
    /**
     * Set up in onCreateView to lowercase, toneless output that writes ü as "v".
     */
    HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    public int getContainer() {
        return R.layout.fragment_contact;
    }

    /**
     * Builds the list from whatever contactList holds now. A Contact event that arrived while
     * listview was null has already stored its list, so it appears here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The fallback runs only when onCreate found no "user" argument.
        if (user == null) {
            user = Util.getUserInfo(getActivity(), (String) SPUtils.get(getActivity(), "currentUser", ""));
        }
        refreshLayout = (PullToRefreshLayoutForListView) view.findViewById(R.id.refresh_view);
        refreshLayout.setOnRefreshListener(this);

        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);

        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

        format.setVCharType(HanyuPinyinVCharType.WITH_V);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        initHead();
        pb = (ProgressBar) view.findViewById(R.id.c_pb);

        sideBar = (SideBar) getAQuery().id(R.id.sideBar).getView();
        empty_ll = (LinearLayout) getAQuery().id(R.id.c_ll).getView();
        listview = (ListView) getAQuery().id(R.id.listview).getView();
        listview.setVerticalScrollBarEnabled(false);
        listview.setDividerHeight(0);
        // At this point adapter may still be null, so this call only attaches the list view. The
        // call after the adapter is built also loads letters and size.
        initSideBar();

        searchBox = (EditText) view.findViewById(R.id.search_input);
        searchBox.addTextChangedListener(this);
        if (contactList == null) {
            contactList = new ArrayList<User>();
        }
        // Sorting must come before the adapter is built, because its constructor records the first
        // index of each letter and getView compares each row with the one before it.
        Collections.sort(contactList, Util.userComparator);
        if (contactList == null || contactList.size() <= 0) {
            empty_ll.setVisibility(View.VISIBLE);
        } else {
            empty_ll.setVisibility(View.GONE);
            adapter = new StoreListAdaptor(getActivity(), contactList);
            initSideBar();
            listview.setAdapter(adapter);
        }
        return view;
    }

    /**
     * Removes the first contact whose id equals the deleted id; break stops after one match.
     * Removing through the iterator avoids a ConcurrentModificationException. The adapter's letter
     * map is not rebuilt, so side-bar positions stay as they were until the next adapter is made.
     */
    public void onEventMainThread(DeleteFriend res) {
        if (contactList != null) {
            Iterator<User> iterator = contactList.iterator();
            while (iterator.hasNext()) {
                User user = iterator.next();
                if (user.getUserId() == res.getId()) {
                    iterator.remove();
                    break;
                }
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Always binds the list view to the side bar. Only when an adapter exists does it pass that
     * adapter's letter map and sections and size the bar to 15dp wide. For example, 6 sections at
     * a font scale where 15sp is 45px gives a height of 270px.
     */
    public void initSideBar() {
        sideBar.setListView(listview);
        if (adapter != null) {
            sideBar.initData(adapter.getAlphaIndexer(), (String[]) adapter.getSections());
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sideBar.getLayoutParams();
            params.width = Utility.dip2px(getActivity(), 15.f);
            Resources resources = getResources();
            float itemHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, resources.getDisplayMetrics());
            // Size the side bar so that every section letter gets one row
            params.height = (int) (adapter.getSections().length * itemHeight);
            sideBar.setLayoutParams(params);
        }
    }

    /**
     * Hides the left button, sets the contacts title and makes the right button open the
     * add-friend search.
     */
    public void initHead() {
        getNavigator()
                .setLeftButton(false)
                .setTitle(getString(R.string.tab_contact))
                .setRightButton(R.drawable.search_add, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addFriend();
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Registration lets the onEventMainThread handlers receive events until onDestroy unregisters.
     * getArguments must be non-null here, and both casts are unchecked.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        user = (User) getArguments().getSerializable("user");
        contactList = (ArrayList<User>) getArguments().getSerializable("contactList");
    }

    /**
     * Pull-to-refresh only sends the request. onEventMainThread(Contact) is where refreshFinish is
     * called.
     */
    @Override
    public void onRefresh() {
        getContact();
    }

    /**
     * Sends the contact request with the stored token. Nothing is returned here, and no
     * Contact-event handling happens in this method.
     */
    public void getContact() {
        VolleyHelper.getHelper(getActivity()).getContact(Util.getUserToken(getActivity()));
    }

    /**
     * Runs on the main thread, where the rows are read. It replaces the first matching row in the
     * adapter's list without notifying the adapter, so the change shows when rows are next bound.
     */
    public void onEventMainThread(User event) {
        if (event != null && event.getCode() == 1) {
            // A match on the signed-in user's id updates only the user field, which addFriend
            // later passes on, and leaves the rows alone.
            if(event.getUserId() == user.getUserId()){
                user = event;
            }else {
                try {
                    if (adapter != null && adapter.getItems() != null) {
                        for (int i = 0; i < adapter.getItems().size(); i++) {
                            User item = adapter.getItems().get(i);
                            if (item.getUserId() == event.getUserId()) {
                                adapter.getItems().set(i, event);
                                return;
                            }
                        }
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // A touch counts as a tap when it moved at most 5 pixels in each direction
    private boolean isAClick(float startX, float endX, float startY,
                             float endY) {
        // Example: a press at x=100 released at x=104 differs by 4 and counts as a tap, while a
        // release at x=106 differs by 6 and does not.
        float differenceX = Math.abs(startX - endX);
        float differenceY = Math.abs(startY - endY);
        if (differenceX > 5 || differenceY > 5) {
            return false;
        }
        return true;
    }

    /**
     * Sets the new remark on every contact whose id, turned into a string, equals the event's
     * string id. There is no break, so duplicates all change. The adapter is notified per match,
     * and the remark then replaces the nickname as the row text and header letter.
     */
    public void onEventMainThread(EditBeizhuRes event) {
        if (event != null && event.getCode() == 1) {
            if (contactList != null) {
                for (User user : contactList) {
                    if ((user.getUserId() + "").equals(event.getUser_id())) {
                        user.setRemark(event.getContent());
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Code 1 marks a successful fetch and ends the refresh with refreshFinish(0). Any other code
     * ends it with refreshFinish(1) and shows the event's message as a toast.
     */
    public void onEventMainThread(Contact event) {
        if (event.getCode() == 1) {
            // Any list replaces contactList; an empty one leaves no rows and shows the empty view.
            if (event.getList() != null) {
                contactList = event.getList();
                Collections.sort(contactList, Util.userComparator);
                // Before onCreateView has run, listview is null. The new list is still kept, and
                // onCreateView shows it later.
                if (listview != null) {
                    if (contactList != null) {
                        adapter = new StoreListAdaptor(getActivity(), contactList);
                        listview.setAdapter(adapter);
                        initSideBar();
                    }
                    // The condition reduces to a non-null, non-empty contactList.
                    if ((contactList != null && (contactList == null || contactList.size() != 0))) {
                        empty_ll.setVisibility(View.GONE);
                    } else {
                        empty_ll.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // A null list keeps the previous contactList but shows the empty view over it.
                empty_ll.setVisibility(View.VISIBLE);
            }
            refreshLayout.refreshFinish(0);
        } else {
            refreshLayout.refreshFinish(1);
            T.showShort(getActivity(), event.getMessage());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }


    /**
     * The cancel button and its handler are set again on every non-empty change. Clearing the
     * input through that button fires this method again with empty text, and that path hides the
     * button and restores the full list.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() > 0) {
            getAQuery().id(R.id.cancel_search).visible();
            getNavigator().setFaButton(R.id.cancel_search, "\uf057", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getAQuery().id(R.id.search_input).clear();
                    getAQuery().id(R.id.cancel_search).gone();

                }
            });
            // The query is read from the box and trimmed, not taken from s. For input of only
            // spaces, searchString becomes "". The task then filters nothing and returns an empty
            // result, and onPostExecute leaves the list as it is.
            searchString = searchBox.getText().toString().trim();

            // cancel(true) may interrupt the worker. A task cancelled this way gets onCancelled
            // instead of onPostExecute, so its results are never shown.
            if (curSearchTask != null && curSearchTask.getStatus() != AsyncTask.Status.FINISHED) {
                try {
                    curSearchTask.cancel(true);
                } catch (Exception e) {
                    Log.i("TEST", "Fail to cancel running search task");
                }
            }
            curSearchTask = new SearchListTask();
            curSearchTask.execute(searchString);
        } else {
            searchString = "";
            getAQuery().id(R.id.cancel_search).gone();
            fillList();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Filters on nickname only, not remark, and returns the matches sorted with
     * Util.userComparator. A nickname matches if it contains the query lowercased or uppercased.
     * For the query "Ab", "cab" and "CAB" match but "Abe" does not.
     */
    private class SearchListTask extends AsyncTask<String, Void, SearchResults> {
        // Taken on the main thread when the task is made, so the filter never reads a list that
        // the main thread is changing.
        private final ArrayList<User> contacts = new ArrayList<User>(contactList);

        @Override
        protected SearchResults doInBackground(String... params) {
            ArrayList<User> users = new ArrayList<User>();
            String searchText = params[0];
            inSearchMode = (searchText.length() > 0);
            if (inSearchMode) {
                for (User user : contacts) {
                    if (user.basic_info.nickname != null && (user.basic_info.nickname.contains(searchText.toLowerCase())
                            || user.basic_info.nickname.contains(searchText.toUpperCase()))) {
                        users.add(user);
                    }
                }
            }
            Collections.sort(users, Util.userComparator);
            SearchResults searchResults = new SearchResults(searchText, users);
            return searchResults;
        }

        /**
         * Empty results leave the current adapter in place, so the previous list stays on screen.
         * A non-empty match gets a new adapter and side bar.
         */
        @Override
        protected void onPostExecute(SearchResults result) {
            // Ignore results of a query that no longer matches the search box
            if (result.getText().equals(searchString)) {
                if (result.getUsers() != null && result.getUsers().size() > 0) {
                    adapter = new StoreListAdaptor(getActivity(), result.getUsers());
                    listview.setAdapter(adapter);
                    initSideBar();
                }
            }
        }
    }

    /**
     * Rebuilds the adapter over the full contactList. With an empty or null list, the last adapter
     * stays set and the empty view is shown over it.
     */
    public void fillList() {
        if (contactList != null && contactList.size() > 0) {
            empty_ll.setVisibility(View.GONE);
            adapter = new StoreListAdaptor(getActivity(), contactList);
            listview.setAdapter(adapter);
            initSideBar();
        }
        if ((contactList != null && (contactList == null || contactList.size() != 0))) {
            empty_ll.setVisibility(View.GONE);
        } else {
            empty_ll.setVisibility(View.VISIBLE);
        }
    }

    /**
     * items is the list passed in and is not copied, so edits that events make to contactList show
     * here when this adapter was built over it. sections holds the distinct initial letters
     * ordered by myComparator.
     */
    public class StoreListAdaptor extends BaseAdapter implements SectionIndexer {

        ArrayList<User> items;

        String sections[];

        public ArrayList<User> getItems() {
            return items;
        }

        public void setItems(ArrayList<User> items) {
            this.items = items;
        }

        HashMap<String, Integer> alphaIndexer;

        /**
         * Letters come from the nickname, uppercased. For nicknames Amy, Anna, Bob, the map is A→0
         * and B→2, and sections is [A, B]. getView's headers use the remark when one is set, so
         * header letters and index letters can differ for such rows.
         */
        public StoreListAdaptor(Context context, ArrayList<User> items) {
            this.items = items;
            alphaIndexer = new HashMap<String, Integer>();
            int size = items.size();
            // Remember the first position of every initial letter
            for (int x = 0; x < size; x++) {
                User s = items.get(x);
                String ch = AppUtils.getFirstLetter(s.getBasic_info().getNickname());
                ch = ch.toUpperCase();
                if (alphaIndexer.get(ch) == null) {
                    alphaIndexer.put(ch, x);
                }
            }
            Set<String> sectionLetters = alphaIndexer.keySet();
            ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
            Collections.sort(sectionList, myComparator);
            sections = new String[sectionList.size()];
            sectionList.toArray(sections);
        }

        /**
         * sectionIndex must be within sections, and the stored Integer is unboxed.
         */
        @Override
        public int getPositionForSection(int sectionIndex) {
            return alphaIndexer.get(sections[sectionIndex]);
        }

        /**
         * Reports section 1 for every position.
         */
        @Override
        public int getSectionForPosition(int position) {
            return 1;
        }

        @Override
        public Object[] getSections() {
            return sections;
        }

        public HashMap<String, Integer> getAlphaIndexer() {
            return alphaIndexer;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycles row views through the ViewHolder kept in the view's tag. Per bind it resets the
         * header, touch handler, texts, avatar, gender badge, divider and count, because a
         * recycled view still carries the last row's state.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_contact_list_section, null);
                holder = new ViewHolder();
                holder.header = (LinearLayout) convertView.findViewById(R.id.section);
                holder.mainll = (LinearLayout) convertView.findViewById(R.id.section2);
                holder.touxiang = (ImageView) convertView.findViewById(R.id.section_img);
                holder.line = convertView.findViewById(R.id.section_line);
                holder.textView = (TextView) convertView.findViewById(R.id.section_text);
                holder.num = (TextView) convertView.findViewById(R.id.section_num);
                holder.xingzuo = (TextView) convertView.findViewById(R.id.section_xingzuo);
                holder.city = (TextView) convertView.findViewById(R.id.section_city);
                holder.genderMale = (LinearLayout) convertView.findViewById(R.id.gender_male);
                holder.genderFemale = (LinearLayout) convertView.findViewById(R.id.gender_fmale);
                holder.age1 = (TextView) convertView.findViewById(R.id.user_age_male);
                holder.age2 = (TextView) convertView.findViewById(R.id.user_age_fmale);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A new listener is set on each bind so that it captures this row's position. It
            // returns true and consumes every event, so only the tap test here opens the user.
            holder.mainll.setOnTouchListener(new View.OnTouchListener() {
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
                                User user = items.get(position);
                                viewUser(user);
                            }
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            });
            // The header is emptied first because a recycled view still holds the previous row's
            // add-friend and label views.
            holder.header.removeAllViews();
            String label;
            User user = items.get(position);
            // The label is the lowercased first letter of the remark when one is non-empty,
            // otherwise of the nickname.
            if (user.getRemark() != null && !user.getRemark().equals("")) {
                label = AppUtils.getFirstLetter(user.getRemark()).toLowerCase();
            } else {
                label = AppUtils.getFirstLetter(user.getBasic_info().getNickname()).toLowerCase();
            }
            // Row 0 always shows a header holding the add-friend button followed by its section
            // label.
            if (position == 0) {
                holder.header.setVisibility(View.VISIBLE);
                // The first row also carries the "add friend" button
                View view = getActivity().getLayoutInflater().inflate(R.layout.addfriend, null);
                Button button = (Button) view.findViewById(R.id.add_friend);
                button.setOnTouchListener(new View.OnTouchListener() {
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
                                    addFriend();
                                }
                                break;
                            default:
                                break;
                        }
                        return true;
                    }
                });
                holder.header.addView(view);
                setSection(holder.header, label);
            } else {
                String preLabel;
                if (items.get(position - 1).getRemark() != null && !items.get(position - 1).getRemark().equals("")) {
                    preLabel = AppUtils.getFirstLetter(items.get(position - 1).getRemark()).toLowerCase();
                } else {
                    preLabel = AppUtils.getFirstLetter(items.get(position - 1).getBasic_info().getNickname()).toLowerCase();
                }
                // Later rows show a header only when their letter differs from the previous row's.
                // For labels a, a, b, rows 0 and 2 get headers ("A", then "B") and row 1 hides its
                // header.
                if (!label.equals(preLabel)) {
                    holder.header.setVisibility(View.VISIBLE);
                    setSection(holder.header, label);
                } else {
                    holder.header.setVisibility(View.GONE);
                }
            }
            holder.xingzuo.setText(items.get(position).getBasic_info().getXingzuo());
            holder.city.setText(items.get(position).getBasic_info().getCity());

            if (items.get(position).getRemark() != null && !items.get(position).getRemark().equals("")) {
                holder.textView.setText(items.get(position).getRemark());
            } else {
                if (items.get(position).getBasic_info().getNickname() != null) {
                    holder.textView.setText(items.get(position).getBasic_info().getNickname());
                } else {
                    holder.textView.setText("");
                }
            }
            if (user.basic_info.gender != null) {
                // The user's own avstar is loaded unless it is empty or one of the two listed
                // URLs; those cases use a local fallback instead. Rows whose gender is "男" use
                // headOptions, and the rest use femaleHeadOptions.
                if (user.basic_info.avstar != null && !user.basic_info.avstar.equals("") && !user.basic_info.avstar.equals("http://res.chatapp.example/avstar/5573be4be3738.png") && !user.basic_info.avstar.equals("http://res.chatapp.example/avstar/5573be8f41429.png")) {
                    if (user.basic_info.gender.equals("男")) {
                        ImageLoader.getInstance().displayImage(user.basic_info.avstar, holder.touxiang, MainApplication.getInstance().headOptions);
                    } else {
                        ImageLoader.getInstance().displayImage(user.basic_info.avstar, holder.touxiang, MainApplication.getInstance().femaleHeadOptions);
                    }
                } else {
                    if (user.basic_info.gender.equals("男")) {
                        // The fallback index is drawn again on each bind, so a row can show a
                        // different fallback picture after rebinding.
                        int d = (int) (Math.random() * 4);
                        ImageLoader.getInstance().displayImage(avstar[d], holder.touxiang, MainApplication.getInstance().headOptions);
                    } else {
                        int d = (int) (Math.random() * 4);
                        ImageLoader.getInstance().displayImage(avstar2[d], holder.touxiang, MainApplication.getInstance().headOptions);
                    }
                }
                if (user.basic_info.gender.equals("男")) {
                    holder.genderMale.setVisibility(View.VISIBLE);
                    holder.genderFemale.setVisibility(View.GONE);
                    holder.age1.setText(user.basic_info.age + "");
                } else {
                    holder.genderMale.setVisibility(View.GONE);
                    holder.genderFemale.setVisibility(View.VISIBLE);
                    holder.age2.setText(user.basic_info.age + "");
                }
            } else {
                // With no gender, avstar is loaded as is and the gender badges keep whatever the
                // recycled view showed.
                ImageLoader.getInstance().displayImage(user.basic_info.avstar, holder.touxiang, MainApplication.getInstance().headOptions);
            }
            // The divider shows when the next row's nickname has the same letter, compared
            // ignoring case, and it is always shown on the last row.
            if (position + 1 < items.size()) {
                String nextlab = AppUtils.getFirstLetter(items.get(position + 1).getBasic_info().getNickname());
                if (label.equalsIgnoreCase(nextlab)) {
                    holder.line.setVisibility(View.VISIBLE);
                } else {
                    holder.line.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.line.setVisibility(View.VISIBLE);
            }
            // Only the last row shows the count text, which is items.size() followed by "位联系人".
            if (position == items.size() - 1) {
                holder.num.setText(items.size() + "位联系人");
                holder.num.setVisibility(View.VISIBLE);
            } else {
                holder.num.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Appends a label view with the uppercased letter to header. On row 0 it follows the
         * add-friend view.
         */
        private void setSection(LinearLayout header, String label) {

            View view = getActivity().getLayoutInflater().inflate(R.layout.lableitem, null);
            TextView text = (TextView) view.findViewById(R.id.lable_text);
            text.setText(label.toUpperCase());
            header.addView(view);
        }
    }

    /**
     * Holds one row's child views so that recycled rows skip findViewById. Among them, age1 and
     * age2 carry the age for the two gender badges.
     */
    public class ViewHolder {
        ImageView touxiang;
        TextView num;
        LinearLayout header;
        LinearLayout mainll;
        TextView textView;
        View line;
        TextView city;
        TextView xingzuo;
        LinearLayout genderMale;
        LinearLayout genderFemale;
        TextView age1;
        TextView age2;
    }

    /**
     * Opens SearchActivity and passes the signed-in user as "user".
     */
    private void addFriend() {
        Intent intent = new Intent(getContext(), SearchActivity.class);
        intent.putExtra("user", user);
        startActivity(intent);
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP reuses a UserInfoActivity already on the back stack, clearing the
     * ones above it. The extras mark the target as a friend opened in "VIEW" mode.
     */
    private void viewUser(User user) {
        Intent intent = new Intent(getContext(), UserInfoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("user", user);
        intent.putExtra("targetId", user.getUser_id() + "");
        intent.putExtra("isFriend", true);
        intent.putExtra("OPERATION", "VIEW");
        startActivity(intent);
    }

    // Orders section letters alphabetically with "#" last
    public Comparator<String> myComparator = new Comparator<String>() {

        @Override
        public int compare(String lhs, String rhs) {
            // Nulls sort after non-null strings. Any other pair falls through to String.compareTo
            // once neither side is "#". For example, [B, #, A] sorts to [A, B, #].
            if (lhs == null || rhs == null) {
                return lhs == null ? 1 : -1;
            }
            if (lhs.equals("#")) {
                return 1;
            }
            if (rhs.equals("#")) {
                return -1;
            }
            if (lhs.equals(rhs)) {
                return 1;
            }
            return lhs.compareTo(rhs);
        }
    };
}
