// Stand-in for the QQ open SDK (Tencent Connect): answers as a device without QQ installed; not the real SDK.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError uiError);

    void onCancel();
}
