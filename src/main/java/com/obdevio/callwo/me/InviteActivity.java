/*
 * Lets the user pick one share channel (WeChat, Weibo or QQ) with three toggle icons, then share
 * an invite text, either the girl or the boy variant, followed by a registration link that carries
 * the user's id. Tapping an invite button turns the selected icon into a type. WeChat first opens
 * an action sheet to choose friend chat or timeline, while Weibo and QQ go straight to
 * getAndShare. getAndShare uses text cached in Utility.content2 or Utility.content, or fetches it
 * from the server and caches it, then share hands it to the WeChat, Weibo or QQ SDK. Weibo results
 * come back through onResponse and QQ results through BaseUiListener.
 */
package com.obdevio.callwo.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdevio.callwo.EventBusModel.FinishMsg;
import com.obdevio.callwo.R;
import com.obdevio.callwo.common.ApiAjaxCallback;
import com.obdevio.callwo.common.BaseFragmentActivity;
import com.obdevio.callwo.common.MainApplication;
import com.obdevio.callwo.common.Utility;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.tools.SPUtils;
import com.obdevio.callwo.tools.T;
import com.obdevio.callwo.tools.Util;
import com.obdevio.callwo.widget.actionsheet.ActionSheet;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.constant.WBConstants;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteActivity extends BaseFragmentActivity implements View.OnClickListener, ActionSheet.ActionSheetListener, IWeiboHandler.Response {

    private User user;
    ImageView weixin, weibo, qq;
    /**
     * Written only on the network path; the cached path passes the Utility text to share directly.
     */
    private String shareContent = "";
    /**
     * Set from sharewhich on every invite tap, and read again by onOtherButtonClick after the
     * action sheet closes.
     */
    private String type = "wechat";
    /**
     * Id of the selected channel icon; it starts on WeChat to match the selected state set in
     * onCreate.
     */
    private int sharewhich = R.id.share_weixin;
    private IWXAPI api;
    private Tencent mTencent;
    private IWeiboShareAPI mWeiboShareAPI = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // The bar is declared lower in the class and is shown only while share text is being
        // fetched.
        pb = (ProgressBar) findViewById(R.id.invite_pb);
        // Reuses MainApplication.WXapi when it is already set; otherwise this creates and
        // registers the WeChat API and stores it there for later screens.
        api = MainApplication.WXapi;
        if (api == null) {
            api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
            api.registerApp("YOUR_WECHAT_APP_ID");
            MainApplication.WXapi = api;
        }
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        // The User is rebuilt from the "currentUser" string saved in SPUtils; share reads its user
        // id for the invite link.
        user = Util.getUserInfo(this, (String) SPUtils.get(this, "currentUser", ""));
        getNavigator().setBackspaceOn().setTitle(getString(R.string.title_activity_invite)).setRightButton(false);
        // 创建微博分享接口实例
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");

        // 注册第三方应用到微博客户端中
        mWeiboShareAPI.registerApp();

        // 当 Activity 被重新初始化时（该 Activity 处于后台时，可能会由于内存不足被杀掉了），
        // 需要调用 {@link IWeiboShareAPI#handleWeiboResponse} 来接收微博客户端返回的数据。
        if (savedInstanceState != null) {
            mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
        }
        ((TextView) findViewById(R.id.header_text)).setText("邀请好友");
        ((TextView) findViewById(R.id.share_text)).setText("1.成功邀请一个绑定手机号码的注册用户，奖励10个钻石；\n\n2.邀请就可以获得朋友消费的10%提成奖励，6个月有效。\n");
        weixin = (ImageView) findViewById(R.id.share_weixin);
        weixin.setOnClickListener(onClickListener);
        weibo = (ImageView) findViewById(R.id.share_weibo);
        qq = (ImageView) findViewById(R.id.share_qq);
        weibo.setOnClickListener(onClickListener);
        qq.setOnClickListener(onClickListener);

        // This initial selection matches the share_weixin default of sharewhich.
        weixin.setSelected(true);
        weibo.setSelected(false);
        qq.setSelected(false);


        // Both invite buttons go to onClick, and the view id is what later picks the girl or the
        // boy text.
        getAQuery().id(R.id.invite_girl).clicked(this);
        getAQuery().id(R.id.invite_boy).clicked(this);
    }

    /**
     * Attached only to the three icons: keeps exactly one of them selected and records the tapped
     * id in sharewhich for onClick.
     */
    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.share_weixin) {
                weixin.setSelected(true);

                weibo.setSelected(false);

                qq.setSelected(false);
            } else if (v.getId() == R.id.share_weibo) {
                weixin.setSelected(false);

                weibo.setSelected(true);

                qq.setSelected(false);
            } else if (v.getId() == R.id.share_qq) {
                weixin.setSelected(false);

                weibo.setSelected(false);

                qq.setSelected(true);

            }
            sharewhich = v.getId();

        }
    };

    @Override
    public int getContainer() {
        return R.layout.activity_invite;
    }

    public void onEventMainThread(FinishMsg event) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        // The button id is stored because for WeChat the share runs later, in onOtherButtonClick,
        // which has no view to read it from.
        shareid = v.getId();
        // Any sharewhich other than QQ or WeChat becomes weibo.
        if (sharewhich == R.id.share_qq) {
            type = "qq";
        } else if (sharewhich == R.id.share_weixin) {
            type = "wechat";
        } else {
            type = "weibo";
        }

        if (type.equalsIgnoreCase("wechat")) {
            setTheme(R.style.ActionSheetStyleIOS7);
            // Button index 0 is "好友" and 1 is "朋友圈", as onOtherButtonClick expects; cancelling
            // reaches only onDismiss, which does nothing, so no share starts.
            ActionSheet.createBuilder(this, getSupportFragmentManager())
                    .setCancelButtonTitle("取消")
                    .setOtherButtonTitles("好友", "朋友圈")
                    .setCancelableOnTouchOutside(true).setListener(this).show();
        } else {
            getAndShare(type, shareid);
        }

    }

    private int shareid;
    private String wechatScene;

    /**
     * invite_girl selects the "girl" text and any other id the "boy" text. A non-empty cache is
     * shared at once. Otherwise the progress bar shows, the server is asked for share content of
     * this type, and the matching cache field is filled from the reply. A JSON error or a failed
     * request only hides the bar. The caches are not split by type, so text fetched for one
     * channel is reused for the others.
     */
    public void getAndShare(final String type, final int id) {
        boolean isNeedUpdate = true;
        if (id == R.id.invite_girl) {
            if (!Utility.content2.equals("")) {
                isNeedUpdate = false;
                share(type, Utility.content2);
            }
        } else {
            if (!Utility.content.equals("")) {
                isNeedUpdate = false;
                share(type, Utility.content);
            }
        }
        if (isNeedUpdate) {

            pb.setVisibility(View.VISIBLE);
            getApi().getShareContent(type, new ApiAjaxCallback<JSONObject>(this) {
                @Override
                public void onResult(String result) {
                    pb.setVisibility(View.INVISIBLE);
                    try {
                        JSONObject j = new JSONObject(result);
                        if (id == R.id.invite_girl) {
                            Utility.content2 = j.getString("girl");
                            shareContent = j.getString("girl");
                        } else {
                            Utility.content = j.getString("boy");
                            shareContent = j.getString("boy");
                        }
                        share(type, shareContent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFail(String t) {
                    pb.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The Weibo client's reply arrives as a new intent; passing it to the share API with this
        // activity as handler leads to onResponse.
        mWeiboShareAPI.handleWeiboResponse(intent, this);
    }

    private void share(final String type, String txt) {
        // The link carries the current user's id and is appended straight after the text with no
        // separator.
        String url = "http://m.invite.example/Miwo/Family/MemberRegister?member_id=" + user.getUserId();
        String text = txt + url;
        if (type.equals("wechat")) {
            WXTextObject textObj = new WXTextObject();
            textObj.text = text;
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = textObj;
            msg.description = text;
            msg.title = "咪我，做你的练爱对象";
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The transaction is "text" plus the current time in milliseconds, so each request
            // gets its own tag.
            req.transaction = buildTransaction("text");
            req.message = msg;
            // wechatScene is always set here, because WeChat sharing is only reached through
            // onOtherButtonClick.
            if (wechatScene.equals("weixin_friend")) {
                req.scene = SendMessageToWX.Req.WXSceneSession;//微信朋友
            } else if (wechatScene.equals("weixin_favorite")) {
                req.scene = SendMessageToWX.Req.WXSceneTimeline;//朋友圈
            }
            api.sendReq(req);
        } else if (type.equals("weibo")) {
            // Weibo gets the full text, link included, as a text object.
            sendSingleMessage(text);
        } else {
            // Any other type is QQ, which gets the link twice: inside the summary and as the
            // target URL.
            shareQQ(text, url);
        }
    }

    /**
     * Sends a default-type QQ share with a fixed title and app name; its outcome goes to a new
     * BaseUiListener.
     */
    public void shareQQ(String content, String targetUrl) {
        final Bundle params = new Bundle();
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        params.putString(QQShare.SHARE_TO_QQ_TITLE, "咪我，做你的练爱对象");
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY, content);
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, targetUrl);
        params.putString(QQShare.SHARE_TO_QQ_APP_NAME, "咪我");
        mTencent.shareToQQ(this, params, new BaseUiListener());
    }


    private void sendSingleMessage(String content) {

        WeiboMessage weiboMessage = new WeiboMessage();
        weiboMessage.mediaObject = getTextObj(content);

        SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
        // 用transaction唯一标识一个请求
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.message = weiboMessage;

        // 发送请求消息到微博，唤起微博分享界面
        mWeiboShareAPI.sendRequest(this, request);
    }

    /**
     * 获取分享的文本模板。
     *
     * @return 分享的文本模板
     */
    private TextObject getTextObj(String text) {
        TextObject textObject = new TextObject();
        textObject.text = text;
        textObject.title = "咪我，做你的练爱对象";
        return textObject;
    }


    private ProgressBar pb;

    private String buildTransaction(final String type) {
        // A null type gives just the timestamp; otherwise the type is the prefix, so "text" at
        // 1000 ms gives "text1000".
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
    }

    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        // Index 0 is the friend chat and any other index the timeline; the scene is set before
        // getAndShare because share reads wechatScene.
        if (index == 0) {
            wechatScene = "weixin_friend";
            getAndShare(type, shareid);
        } else {
            wechatScene = "weixin_favorite";
            getAndShare(type, shareid);
        }
    }

    @Override
    public void onResponse(BaseResponse baseResp) {
        // Codes other than OK, cancel and fail show nothing.
        switch (baseResp.errCode) {
            case WBConstants.ErrorCode.ERR_OK:
                Toast.makeText(this, "分享成功", Toast.LENGTH_LONG).show();
                break;
            case WBConstants.ErrorCode.ERR_CANCEL:
                Toast.makeText(this, "分享取消", Toast.LENGTH_LONG).show();
                break;
            case WBConstants.ErrorCode.ERR_FAIL:
                Toast.makeText(this, "分享失败" + "Error Message: " + baseResp.errMsg,
                        Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Each QQ share outcome shows a long toast; shareQQ makes a new listener for every call.
     */
    private class BaseUiListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
            T.showLong(InviteActivity.this, "分享成功");
        }

        @Override
        public void onError(UiError uiError) {
            T.showLong(InviteActivity.this, "分享失败" + uiError.errorMessage);
        }

        @Override
        public void onCancel() {
            T.showLong(InviteActivity.this, "分享取消");
        }
    }

}
