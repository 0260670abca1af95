/*
 * Wraps Google Sign-In for one activity. The constructor only stores its arguments. create must
 * run before start, because start uses the client that create builds. The host activity must pass
 * the task for result code RC_SIGN_IN to handleSignInResult, which calls loginSuccess with the
 * account or loginFailed with the status code. Email is always requested; an ID token is requested
 * only when isUseClientId is true.
 */
package com.lorriria.hsjx.googleOAuth;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Google 登录：create() 建立 client，start() 打开登录页，结果由 Activity 的 onActivityResult 交给 handleSignInResult
 */
public class GoogleOAuthUtil {
    /**
     * Request code used by start; the host's onActivityResult must match it before calling
     * handleSignInResult.
     */
    public static final int RC_SIGN_IN = 9001;

    private Activity mActivity;
    private String mClientId;
    private boolean mIsUseClientId;
    private LoginCallback mLoginCallback;
    private GoogleSignInClient mGoogleSignInClient;

    public GoogleOAuthUtil(Activity activity, String clientId, boolean isUseClientId, LoginCallback loginCallback) {
        mActivity = activity;
        mClientId = clientId;
        mIsUseClientId = isUseClientId;
        mLoginCallback = loginCallback;
    }

    public void create() {
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail();
        //需要 idToken 时带上服务器的 clientId
        if (mIsUseClientId) {
            // Without requestIdToken, the signed-in account's getIdToken returns null.
            builder.requestIdToken(mClientId);
        }
        mGoogleSignInClient = GoogleSignIn.getClient(mActivity, builder.build());
    }

    public void start() {
        // mGoogleSignInClient stays null until create runs, so start must follow create.
        mActivity.startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
    }

    public void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult rethrows the task's ApiException, and its status code becomes part of the
            // failure message.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            mLoginCallback.loginSuccess(account);
        } catch (ApiException e) {
            mLoginCallback.loginFailed("谷歌登錄失敗，code=" + e.getStatusCode());
        }
    }

    public interface LoginCallback {
        void loginSuccess(GoogleSignInAccount account);

        void loginFailed(String msg);
    }
}
